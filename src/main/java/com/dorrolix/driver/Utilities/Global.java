/*
 * Keeps the navigation flags as fields of the Application object, so every screen reaches the same
 * values for as long as the process lives, and a new process starts from the defaults. The
 * progress-dialog methods only forward to Constants.
 */
package com.dorrolix.driver.Utilities;

import android.app.Activity;
import android.app.Application;

/**
 * The Application: screen-to-screen flags that pick the home tab, the dashboard page and the load
 * filter, and the one transparent progress dialog.
 */
public class Global extends Application {

    /**
     * The defaults are: coming from today, page index 0, no menu flag set, and the filter "all".
     */
    private boolean isFromToday = true;
    private int fragmentIndex = 0;
    private boolean isDashMenu = false, isChatMenu = false, isNotiMenu = false;
    private String filterType = "all";

    /**
     * Forwarding keeps one shared dialog whichever class a screen calls, since Constants holds the
     * only reference to it.
     */
    public static void showTransparentProgressDialog(Activity activity) {
        Constants.showTransparentProgressDialog(activity);
    }

    public static void hideTransparentProgressDialog() {
        Constants.hideTransparentProgressDialog();
    }

    public boolean getIsFromToday() {
        return isFromToday;
    }

    public void setIsFromToday(boolean isFromToday) {
        this.isFromToday = isFromToday;
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public void setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
    }

    public boolean getIsDashMenu() {
        return isDashMenu;
    }

    public void setIsDashMenu(boolean isDashMenu) {
        this.isDashMenu = isDashMenu;
    }

    public boolean getIsChatMenu() {
        return isChatMenu;
    }

    public void setIsChatMenu(boolean isChatMenu) {
        this.isChatMenu = isChatMenu;
    }

    public boolean getIsNotiMenu() {
        return isNotiMenu;
    }

    public void setIsNotiMenu(boolean isNotiMenu) {
        this.isNotiMenu = isNotiMenu;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }
}
