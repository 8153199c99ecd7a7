/*
 * Holds fixed support and download address strings as public constants, plus one shared instance
 * behind a private constructor; nothing is computed, so callers read the fields directly.
 */
package com.daltetix.qipao.model;

public final class SupportConstants {
    public static final String COMMUNITY_GROUP_QR_URL = "https://oss.vendor.example/jlq.png";
    public static final String CUSTOMER_SERVICE_URL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
    public static final String DEFAULT_LATEST_APK_URL = "https://www.vendor.example/packages/app-latest.apk";
    public static final String DEFAULT_TUTORIAL_VIDEO_URL = "https://www.vendor.example/images/tutorial-v1.mp4?v=329";
    public static final SupportConstants INSTANCE = new SupportConstants();

    private SupportConstants() {
    }
}
