/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package com.Lanlatix.SIMapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.Lanlatix.SIMapp.permission.C2D_MESSAGE";
    }
}
