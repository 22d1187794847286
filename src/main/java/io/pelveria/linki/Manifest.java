package io.pelveria.linki;

/**
 * Holds the package-specific C2D_MESSAGE permission name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Prefixed with the app package so the permission name belongs to this app alone.
         */
        public static final String C2D_MESSAGE = "io.pelveria.linki.permission.C2D_MESSAGE";
    }
}
