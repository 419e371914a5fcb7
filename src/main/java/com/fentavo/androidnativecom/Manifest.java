/*
 * Holds the C2D_MESSAGE custom permission name as a nested constant.
 */
package com.fentavo.androidnativecom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fentavo.videobingopipa.permission.C2D_MESSAGE";
    }
}
