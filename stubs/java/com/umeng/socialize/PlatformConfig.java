// Stand-in for the Umeng share/login SDK's PlatformConfig (com.umeng.socialize): holds the WeChat
// app id/secret and the FileProvider authority the app registers; ShareAction and UMShareAPI read them.
package com.umeng.socialize;

public class PlatformConfig {
    private static volatile String weixinAppId;
    private static volatile String weixinAppSecret;
    private static volatile String wxFileProvider;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }

    public static void setWXFileProvider(String authority) {
        wxFileProvider = authority;
    }

    public static String getWeixinAppId() {
        return weixinAppId;
    }

    public static String getWeixinAppSecret() {
        return weixinAppSecret;
    }

    public static String getWXFileProvider() {
        return wxFileProvider;
    }
}
