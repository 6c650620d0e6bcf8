/*
 * Exposes one custom permission name as a string constant under Manifest.permission.
 */
package com.solletec.thermometer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solletec.thermometer.permission.C2D_MESSAGE";
    }
}
