/*
 * Load outcomes of an ad; only Error carries data, a message.
 */
package com.zentaro.jlb.app

/**
 * 广告加载状态
 */
sealed class AdLoadState {
    object Loading : AdLoadState()
    object Success : AdLoadState()
    data class Error(val message: String) : AdLoadState()
}
