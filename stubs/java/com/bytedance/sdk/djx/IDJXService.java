// Stand-in for the drama SDK (com.bytedance.sdk.djx): the drama catalog service. Pages start at 1;
// callbacks arrive on the main looper.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;

import java.util.List;

public interface IDJXService {

    interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);

        void onError(DJXError error);
    }

    /** All dramas by id, ascending or descending. */
    void requestAllDrama(int page, int count, boolean asc, IDJXCallback<List<DJXDrama>> callback);

    /** All dramas in the catalog's recommended order (the order of the catalog file). */
    void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** The category names, in the order they first occur in the catalog. */
    void requestDramaCategoryList(IDJXCallback<List<String>> callback);

    /** The dramas marked as favourites. */
    void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** The dramas of one category, in catalog order. */
    void requestDramaByCategory(String category, int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** The dramas whose title contains the query, in catalog order. */
    void searchDrama(String query, int page, int count, IDJXCallback<List<DJXDrama>> callback);
}
