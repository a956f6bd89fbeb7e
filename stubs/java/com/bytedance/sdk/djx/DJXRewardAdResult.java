// Stand-in for the drama SDK (com.bytedance.sdk.djx): the outcome of the app's own reward ad, handed back
// to the unlock flow.
package com.bytedance.sdk.djx;

public class DJXRewardAdResult {

    public final boolean isVerify;

    public DJXRewardAdResult(boolean isVerify) {
        this.isVerify = isVerify;
    }
}
