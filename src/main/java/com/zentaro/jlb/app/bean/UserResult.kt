/*
 * Holds one user's profile, membership and team figures as an immutable value.
 */
package com.zentaro.jlb.app.bean

/**
 * Of the string fields, only nickname and rewardCoin may not be null.
 */
data class UserResult(
    val avatar: String?,
    val brokeragePrice: String?,
    val downLevelCount: String?,
    val isPromoter: Boolean,
    val level: Int,
    val nickname: String,
    val nowMoney: String?,
    val phone: String?,
    val rewardCoin: String,
    val spreadCount: Int,
    val teamCount: String?,
    val todayShareCount: String?,
    val todayTeamShareCount: String?,
    val uid: Int,
    val vipIcon: String?,
    val vipName: String?
)
