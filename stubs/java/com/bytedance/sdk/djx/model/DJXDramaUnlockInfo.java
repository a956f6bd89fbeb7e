// Stand-in for the drama SDK (com.bytedance.sdk.djx): the app's answer when an unlock flow starts: which
// drama, how many episodes one unlock opens, by which method, or that the unlock is cancelled.
package com.bytedance.sdk.djx.model;

public class DJXDramaUnlockInfo {

    public final long dramaId;
    public final int lockSet;
    public final DJXDramaUnlockMethod method;
    public final boolean cancelUnlock;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean cancelUnlock) {
        this.dramaId = dramaId;
        this.lockSet = lockSet;
        this.method = method;
        this.cancelUnlock = cancelUnlock;
    }
}
