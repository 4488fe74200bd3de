/*
 * Holds one permission name constant, a string beginning with a dot.
 */
package com.soltelio.android.mailguardian;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
