// Stand-in for the Kuaishou ad SDK's KsVideoPlayConfig (com.kwad.sdk.api), which cannot be had here:
// how a reward video is played (orientation).
package com.kwad.sdk.api;

public final class KsVideoPlayConfig {
    private final boolean showLandscape;

    private KsVideoPlayConfig(boolean showLandscape) {
        this.showLandscape = showLandscape;
    }

    public static class Builder {
        private boolean showLandscape;

        public Builder showLandscape(boolean showLandscape) {
            this.showLandscape = showLandscape;
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig(showLandscape);
        }
    }
}
