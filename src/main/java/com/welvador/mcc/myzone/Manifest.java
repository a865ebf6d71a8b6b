/*
 * Holds the custom permission name as a constant under a nested permission class.
 */
package com.welvador.mcc.myzone;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvador.mcc.myzone.permission.C2D_MESSAGE";
    }
}
