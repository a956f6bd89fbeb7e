// Stand-in for the CSJ/GroMore ad SDK's TTAdNative (com.bytedance.sdk.openadsdk), which cannot be had
// here: loads one plain ad per request (reward video, banner express, feed) and reports it on the main
// thread; a request with no code id, or any while a test forces failure, ends in onError.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.stub.StandInAds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the real SDK, which fetches ads from its network, this stub builds each ad locally: every
 * successful load yields one ad, and its eCPM comes from StandInAds rather than from mediation.
 */
public class TTAdNative {
    static final int ERROR_NO_CODE_ID = 40004;

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    private interface ErrorSink {
        void onError(int code, String message);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        StandInAds.post(() -> {
            if (failed(slot, listener::onError)) {
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot, ecpmInfo(slot, "reward_video"));
            listener.onRewardVideoAdLoad(ad);
            // The real SDK reports cached only once the video is downloaded; here both cached
            // callbacks follow the load at once.
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        StandInAds.post(() -> {
            if (failed(slot, listener::onError)) {
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            ads.add(new TTNativeExpressAd(context, slot));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        StandInAds.post(() -> {
            if (failed(slot, listener::onError)) {
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            ads.add(new TTFeedAd(context, slot, ecpmInfo(slot, "feed")));
            listener.onFeedAdLoad(ads);
        });
    }

    private static boolean failed(AdSlot slot, ErrorSink sink) {
        if (slot.getCodeId() == null || slot.getCodeId().isEmpty()) {
            sink.onError(ERROR_NO_CODE_ID, "code id is empty");
            return true;
        }
        if (StandInAds.getLoadErrorMsg() != null) {
            sink.onError(StandInAds.getLoadErrorCode(), StandInAds.getLoadErrorMsg());
            return true;
        }
        return false;
    }

    private static MediationAdEcpmInfo ecpmInfo(AdSlot slot, String ritType) {
        return new MediationAdEcpmInfo(StandInAds.getSdkName(), slot.getCodeId(), StandInAds.getEcpm(),
                UUID.randomUUID().toString(), ritType);
    }
}
