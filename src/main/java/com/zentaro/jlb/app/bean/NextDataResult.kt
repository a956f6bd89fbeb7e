/*
 * Pairs two counts, shareCount and needCount, as one immutable value.
 */
package com.zentaro.jlb.app.bean

data class NextDataResult(
    val shareCount: Int,
    val needCount: Int
)
