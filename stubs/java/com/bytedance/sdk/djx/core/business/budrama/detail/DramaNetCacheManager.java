// Stand-in for the drama SDK (com.bytedance.sdk.djx): the watch-history cache. Each watched episode is
// kept as "<dramaId>_<index>" in an in-memory set and as one line of a file under the app's cache dir;
// the app's DetailHistoryCacheWriter does the writing through these static members.
package com.bytedance.sdk.djx.core.business.budrama.detail;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.Okio;

public final class DramaNetCacheManager {

    static final String CACHE_FILE_NAME = "djx_drama_history_cache";

    /** The history file, null until the SDK is initialised. */
    public static File trackCacheFile;
    /** The open appending writer of the history file, null until first needed. */
    public static BufferedSink trackCacheWriter;
    /** The indices of every episode watched, as getCacheIndex builds them. */
    public static final Set<String> trackDetailSetCache = Collections.synchronizedSet(new LinkedHashSet<>());

    private DramaNetCacheManager() {
    }

    public static String getCacheIndex(long dramaId, int index) {
        return dramaId + "_" + index;
    }

    /** Opens an appending writer on the history file (creating it); null without a file or on failure. */
    public static BufferedSink newTrackCacheWriter() {
        File file = trackCacheFile;
        if (file == null) {
            return null;
        }
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return Okio.buffer(Okio.appendingSink(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Points the cache at the app's cache dir and loads the indices already in the file. */
    public static synchronized void init(Context context) {
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
        if (file.equals(trackCacheFile)) {
            return;
        }
        trackCacheFile = file;
        trackCacheWriter = null;
        trackDetailSetCache.clear();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    trackDetailSetCache.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
