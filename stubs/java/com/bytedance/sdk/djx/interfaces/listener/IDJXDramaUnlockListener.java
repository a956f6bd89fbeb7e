// Stand-in for the drama SDK (com.bytedance.sdk.djx): the app's side of unlocking a locked episode.
// unlockFlowStart asks the app how to unlock; with METHOD_AD the player calls showCustomAd, and a verified
// reward unlocks the confirmed number of episodes, after which unlockFlowEnd is called (errCode null on
// success).
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;

import java.util.Map;

public interface IDJXDramaUnlockListener {

    enum UnlockErrorStatus {
        /** The app cancelled the unlock in onConfirm. */
        UNLOCK_CANCELLED,
        /** The reward ad reported no valid reward. */
        REWARD_INVALID
    }

    interface UnlockCallback {
        void onConfirm(DJXDramaUnlockInfo info);
    }

    interface CustomAdCallback {
        void onShow(String ecpm);

        void onRewardVerify(DJXRewardAdResult result);
    }

    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> map);

    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus errCode, Map<String, Object> map);

    void showCustomAd(DJXDrama drama, CustomAdCallback callback);
}
