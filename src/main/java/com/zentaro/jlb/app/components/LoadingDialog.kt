/*
 * Shows a blocking loading image in a dialog that the user cannot close by pressing back or
 * tapping outside. LoadingDialog shows whenever it is composed, while LoadingOverlay shows only
 * while its show flag is true, so callers hide it by passing false.
 */
package com.zentaro.jlb.app.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zentaro.jlb.app.R

/**
 * Stays on screen for as long as the caller keeps it in composition.
 */
@Composable
fun LoadingDialog(onDismissRequest: () -> Unit = {}) {


    // An empty dismiss callback together with both flags turned off means no user action closes
    // it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,//阻止按返回键关闭
            dismissOnClickOutside = false//点击外部不关闭
        )
    ) {
        // Fills the dialog window so that the image sits centred.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxSize()
        ) {
            Image(
                painter = painterResource(R.drawable.loading_dialog),
                contentDescription = null,
                modifier = Modifier
                    .width(160.dp)
                    .height(160.dp)
            )
        }
    }
}

// 加载遮罩组件
@Composable
fun LoadingOverlay(
    show: Boolean,

    ) {
    // Composing nothing when the flag is false removes the dialog on the next recomposition.
    if (!show) return
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,//阻止按返回键关闭
            dismissOnClickOutside = false//点击外部不关闭
        )
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxSize()
        ) {
            Image(
                painter = painterResource(R.drawable.loading_dialog),
                contentDescription = null,
                modifier = Modifier
                    .width(160.dp)
                    .height(160.dp)
            )
        }
    }
}
