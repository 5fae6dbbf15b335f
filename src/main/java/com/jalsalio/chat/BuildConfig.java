package com.jalsalio.chat;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final boolean UPDATE_FROM_HOCKEYAPP = false;
	public static final String APPLICATION_ID = "com.jalsalio.chat";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "production";
	public static final int VERSION_CODE = 75;
	public static final String VERSION_NAME = "1.0.1";
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String SCHEMA = System.getProperty("com.jalsalio.chat.SCHEMA", "https");
	public static final String AUTHORITY_API = System.getProperty("com.jalsalio.chat.AUTHORITY_API", "api.jalsalio.com");
	public static final String AUTHORITY_PUSH = System.getProperty("com.jalsalio.chat.AUTHORITY_PUSH", "push.example");
	public static final String AUTHORITY_SITE = "jalsalio.com";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
}
