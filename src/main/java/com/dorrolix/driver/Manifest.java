/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.dorrolix.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorrolix.driver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.dorrolix.driver.permission.MAPS_RECEIVE";
    }
}
