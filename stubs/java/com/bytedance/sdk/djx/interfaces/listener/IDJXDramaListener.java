// Stand-in for the drama SDK (com.bytedance.sdk.djx): told by the detail player of each episode it shows.
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public interface IDJXDramaListener {

    /**
     * An episode is shown. index is the episode number (1-based); map holds drama_id (Long), index (Integer),
     * cover_image, title, desc (String) and total (Integer).
     */
    default void onDJXPageChange(int index, Map<String, Object> map) {
    }
}
