/*
 * Withdrawal summary where amounts arrive as nullable strings, so any arithmetic needs parsing and
 * null checks first.
 */
package com.zentaro.jlb.app.bean

data class GetMoneyInfoResult(
    /**
     * 已解锁
     */
    val brokenCommission: String?,
        /**
     * 结算时间
     */
    val brokenDay: String?,
    /**
     * 历史收益总额
     */
    val commissionCount: String?,
    /**
     * 待领取
     */
    val invalidCommission: String?,
    /**
     * 提现金额
     */
    val minPrice: String?,
    /**
     * 倍率
     */
    val rate : Int,
)
