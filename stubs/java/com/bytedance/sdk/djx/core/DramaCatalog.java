// Stand-in for the drama SDK (com.bytedance.sdk.djx): the catalog service behind DJXSdk.service(). It reads
// a JSON array of dramas (id, title, coverImage, desc, total, type, isFavor, optional index) from the file
// named by the system property "djx.catalog" (default stubs/data/dramas.json, relative to the working dir),
// re-reading it when the path or the file changes, and answers every request on the main looper.
package com.bytedance.sdk.djx.core;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DramaCatalog implements IDJXService {

    public static final String CATALOG_PROPERTY = "djx.catalog";
    public static final String DEFAULT_CATALOG = "stubs/data/dramas.json";

    private static final DramaCatalog INSTANCE = new DramaCatalog();

    private final Handler main = new Handler(Looper.getMainLooper());
    private List<DJXDrama> dramas;
    private String loadedPath;
    private long loadedStamp;

    private DramaCatalog() {
    }

    public static DramaCatalog get() {
        return INSTANCE;
    }

    /** The catalog in file order; the returned dramas are the shared originals, copy before handing out. */
    private synchronized List<DJXDrama> load() throws Exception {
        String path = System.getProperty(CATALOG_PROPERTY, DEFAULT_CATALOG);
        File file = new File(path);
        long stamp = file.lastModified();
        if (dramas != null && path.equals(loadedPath) && stamp == loadedStamp) {
            return dramas;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONArray(text);
        List<DJXDrama> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            DJXDrama d = new DJXDrama();
            d.id = o.getLong("id");
            d.title = o.getString("title");
            d.coverImage = o.optString("coverImage", null);
            d.desc = o.optString("desc", "");
            d.total = o.getInt("total");
            d.index = o.optInt("index", 1);
            d.type = o.optString("type", "");
            d.isFavor = o.optBoolean("isFavor", false);
            list.add(d);
        }
        dramas = Collections.unmodifiableList(list);
        loadedPath = path;
        loadedStamp = stamp;
        return dramas;
    }

    /** A copy of the drama with this id, or null when the catalog lacks it or cannot be read. */
    public DJXDrama find(long id) {
        try {
            for (DJXDrama d : load()) {
                if (d.id == id) {
                    return d.copy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void requestAllDrama(int page, int count, boolean asc, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> all;
        try {
            all = new ArrayList<>(load());
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        Comparator<DJXDrama> byId = Comparator.comparingLong(d -> d.id);
        all.sort(asc ? byId : byId.reversed());
        deliverPage(all, page, count, callback);
    }

    @Override
    public void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        try {
            deliverPage(load(), page, count, callback);
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    @Override
    public void requestDramaCategoryList(IDJXCallback<List<String>> callback) {
        Set<String> types = new LinkedHashSet<>();
        try {
            for (DJXDrama d : load()) {
                if (d.type != null && !d.type.isEmpty()) {
                    types.add(d.type);
                }
            }
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        final List<String> list = new ArrayList<>(types);
        main.post(() -> callback.onSuccess(list, new DJXOthers(list.size())));
    }

    @Override
    public void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> favs = new ArrayList<>();
        try {
            for (DJXDrama d : load()) {
                if (d.isFavor) {
                    favs.add(d);
                }
            }
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        deliverPage(favs, page, count, callback);
    }

    @Override
    public void requestDramaByCategory(String category, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> matches = new ArrayList<>();
        try {
            for (DJXDrama d : load()) {
                if (d.type != null && d.type.equals(category)) {
                    matches.add(d);
                }
            }
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        deliverPage(matches, page, count, callback);
    }

    @Override
    public void searchDrama(String query, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        String q = query == null ? "" : query;
        List<DJXDrama> matches = new ArrayList<>();
        try {
            for (DJXDrama d : load()) {
                if (d.title != null && d.title.contains(q)) {
                    matches.add(d);
                }
            }
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        deliverPage(matches, page, count, callback);
    }

    /** Page 1 is the first; a page past the end is empty. Others carry the size of the whole result. */
    private void deliverPage(List<DJXDrama> all, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        final List<DJXDrama> pageItems = new ArrayList<>();
        long from = (long) (Math.max(page, 1) - 1) * Math.max(count, 0);
        for (long i = from; i < Math.min(from + Math.max(count, 0), all.size()); i++) {
            pageItems.add(all.get((int) i).copy());
        }
        final DJXOthers others = new DJXOthers(all.size());
        main.post(() -> callback.onSuccess(pageItems, others));
    }

    private <T> void fail(IDJXCallback<T> callback, Exception e) {
        final DJXError error = new DJXError(DJXError.CODE_CATALOG, "drama catalog unreadable: " + e);
        main.post(() -> callback.onError(error));
    }
}
