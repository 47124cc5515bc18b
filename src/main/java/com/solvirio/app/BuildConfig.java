package com.solvirio.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solvirio.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 2;
    public static final String UPDATE_URL = "https://updates.example/version.json";
}
