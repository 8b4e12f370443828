/*
 * One static flag shared across the process, false until some class sets it.
 */
package com.dorrolix.driver.Utilities;

/**
 * Whether the app is in the background; the dashboard clears it when it opens.
 */
public class ApplicationLifeCycleHandler {

    public static boolean isInBackground = false;
}
