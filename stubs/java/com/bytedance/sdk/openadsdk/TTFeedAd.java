// Stand-in for the CSJ/GroMore ad SDK's TTFeedAd (com.bytedance.sdk.openadsdk), which cannot be had
// here: a loaded feed ad that renders itself (express) into a plain label reading "广告"; render
// reports success, the view reports show (first attach) and click.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.bytedance.sdk.openadsdk.stub.StandInAds;

public class TTFeedAd {
    private final Context context;
    private final AdSlot slot;
    private final MediationNativeManager mediationManager;
    private View view;
    private MediationExpressRenderListener renderListener;
    private boolean shownOnce;
    private boolean destroyed;

    TTFeedAd(Context context, AdSlot slot, MediationAdEcpmInfo ecpmInfo) {
        this.context = context;
        this.slot = slot;
        this.mediationManager = new MediationNativeManager(ecpmInfo, true);
    }

    public MediationNativeManager getMediationManager() {
        return mediationManager;
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.renderListener = listener;
    }

    /** The rendered view; null once destroyed. */
    public View getAdView() {
        if (destroyed) {
            return null;
        }
        if (view == null) {
            view = StandInAds.adView(context);
            view.setOnClickListener(v -> {
                if (renderListener != null) {
                    renderListener.onAdClick();
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!shownOnce && renderListener != null) {
                        shownOnce = true;
                        renderListener.onAdShow();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return view;
    }

    public void render() {
        StandInAds.post(() -> {
            if (renderListener == null) {
                return;
            }
            if (destroyed) {
                renderListener.onRenderFail(null, "ad destroyed", 40005);
            } else {
                renderListener.onRenderSuccess(getAdView(), slot.getRenderWidth(), slot.getRenderHeight(), true);
            }
        });
    }

    /** Releases the ad: its view leaves its parent and no more events are reported. */
    public void destroy() {
        destroyed = true;
        renderListener = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
