// Stand-in for the CSJ/GroMore ad SDK's TTNativeExpressAd (com.bytedance.sdk.openadsdk), which cannot
// be had here: a loaded banner whose view is a plain label reading "广告". Render reports success, the
// view reports show (first attach) and click, and a long press on it stands for the "not interested"
// choice.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.stub.StandInAds;

public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final AdSlot slot;
    private View view;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private boolean shownOnce;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    /** The ad's view; null once destroyed. */
    public View getExpressAdView() {
        if (destroyed) {
            return null;
        }
        if (view == null) {
            view = StandInAds.adView(context);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(v, 0);
                }
            });
            view.setOnLongClickListener(v -> {
                if (dislikeCallback == null) {
                    return false;
                }
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
                return true;
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!shownOnce && listener != null) {
                        shownOnce = true;
                        listener.onAdShow(v, 0);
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
            if (listener == null) {
                return;
            }
            if (destroyed) {
                listener.onRenderFail(null, "ad destroyed", 40005);
            } else {
                listener.onRenderSuccess(getExpressAdView(), slot.getRenderWidth(), slot.getRenderHeight());
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    /** Releases the ad: its view leaves its parent and no more events are reported. */
    public void destroy() {
        destroyed = true;
        listener = null;
        dislikeCallback = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
