package com.zentaro.jlb.app.api

/**
 * Holds one banner from getBanners; only linkUrl may be null.
 */
data class BannerDto(
    val id: String,
    val title: String,
    val imageUrl: String,
    val linkUrl: String?
)
