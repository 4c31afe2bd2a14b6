package net.melneren.android.besen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
   public static final boolean DEBUG = false;
   public static final String APPLICATION_ID = "net.melneren.android.besen";
   public static final String BUILD_TYPE = "release";
   public static final String FLAVOR = "";
   public static final int VERSION_CODE = 14;
   public static final String VERSION_NAME = "2.3.0";
   public static final String BUILD_TIME = "2016-09-23 15:45";
   public static final String GIT_SHA = "2bcf3a1";
   public static final String SERVICE_URL = "http://service.example/fileadmin/besen/besenXML.php";
   public static final String SERVICE_BASE_URL = "http://service.example";
}
