/*
 * Four composables, each emitting one fixed Text: the title, the body, the confirm label and the
 * dismiss label of the account cancellation dialog.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 账号注销弹窗的文字
 */
@Composable
fun cancelAccountDialogTitle() {
    Text("账号注销")
}

@Composable
fun cancelAccountDialogText() {
    Text("注销后将退出登录并清除观看记录")
}

@Composable
fun cancelAccountConfirmLabel() {
    Text("确定")
}

@Composable
fun cancelAccountDismissLabel() {
    Text("取消")
}
