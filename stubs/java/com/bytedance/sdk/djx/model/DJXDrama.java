// Stand-in for the drama SDK (com.bytedance.sdk.djx): one drama of the catalog.
package com.bytedance.sdk.djx.model;

public class DJXDrama {

    public long id;
    public String title;
    public String coverImage;
    public String desc;
    /** Number of episodes. */
    public int total;
    /** Episode to open at (1-based). */
    public int index = 1;
    /** Category name. */
    public String type;
    public boolean isFavor;

    public DJXDrama copy() {
        DJXDrama d = new DJXDrama();
        d.id = id;
        d.title = title;
        d.coverImage = coverImage;
        d.desc = desc;
        d.total = total;
        d.index = index;
        d.type = type;
        d.isFavor = isFavor;
        return d;
    }

    @Override
    public String toString() {
        return "DJXDrama{id=" + id + ", title=" + title + ", total=" + total + ", index=" + index
                + ", type=" + type + ", isFavor=" + isFavor + "}";
    }
}
