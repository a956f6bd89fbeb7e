/*
 * Holds three counts as one value: allCount, groupCount and todayCount.
 */
package com.zentaro.jlb.app.bean

data class GroupDataResult(
    val allCount: Int,
    val groupCount: Int,
    val todayCount: Int
)
