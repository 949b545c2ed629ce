/*
 * Holds one permission name string in a nested constant class.
 */
package com.calveFen.ifound;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.calveFen.ifound.permission.MAPS_RECEIVE";
    }
}
