package com.teltaza.posdeviceapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.teltaza.posdeviceapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 40208;
    public static final String VERSION_NAME = "V4.2.8-android7";
}
