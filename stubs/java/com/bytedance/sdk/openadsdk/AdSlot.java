// Stand-in for the CSJ/GroMore ad SDK's AdSlot (com.bytedance.sdk.openadsdk), which cannot be had
// here: the request description (code id, sizes, reward) the app's loads pass to TTAdNative.
package com.bytedance.sdk.openadsdk;

/**
 * Unlike the real SDK, which sends every slot setting with its ad request, this stub has getters
 * only for the code id, reward name and amount and the render size, so deep-link support,
 * orientation, load type and user id have no effect; it also has no ad count, so a load never asks
 * for several ads.
 */
public final class AdSlot {
    private final String codeId;
    private final boolean supportDeepLink;
    private final int orientation;
    private final TTAdLoadType adLoadType;
    private final String rewardName;
    private final int rewardAmount;
    private final String userId;
    private final float expressViewWidth;
    private final float expressViewHeight;
    private final int imageWidth;
    private final int imageHeight;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        supportDeepLink = b.supportDeepLink;
        orientation = b.orientation;
        adLoadType = b.adLoadType;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        userId = b.userId;
        expressViewWidth = b.expressViewWidth;
        expressViewHeight = b.expressViewHeight;
        imageWidth = b.imageWidth;
        imageHeight = b.imageHeight;
    }

    public String getCodeId() {
        return codeId;
    }

    String getRewardName() {
        return rewardName;
    }

    int getRewardAmount() {
        return rewardAmount;
    }

    /** Width of the rendered ad: the express size when set, else the image size. */
    float getRenderWidth() {
        return expressViewWidth > 0 ? expressViewWidth : imageWidth;
    }

    float getRenderHeight() {
        return expressViewHeight > 0 ? expressViewHeight : imageHeight;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int orientation;
        private TTAdLoadType adLoadType = TTAdLoadType.LOAD;
        private String rewardName;
        private int rewardAmount;
        private String userId;
        private float expressViewWidth;
        private float expressViewHeight;
        private int imageWidth;
        private int imageHeight;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            this.supportDeepLink = support;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            this.adLoadType = type;
            return this;
        }

        public Builder setRewardName(String name) {
            this.rewardName = name;
            return this;
        }

        public Builder setRewardAmount(int amount) {
            this.rewardAmount = amount;
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            this.expressViewWidth = width;
            this.expressViewHeight = height;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
