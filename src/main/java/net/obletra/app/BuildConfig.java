package net.obletra.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "net.obletra.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2055;
    public static final String VERSION_NAME = "0.2055";
}
