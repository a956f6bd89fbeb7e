/*
 * Turns a span function that takes a drama into one that takes an index. It looks up the drama in
 * items, then runs the function in the grid's span scope, so the function can still read scope
 * values when it picks a span.
 */
package com.zentaro.jlb.app.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.bytedance.sdk.djx.model.DJXDrama

class ItemSpanLambda(
  private val span: LazyGridItemSpanScope.(DJXDrama) -> GridItemSpan,
  private val items: List<DJXDrama>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(
    lazyGridItemSpanScope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan =
    span.invoke(lazyGridItemSpanScope, items[index])
}
