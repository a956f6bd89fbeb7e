// Stand-in for the drama SDK (com.bytedance.sdk.djx): extra facts sent with a page of results.
package com.bytedance.sdk.djx.model;

public class DJXOthers {

    /** How many items the whole (unpaged) result holds. */
    public int total;

    public DJXOthers(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "DJXOthers{total=" + total + "}";
    }
}
