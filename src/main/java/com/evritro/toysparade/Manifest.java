/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.evritro.toysparade;

public final class Manifest {

    public static final class permission {

        /**
         * The name is prefixed with the app's package.
         */
        public static final String C2D_MESSAGE = "com.evritro.toysparade.permission.C2D_MESSAGE";
    }
}
