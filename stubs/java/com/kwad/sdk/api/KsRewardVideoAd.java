// Stand-in for the Kuaishou ad SDK's KsRewardVideoAd (com.kwad.sdk.api), which cannot be had here: a
// loaded reward video; showing it opens the stand-in ad screen (RewardAdActivity); it can be shown once,
// after which it is no longer enabled.
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.openadsdk.stub.RewardAdActivity;

public class KsRewardVideoAd {
    private boolean shown;

    KsRewardVideoAd() {
    }

    public boolean isAdEnable() {
        return !shown;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        shown = true;
        activity.startActivity(new Intent(activity, RewardAdActivity.class)
                .putExtra(RewardAdActivity.EXTRA_AD_TYPE, RewardAdActivity.AD_TYPE_REWARD_VIDEO));
    }
}
