/*
 * An immutable title string that LeftMenuAdapter shows as one row.
 */
package com.dorrolix.driver.Model;

/**
 * One side-menu entry.
 */
public class LeftMenu {

    private String title;

    public LeftMenu(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
