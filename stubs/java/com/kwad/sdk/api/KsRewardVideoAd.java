// Stand-in for the Kuaishou ad SDK's KsRewardVideoAd (com.kwad.sdk.api), which cannot be had here: a
// loaded reward video; it can be shown once, after which it is no longer enabled.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsRewardVideoAd {
    private boolean shown;

    KsRewardVideoAd() {
    }

    public boolean isAdEnable() {
        return !shown;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        shown = true;
    }
}
