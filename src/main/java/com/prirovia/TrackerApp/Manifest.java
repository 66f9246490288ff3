/*
 * Declares the custom permission name string used for cloud-to-device messages.
 */
package com.prirovia.TrackerApp;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.prirovia.TrackerApp.permission.C2D_MESSAGE";
    }
}
