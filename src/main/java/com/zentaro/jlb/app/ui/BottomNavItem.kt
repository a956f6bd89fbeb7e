package com.zentaro.jlb.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

// 底部导航项数据类
data class BottomNavItem(
    val label: String,
    val icon: ImageVector,
    val route: String
)
