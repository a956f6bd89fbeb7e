/*
 * Readiness states that AdManager publishes while starting its SDKs.
 */
package com.zentaro.jlb.app.manager

// 定义广告加载状态
enum class AdState {
    LOADING, SUCCESS, ERROR, REJECT
}
