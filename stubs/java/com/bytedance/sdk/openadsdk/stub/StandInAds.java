// Stand-in only (no counterpart in the CSJ/GroMore ad SDK, which cannot be had here): the settings a
// test may change for the com.bytedance.sdk.openadsdk stand-ins (the network that serves the ads, the
// eCPM it bids, forced load and start failures, whether a reward video closes at once instead of with its screen), and
// the helpers the stand-ins share.
package com.bytedance.sdk.openadsdk.stub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class StandInAds {
    private static volatile String sdkName = "pangle";
    private static volatile String ecpm = "100";
    private static volatile Integer loadErrorCode;
    private static volatile String loadErrorMsg;
    private static volatile Integer startErrorCode;
    private static volatile String startErrorMsg;
    private static volatile boolean closeByUser = true;
    private static volatile boolean skipVideo;

    private static Handler mainHandler;

    private StandInAds() {
    }

    /** Network that serves the next ads, as the ecpm info reports it ("pangle", "gdt", "ks", ...). */
    public static void setSdkName(String name) {
        sdkName = name;
    }

    public static String getSdkName() {
        return sdkName;
    }

    /** eCPM (in the SDK's string form) of the next ads. */
    public static void setEcpm(String value) {
        ecpm = value;
    }

    public static String getEcpm() {
        return ecpm;
    }

    /** Every load fails through onError(code, message) until cleared with a null message. */
    public static void setLoadFailure(int code, String message) {
        loadErrorCode = message == null ? null : code;
        loadErrorMsg = message;
    }

    public static Integer getLoadErrorCode() {
        return loadErrorCode;
    }

    public static String getLoadErrorMsg() {
        return loadErrorMsg;
    }

    /** TTAdSdk.start fails through fail(code, message) until cleared with a null message. */
    public static void setStartFailure(int code, String message) {
        startErrorCode = message == null ? null : code;
        startErrorMsg = message;
    }

    public static Integer getStartErrorCode() {
        return startErrorCode;
    }

    public static String getStartErrorMsg() {
        return startErrorMsg;
    }

    /**
     * Set by default: a reward video reports its close only once its ad screen (RewardAdActivity) is closed, as a
     * user closes it after the reward; cleared, it closes right after the reward.
     */
    public static void setCloseByUser(boolean value) {
        closeByUser = value;
    }

    public static boolean isCloseByUser() {
        return closeByUser;
    }

    /** When set, a reward video is skipped: show, skipped, then close, with no complete, verify or reward. */
    public static void setSkipVideo(boolean value) {
        skipVideo = value;
    }

    public static boolean isSkipVideo() {
        return skipVideo;
    }

    /** Back to the defaults: served by "pangle" at eCPM "100", nothing fails, ads close when their screen is closed. */
    public static void reset() {
        sdkName = "pangle";
        ecpm = "100";
        closeByUser = true;
        skipVideo = false;
        setLoadFailure(0, null);
        setStartFailure(0, null);
    }

    /** Runs r later on the main thread, as the SDK delivers its callbacks. */
    public static synchronized void post(Runnable r) {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /** The plain view an ad shows: a label reading "广告". */
    public static View adView(Context context) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setContentDescription("广告");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
