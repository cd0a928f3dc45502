/*
 * Holds the custom permission name strings for cloud-to-device push messages and map receiving.
 */
package com.welrilia.ssumtalk12;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welrilia.ssumtalk12.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.welrilia.ssumtalk12.permission.MAPS_RECEIVE";
    }
}
