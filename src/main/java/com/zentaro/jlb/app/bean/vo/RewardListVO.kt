/*
 * Holds one reward entry; amounts and ecpm stay strings, and its date is split into year, month
 * and day.
 */
package com.zentaro.jlb.app.bean.vo

data class RewardListVO(
    val actRewardAmount: String,
    val adType: Int,
    val createTime: String,
    val day: Int,
    val ecpm: String,
    val id: Int,
    val month: Int,
    val nickName: String,
    val preRewardAmount: String,
    val rewardNo: Any,
    val status: Int,
    val updateTime: String,
    val userId: Int,
    val year: Int,
    val yn: Int
)
