/*
 * Maps every item to a null content type, whatever the item is.
 */
package com.zentaro.jlb.app.ui.search

object DefaultContentType : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
