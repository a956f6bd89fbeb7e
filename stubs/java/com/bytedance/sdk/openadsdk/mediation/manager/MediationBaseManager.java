// Stand-in for the GroMore mediation's MediationBaseManager (com.bytedance.sdk.openadsdk.mediation.manager),
// which cannot be had here: gives the eCPM info of the ad it belongs to.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private final MediationAdEcpmInfo showEcpm;

    /** Stand-in constructor: one manager per loaded ad. */
    public MediationBaseManager(MediationAdEcpmInfo showEcpm) {
        this.showEcpm = showEcpm;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return showEcpm;
    }
}
