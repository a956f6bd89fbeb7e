// Stand-in for the CSJ/GroMore ad SDK's TTRewardVideoAd (com.bytedance.sdk.openadsdk), which cannot be
// had here: a loaded reward video. Showing it opens the stand-in ad screen and plays the whole video on
// the main thread: show, video complete, reward verify and reward arrived (valid), then close when its ad screen
// is closed (at once if StandInAds.setCloseByUser(false)); with StandInAds.setSkipVideo, show, skipped, close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.stub.RewardAdActivity;
import com.bytedance.sdk.openadsdk.stub.StandInAds;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private final long id = RewardAdActivity.newAdId();
    private final AdSlot slot;
    private final MediationBaseManager mediationManager;
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(AdSlot slot, MediationAdEcpmInfo ecpmInfo) {
        this.slot = slot;
        this.mediationManager = new MediationBaseManager(ecpmInfo);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    /** An ad plays once; a second show does nothing. Events go to the listener set when they run. */
    public void showRewardVideoAd(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        boolean skip = StandInAds.isSkipVideo();
        RewardAdActivity.open(activity, id, RewardAdActivity.AD_TYPE_REWARD_VIDEO);
        StandInAds.post(() -> {
            if (listener != null) {
                listener.onAdShow();
            }
        });
        if (skip) {
            StandInAds.post(() -> {
                if (listener != null) {
                    listener.onSkippedVideo();
                }
            });
        }
        StandInAds.post(() -> {
            if (listener != null && !skip) {
                listener.onVideoComplete();
            }
        });
        StandInAds.post(() -> {
            if (listener != null && !skip) {
                listener.onRewardVerify(true, slot.getRewardAmount(), slot.getRewardName(), 0, null);
            }
        });
        StandInAds.post(() -> {
            if (listener != null && !skip) {
                Bundle extra = new Bundle();
                extra.putString("reward_name", slot.getRewardName());
                extra.putInt("reward_amount", slot.getRewardAmount());
                listener.onRewardArrived(true, 0, extra);
            }
        });
        Runnable close = () -> {
            if (listener != null) {
                listener.onAdClose();
            }
        };
        if (StandInAds.isCloseByUser()) {
            RewardAdActivity.onClosed(id, close);
            return;
        }
        StandInAds.post(() -> {
            RewardAdActivity.close(id);
            close.run();
        });
    }
}
