package io.ralvozo;

/**
 * Permission name strings for this package, referenced as Manifest.permission.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Allows an application to receive push notifications from cloud.
         */
        public static final String C2D_MESSAGE = "io.ralvozo.permission.C2D_MESSAGE";
    }
}
