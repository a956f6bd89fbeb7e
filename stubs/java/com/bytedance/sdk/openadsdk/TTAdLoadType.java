// Stand-in for the CSJ/GroMore ad SDK's TTAdLoadType (com.bytedance.sdk.openadsdk), which cannot be
// had here: the load type an AdSlot carries.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
