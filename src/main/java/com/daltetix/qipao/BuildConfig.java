package com.daltetix.qipao;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.qipao";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 332;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    public static final String FYFY_API_BASE = "https://relay.example/api";
    public static final String DALTETIX_API_BASE = "https://www.studio.example/api/qipao";
    public static final String DALTETIX_WEB_BASE = "https://www.studio.example/qipao";
    public static final String DALTETIX_CARD_BASE = "https://card.studio.example";
}
