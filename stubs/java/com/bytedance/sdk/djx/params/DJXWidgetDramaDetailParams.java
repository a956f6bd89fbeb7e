// Stand-in for the drama SDK (com.bytedance.sdk.djx): what the drama detail widget opens: a drama, the
// episode to start at and the player settings.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDramaDetailParams {

    public enum DJXDramaEnterFrom {
        DEFAULT
    }

    public final long mDramaId;
    public final int mIndex;
    public final DJXDramaDetailConfig mDetailConfig;
    public DJXDramaEnterFrom mFrom = DJXDramaEnterFrom.DEFAULT;

    private DJXWidgetDramaDetailParams(long dramaId, int index, DJXDramaDetailConfig config) {
        this.mDramaId = dramaId;
        this.mIndex = index;
        this.mDetailConfig = config;
    }

    public static DJXWidgetDramaDetailParams obtain(long dramaId, int index, DJXDramaDetailConfig config) {
        return new DJXWidgetDramaDetailParams(dramaId, index, config);
    }
}
