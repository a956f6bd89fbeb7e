/*
 * Records one episode's cache key (drama id plus index) in the shared set and appends it as a line
 * to the track cache file, both held by DramaNetCacheManager; any exception is printed and
 * swallowed.
 */
package com.bytedance.sdk.djx.core.business.budrama.detail

import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager.getCacheIndex
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager.newTrackCacheWriter
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager.trackCacheFile
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager.trackCacheWriter
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager.trackDetailSetCache
import com.bytedance.sdk.djx.model.DramaDetail
import com.bytedance.sdk.djx.utils.thread.TTRunnable
import java.io.File

class DetailHistoryCacheWriter(private val detail: DramaDetail) : TTRunnable() {

    override fun run() {
        try {
            // Adding before the size check means the 10001st distinct key triggers the reset.
            trackDetailSetCache.add(getCacheIndex(detail.drama.id, detail.index))
            if (trackDetailSetCache.size > 10000) {
                trackDetailSetCache.clear()
                // The current key is re-added so the emptied set still holds it.
                trackDetailSetCache.add(getCacheIndex(detail.drama.id, detail.index))
                if (trackCacheFile != null && trackCacheFile!!.exists()) {
                    // The file is deleted along with the set so both restart from the same key.
                    trackCacheFile!!.delete()
                }
                trackCacheWriter = newTrackCacheWriter()
            }
            var file: File? = trackCacheFile
            // Reopens the writer when it was never created or its file is gone.
            if (trackCacheWriter == null || file == null || !file.exists()) {
                trackCacheWriter = newTrackCacheWriter()
            }
            if (trackCacheWriter != null) {
                trackCacheWriter!!.writeUtf8(getCacheIndex(detail.drama.id, detail.index))?.writeByte('\n'.code)
            }
            trackCacheWriter?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
