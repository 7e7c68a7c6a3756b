package com.synevex.tripsnmiles.premium;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.synevex.tripsnmiles.premium";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.9";
    public static final int VERSION_CODE = 43;
}
