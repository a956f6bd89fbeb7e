package com.zentaro.jlb.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// 网格项数据类
data class GridItem(
    val title: String,
    val icon: ImageVector,
    val color: Color
)
