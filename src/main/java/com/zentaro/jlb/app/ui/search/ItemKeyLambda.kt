/*
 * Gives an index-based key lookup; an index outside items makes the list lookup throw.
 */
package com.zentaro.jlb.app.ui.search

import com.bytedance.sdk.djx.model.DJXDrama

/**
 * 按下标取出条目，并用 key 函数计算该条目的 key。
 */
class ItemKeyLambda(
  private val key: (DJXDrama) -> Any,
  private val items: List<DJXDrama>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any =
    key.invoke(items[index])
}
