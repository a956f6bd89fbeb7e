// Stand-in for the CSJ/GroMore ad SDK's TTAdDislike (com.bytedance.sdk.openadsdk), which cannot be had
// here: only its callback, which a banner's "not interested" choice reports to.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
