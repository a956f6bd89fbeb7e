// Stand-in for the CSJ/GroMore ad SDK's entry point TTAdSdk (com.bytedance.sdk.openadsdk), which
// cannot be had here: init stores the config, start reports on the main thread, getAdManager hands
// out the loader factory.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.stub.StandInAds;

public final class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static TTAdConfig config;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** Reports success (or a forced or missing-config failure) to callback on the main thread. */
    public static void start(Callback callback) {
        StandInAds.post(() -> {
            if (config == null || config.getAppId() == null || config.getAppId().isEmpty()) {
                callback.fail(4000, "init not called with an app id");
            } else if (StandInAds.getStartErrorMsg() != null) {
                callback.fail(StandInAds.getStartErrorCode(), StandInAds.getStartErrorMsg());
            } else {
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
