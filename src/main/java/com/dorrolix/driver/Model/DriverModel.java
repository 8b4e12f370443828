/*
 * Holds one load date string, set once by the constructor.
 */
package com.dorrolix.driver.Model;

/**
 * A driver's assignment to a load: the day it is to be picked up.
 */
public class DriverModel {

    private String loadDate;

    public DriverModel(String loadDate) {
        this.loadDate = loadDate;
    }
}
