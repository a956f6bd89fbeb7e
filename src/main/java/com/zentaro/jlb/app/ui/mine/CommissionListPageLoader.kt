/*
 * Turns list scroll updates into next-page requests, sharing loading, page and item state with
 * loadPage through the MutableState fields it holds.
 */
package com.zentaro.jlb.app.ui.mine

import androidx.compose.runtime.MutableState
import com.zentaro.jlb.app.bean.vo.CommissionListVO

class CommissionListPageLoader(
    private val loading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val totalPage: MutableState<Int>,
    private val limit: Int,
    private val items: MutableState<List<CommissionListVO>>,
    private val initialLoading: MutableState<Boolean>
) {
    suspend operator fun invoke(pair: Pair<Int?, Int>) {
        val (lastVisibleIndex, totalCount) = pair
        // Stops while a load is running or once the last page is reached.
        if (loading.value || page.value >= totalPage.value) {
            return
        }
        if (lastVisibleIndex == null) {
            return
        }
        // Request the next page once the list is scrolled to within 3 items of its end
        if (lastVisibleIndex < totalCount - 3) {
            return
        }
        // Incrementing first means loadPage gets the new number: with page 1 of 3 it requests page
        // 2.
        page.value++
        loadPage(limit, loading, totalPage, items, initialLoading, page.value)
    }
}
