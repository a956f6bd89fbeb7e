// Stand-in for the drama SDK (com.bytedance.sdk.djx): the way the app chose to unlock episodes.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod {
    METHOD_AD
}
