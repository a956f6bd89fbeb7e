package com.zentaro.jlb.app.ui.mine

/**
 * 数据加载状态
 */
enum class LoadingState {
    LOADING,
    SUCCESS,
    ERROR
}
