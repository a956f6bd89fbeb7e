// Stand-in for the drama SDK's ad detector API (com.bytedance.sdk.commonsdk.api.detector_api): what the
// detector is initialised with.
package com.bytedance.sdk.commonsdk.api.detector_api;

import android.content.Context;

public class InitConfig {

    private final Context context;

    public InitConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
