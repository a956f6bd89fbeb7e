// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): kinds of
// detected ad events.
package com.bytedance.sdk.commonsdk.api.detector_api;

public enum AdEventType {
    AD_EVENT_CLOSE
}
