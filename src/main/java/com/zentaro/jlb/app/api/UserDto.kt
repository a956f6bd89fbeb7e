package com.zentaro.jlb.app.api

/**
 * Holds the user returned by getUser; only avatar may be null.
 */
data class UserDto(
    val id: String,
    val nickname: String,
    val avatar: String?
)
