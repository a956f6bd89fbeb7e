package com.zentaro.jlb.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 账号注销弹窗的文字
 */
@Composable
fun configDialogTitle() {
    Text("账号注销")
}

@Composable
fun configDialogText() {
    Text("注销后将退出登录并清除观看记录")
}

@Composable
fun configConfirmLabel() {
    Text("确定")
}

@Composable
fun configDismissLabel() {
    Text("取消")
}
