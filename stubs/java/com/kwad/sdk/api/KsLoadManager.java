// Stand-in for the Kuaishou ad SDK's KsLoadManager (com.kwad.sdk.api), which cannot be had here: loads
// one plain reward video per request and reports it on the main thread (result, then loaded); a scene
// with no position id, or any load while a test forces failure, ends in onError.
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class KsLoadManager {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoResult(List<KsRewardVideoAd> ads);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    KsLoadManager() {
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (scene.getPosId() <= 0) {
                listener.onError(40003, "position id is empty");
                return;
            }
            if (KsAdSDK.getLoadErrorMsg() != null) {
                listener.onError(KsAdSDK.getLoadErrorCode(), KsAdSDK.getLoadErrorMsg());
                return;
            }
            List<KsRewardVideoAd> ads = new ArrayList<>();
            ads.add(new KsRewardVideoAd());
            listener.onRewardVideoResult(ads);
            listener.onRewardVideoAdLoad(ads);
        });
    }
}
