// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): one detected
// ad event: its kind, the ad type and extra facts (e.g. activity_name, duration).
package com.bytedance.sdk.commonsdk.api.detector_api;

import android.os.Bundle;

public class AdEvent {

    private final AdEventType type;
    private final int adType;
    private final Bundle extra;

    public AdEvent(AdEventType type, int adType, Bundle extra) {
        this.type = type;
        this.adType = adType;
        this.extra = extra;
    }

    public AdEventType getType() {
        return type;
    }

    public int getAdType() {
        return adType;
    }

    public Bundle getExtra() {
        return extra;
    }
}
