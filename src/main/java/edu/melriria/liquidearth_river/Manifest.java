/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package edu.melriria.liquidearth_river;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "edu.melriria.liquidearth_river.permission.MAPS_RECEIVE";
    }

}
