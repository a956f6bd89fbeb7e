/*
 * Reward ad load states; Close carries a data string, Error a message, and None nothing.
 */
package com.zentaro.jlb.app

/**
 * 广告加载状态
 */
sealed class RewardAdLoadState {
    object Loading : RewardAdLoadState()
    object Success : RewardAdLoadState()
    object None : RewardAdLoadState()
    data class Close(val data: String) : RewardAdLoadState()
    data class Error(val message: String) : RewardAdLoadState()
}
