/*
 * Click callback that hands a drama's id and index to the given item-click handler.
 */
package com.zentaro.jlb.app.ui.search

import com.bytedance.sdk.djx.model.DJXDrama

internal class DramaClickAction(
  private val onItemClick: (Long, Int) -> Unit,
  private val drama: DJXDrama,
) : Function0<Unit> {
  override fun invoke() {
    onItemClick(drama.id, drama.index)
  }
}
