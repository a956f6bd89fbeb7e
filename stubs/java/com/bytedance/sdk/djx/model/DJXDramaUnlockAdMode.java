// Stand-in for the drama SDK (com.bytedance.sdk.djx): how locked episodes are unlocked. MODE_SPECIFIC: the
// app shows its own ad (IDJXDramaUnlockListener.showCustomAd).
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode {
    MODE_SPECIFIC
}
