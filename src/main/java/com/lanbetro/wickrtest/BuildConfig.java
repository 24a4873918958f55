package com.lanbetro.wickrtest;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.examplecorp.messenger";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "examplecorpProd";
    public final static int VERSION_CODE = 7;
    public final static String VERSION_NAME = "1.1";
    public final static boolean SCREENSHOTS_DISABLED = true;
    public final static boolean CRASH_LOGGING = true;
    public final static boolean NEEDS_WIZARD = false;
    public final static boolean KEY_VERIFICATION_ENABLED = false;
    public final static boolean ON_SCREEN_LOGS = false;
    public final static boolean OPTION_MULTIPLE_NOTIFICATION_ICON = false;
    public final static String FLAVOR_company = "examplecorp";
    public final static int UNIQUE_COMPANY_ID = 2;
    public final static String FLAVOR_server = "prod";
    public final static int OVERALL_APP_VERSION = 247;
}
