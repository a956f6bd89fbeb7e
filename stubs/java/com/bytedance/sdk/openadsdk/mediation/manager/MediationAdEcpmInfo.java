// Stand-in for the GroMore mediation's MediationAdEcpmInfo (com.bytedance.sdk.openadsdk.mediation.manager),
// which cannot be had here: what is known about the ad being shown (network, slot, eCPM, request).
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Collections;
import java.util.Map;

public class MediationAdEcpmInfo {
    private final String sdkName;
    private final String slotId;
    private final String ecpm;
    private final String requestId;
    private final String ritType;

    /** Stand-in constructor: the SDK fills these when it picks an ad. */
    public MediationAdEcpmInfo(String sdkName, String slotId, String ecpm, String requestId, String ritType) {
        this.sdkName = sdkName;
        this.slotId = slotId;
        this.ecpm = ecpm;
        this.requestId = requestId;
        this.ritType = ritType;
    }

    public String getSdkName() {
        return sdkName;
    }

    /** Name of a custom (app-supplied) network; none here. */
    public String getCustomSdkName() {
        return null;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getEcpm() {
        return ecpm;
    }

    /** How the ad was bought; 0 for a plain waterfall request. */
    public int getReqBiddingType() {
        return 0;
    }

    /** Why the load went wrong; null for an ad that loaded. */
    public String getErrorMsg() {
        return null;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRitType() {
        return ritType;
    }

    /** No experiments, scenarios, segments or channels are set up in the stand-in. */
    public String getAbTestId() {
        return null;
    }

    public String getScenarioId() {
        return null;
    }

    public String getSegmentId() {
        return null;
    }

    public String getChannel() {
        return null;
    }

    public String getSubChannel() {
        return null;
    }

    public Map<String, String> getCustomData() {
        return Collections.emptyMap();
    }
}
