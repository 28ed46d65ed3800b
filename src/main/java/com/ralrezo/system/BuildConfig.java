package com.ralrezo.system;

/**
 * Constantes de build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralrezo.system.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.1.0";
    /** Token para el User-Agent de la app. */
    public static final String UA_TOKEN = "DeyzellProMobile";
}
