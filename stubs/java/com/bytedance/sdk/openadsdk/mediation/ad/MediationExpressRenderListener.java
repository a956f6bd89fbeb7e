// Stand-in for the GroMore mediation's MediationExpressRenderListener (com.bytedance.sdk.openadsdk.mediation.ad),
// which cannot be had here: what a self-rendering feed ad reports.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {
    void onRenderFail(View view, String msg, int code);

    void onRenderSuccess(View view, float width, float height, boolean isExpress);

    void onAdClick();

    void onAdShow();
}
