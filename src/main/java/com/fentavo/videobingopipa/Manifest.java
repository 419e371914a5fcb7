/*
 * Same C2D_MESSAGE permission constant, exposed under this second package.
 */
package com.fentavo.videobingopipa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fentavo.videobingopipa.permission.C2D_MESSAGE";
    }
}
