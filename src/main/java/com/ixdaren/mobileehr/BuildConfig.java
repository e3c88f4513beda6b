package com.ixdaren.mobileehr;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixdaren.mobilelactationconsultant";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "MLC";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.9.3.2";
}
