/*
 * Pairs a nullable avatar and nickname with a non-null spreadCount.
 */
package com.zentaro.jlb.app.bean.vo

data class RankListVO(
    val avatar: String?,
    val nickname: String?,
    val spreadCount: Int
)
