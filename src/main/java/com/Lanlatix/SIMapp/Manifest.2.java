package com.lanlatix.simapp;

/**
 * Holds the custom permission name, prefixed with the application package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanlatix.simapp.permission.C2D_MESSAGE";
    }
}
