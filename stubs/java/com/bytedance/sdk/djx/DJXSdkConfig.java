// Stand-in for the drama SDK (com.bytedance.sdk.djx): the start-up configuration, built with no options.
package com.bytedance.sdk.djx;

public class DJXSdkConfig {

    private DJXSdkConfig() {
    }

    public static class Builder {
        public DJXSdkConfig build() {
            return new DJXSdkConfig();
        }
    }
}
