// Stand-in for the GroMore mediation's MediationNativeManager (com.bytedance.sdk.openadsdk.mediation.manager),
// which cannot be had here: a feed ad's manager, which also says whether the ad renders itself.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationNativeManager extends MediationBaseManager {
    private final boolean express;

    /** Stand-in constructor. */
    public MediationNativeManager(MediationAdEcpmInfo showEcpm, boolean express) {
        super(showEcpm);
        this.express = express;
    }

    public boolean isExpress() {
        return express;
    }
}
