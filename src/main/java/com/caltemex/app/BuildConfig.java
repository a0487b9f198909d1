package com.caltemex.app;

/** Compile-time configuration values. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.caltemex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 128315;
    public static final String VERSION_NAME = "128.3.15";
    /** Default server base URL. */
    public static final String API_BASE_URL = "https://app-server.example";
}
