/*
 * Holds a login reply; avatarUrl, key, nikeName, phone and reward may be null, while rewardCoin,
 * token, type and uid are required.
 */
package com.zentaro.jlb.app.bean

data class LoginResult(
    val avatarUrl: String?,
    val key: String?,
    val nikeName: String?,
    val phone: String?,
    val reward: String?,
    val rewardCoin: String,
    val token: String,
    val type: String,
    val uid: Int
)
