/*
 * Turns a content-type function that takes a drama into one that takes an index, by first looking
 * up the drama in items.
 */
package com.zentaro.jlb.app.ui.search

import com.bytedance.sdk.djx.model.DJXDrama

class ItemContentTypeLambda(
  private val contentType: (DJXDrama) -> Any?,
  private val items: List<DJXDrama>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
