/*
 * Holds one permission name string as a constant in a nested class.
 */
package com.evridex.sopharmahealth;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evridex.sopharmahealth.permission.C2D_MESSAGE";
    }
}
