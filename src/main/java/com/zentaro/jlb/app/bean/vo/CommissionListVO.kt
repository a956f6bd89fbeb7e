/*
 * Describes one commission record as an immutable value.
 */
package com.zentaro.jlb.app.bean.vo

/**
 * Price is kept as a string, and only avatar and userName may be null.
 */
data class CommissionListVO(
        val avatar: String?,
        val createTime: String,
        val id: Int,
        val price: String,
        val status: Int,
        val title: String,
        val type: Int,
        val uid: Int,
        val userName: String?,
        val linkType: String
)
