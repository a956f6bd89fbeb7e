package com.zentaro.jlb.app

import androidx.compose.ui.graphics.vector.ImageVector

// 功能项数据类
data class FunctionItem(
    val title: String,
    val icon: ImageVector
)
