/*
 * Defines the app's custom MAPS_RECEIVE permission name as a string constant.
 */
package com.ixdedex.net.aedhelpertw;

public final class Manifest { 
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ixdedex.net.aedhelpertw.permission.MAPS_RECEIVE";
    }
}
