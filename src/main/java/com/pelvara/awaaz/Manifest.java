/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.pelvara.awaaz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelvara.awaaz.permission.C2D_MESSAGE";
    }
}
