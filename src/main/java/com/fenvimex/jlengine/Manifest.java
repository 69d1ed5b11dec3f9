/*
 * Holds a C2D_MESSAGE permission name as a constant.
 */
package com.fenvimex.jlengine;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenvimex.animalcollections.permission.C2D_MESSAGE";
    }
}
