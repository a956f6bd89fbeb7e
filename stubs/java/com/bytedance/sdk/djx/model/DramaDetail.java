// Stand-in for the drama SDK (com.bytedance.sdk.djx): one episode of a drama as the detail player shows it.
package com.bytedance.sdk.djx.model;

public class DramaDetail {

    public final DJXDrama drama;
    /** Episode number (1-based). */
    public final int index;

    public DramaDetail(DJXDrama drama, int index) {
        this.drama = drama;
        this.index = index;
    }
}
