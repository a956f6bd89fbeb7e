/*
 * Holds one record as immutable values; Kotlin generates equality, hashing, copy and toString from
 * all 21 constructor properties.
 */
package com.zentaro.jlb.app.bean.vo

/**
 * Money-like fields such as extractPrice and balance are strings; of the string fields only
 * createTime, extractPrice, extractType and qrcodeUrl are non-null.
 */
data class GetMoneyListVO(
    val alipayCode: String?,
    val balance: String?,
    val bankAddress: String?,
    val bankCode: String?,
    val bankName: String?,
    val createTime: String,
    val extractPrice: String,
    val extractType: String,
    val failMsg: String?,
    val failTime: String?,
    val id: Int,
    val mark: String?,
    val nickName: String?,
    val qrcodeUrl: String,
    val realName: String?,
    val rewardBalance: String?,
    val status: Int,
    val type: Int,
    val uid: Int,
    val updateTime: String?,
    val wechat: String?
)
