// Stand-in for the drama SDK (com.bytedance.sdk.djx): settings of the drama detail player. Episodes past
// freeSet are locked and go through the unlock listener.
package com.bytedance.sdk.djx.model;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public class DJXDramaDetailConfig {

    public final DJXDramaUnlockAdMode mUnlockMode;
    public final int mFreeSet;
    public final IDJXDramaUnlockListener mUnlockListener;
    public IDJXDramaListener mListener;
    public boolean mInfiniteScrollEnabled;
    public boolean mHideFavorButton;
    public boolean mHideLikeButton;
    /** Bottom padding of the player's controls, in dp. */
    public int mBottomOffset;

    private DJXDramaDetailConfig(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener unlockListener) {
        this.mUnlockMode = mode;
        this.mFreeSet = freeSet;
        this.mUnlockListener = unlockListener;
    }

    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet,
                                              IDJXDramaUnlockListener unlockListener) {
        return new DJXDramaDetailConfig(mode, freeSet, unlockListener);
    }

    public DJXDramaDetailConfig infiniteScrollEnabled(boolean enabled) {
        mInfiniteScrollEnabled = enabled;
        return this;
    }

    public DJXDramaDetailConfig hideFavorButton(boolean hide) {
        mHideFavorButton = hide;
        return this;
    }

    public DJXDramaDetailConfig hideLikeButton(boolean hide) {
        mHideLikeButton = hide;
        return this;
    }

    public DJXDramaDetailConfig setBottomOffset(int offsetDp) {
        mBottomOffset = offsetDp;
        return this;
    }

    public DJXDramaDetailConfig listener(IDJXDramaListener listener) {
        mListener = listener;
        return this;
    }
}
