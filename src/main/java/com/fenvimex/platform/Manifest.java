/*
 * Exposes one custom permission name as a compile-time string constant, nested under permission.
 */
package com.fenvimex.platform;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenvimex.animalcollections.permission.C2D_MESSAGE";
    }
}
