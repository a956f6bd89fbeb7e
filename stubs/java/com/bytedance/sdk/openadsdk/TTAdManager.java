// Stand-in for the CSJ/GroMore ad SDK's TTAdManager (com.bytedance.sdk.openadsdk), which cannot be had
// here: makes the loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
