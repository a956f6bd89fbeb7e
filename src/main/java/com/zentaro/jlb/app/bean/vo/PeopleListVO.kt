/*
 * Immutable record of seven non-null values; equality compares all seven.
 */
package com.zentaro.jlb.app.bean.vo

data class PeopleListVO(
    val avatar: String,
    val childCount: Int,
    val level: Int,
    val nickname: String,
    val phone: String,
    val time: String,
    val uid: Int
)
