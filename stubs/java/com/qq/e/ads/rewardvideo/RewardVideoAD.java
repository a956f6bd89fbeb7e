// Stand-in for the Tencent GDT ad SDK's RewardVideoAD (com.qq.e.ads.rewardvideo), which cannot be had
// here: one plain reward video for a position id. loadAD reports load and cache, showAD opens the stand-in ad
// screen (RewardAdActivity) and plays it through show, expose, video complete and reward (with its data) on the
// main thread, then reports close when that screen is closed; an empty
// position id, a show before load or a second show, or a failure a test forces, ends in onError.
// The static setters are stand-in only.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.stub.RewardAdActivity;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RewardVideoAD {
    private static volatile int standInEcpm = 100;
    private static volatile Integer loadErrorCode;
    private static volatile String loadErrorMsg;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final long adId = RewardAdActivity.newAdId();
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;

    /**
     * eCPM of this position's ad. A field, not a getECPM() method: the app reads it as ad.eCPM, which
     * Kotlin resolves to a field of that name only (a getECPM() getter reads as ad.ecpm).
     */
    public final int eCPM;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
        this.eCPM = standInEcpm;
    }

    /** Stand-in only: the eCPM of the ads made from now on. */
    public static void setStandInEcpm(int value) {
        standInEcpm = value;
    }

    /** Stand-in only: every load fails through onError(AdError(code, message)) until cleared with a null message. */
    public static void setStandInLoadFailure(int code, String message) {
        loadErrorCode = message == null ? null : code;
        loadErrorMsg = message;
    }

    public void loadAD() {
        handler.post(() -> {
            if (posId == null || posId.isEmpty()) {
                listener.onError(new AdError(4001, "position id is empty"));
                return;
            }
            if (loadErrorMsg != null) {
                listener.onError(new AdError(loadErrorCode, loadErrorMsg));
                return;
            }
            loaded = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD() {
        if (!loaded || shown) {
            handler.post(() -> listener.onError(new AdError(4014, loaded ? "ad already shown" : "ad not loaded")));
            return;
        }
        shown = true;
        RewardAdActivity.open(context, adId, RewardAdActivity.AD_TYPE_REWARD_VIDEO);
        handler.post(listener::onADShow);
        handler.post(listener::onADExpose);
        handler.post(listener::onVideoComplete);
        handler.post(() -> {
            Map<String, Object> data = new HashMap<>();
            data.put("transId", UUID.randomUUID().toString());
            data.put("posId", posId);
            listener.onReward(data);
        });
        RewardAdActivity.onClosed(adId, listener::onADClose);
    }
}
