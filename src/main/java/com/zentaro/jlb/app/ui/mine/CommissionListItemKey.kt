/*
 * Adapts a key function of index and item into a function of index alone by looking up
 * items[index].
 */
package com.zentaro.jlb.app.ui.mine

import kotlin.jvm.functions.Function1

class CommissionListItemKey(private val key: (index: Int, item: Any?) -> Any, private val items: List<*>) : Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
