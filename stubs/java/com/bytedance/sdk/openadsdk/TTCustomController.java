// Stand-in for the CSJ/GroMore ad SDK's TTCustomController (com.bytedance.sdk.openadsdk), which cannot
// be had here: the privacy settings hook AdManager overrides.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public abstract class TTCustomController {
    /** Extra privacy switches; none by default. */
    public Map<String, Object> userPrivacyConfig() {
        return null;
    }
}
