/*
 * Shows a modal prompt for a newer app version described by a CurrentVersionResult and, when the
 * user accepts, downloads the package through the appUpdater builder with notification and install
 * enabled. Four remembered state values (isDownloading, progress, total and errorText) are written
 * only by startDownload and the download listener callbacks, and each write recomposes the dialog.
 * While a download runs, the button row is swapped for a progress bar. Success, cancel or error
 * bring the buttons back, and an error also leaves a message above them. When forceUpdate is set,
 * every way to dismiss the dialog is shut off, so downloading is the only choice.
 */
package com.zentaro.jlb.app.ui.dialog

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.king.app.updater.appUpdater
import com.king.app.updater.http.HttpManager
import com.king.app.updater.listener.DownloadListener
import com.king.app.updater.notification.NotificationHandler
import com.zentaro.jlb.app.bean.CurrentVersionResult
import java.io.File

@Composable
fun AppUpdateDialog(
    appVersionResult: CurrentVersionResult,
    onDismissRequest: () -> Unit = {}
) {
    val context = LocalContext.current


    // remember keeps these values across recompositions of this call, so they reset only when the
    // dialog leaves composition.
    var isDownloading by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // This is a local function so the listener below can write the remembered state directly. Each
    // call builds a fresh updater configuration and starts it, and clearing errorText first hides
    // an earlier failure message as soon as a retry begins.
    fun startDownload() {
        errorText = null
        appUpdater(context) {
            setUrl(appVersionResult.apkUrl ?: "")
            setFilename("app.apk")
            setShowNotification(true)
            setShowPercentage(true)
            setInstallApk(true)
            setHttpManager(HttpManager.getInstance()) // 如需自定义http引擎
            setNotificationHandler(NotificationHandler.getInstance()) // 默认默认通知栏展示
            setDownloadListener(object : DownloadListener {
                override fun onStart(url: String) {
                    // Resetting progress and total here makes a retry start from the indeterminate
                    // bar instead of showing the previous attempt's fraction.
                    isDownloading = true
                    progress = 0
                    total = 0
                    Log.d("aaa", "开始下载 ： " + url)
                }

                override fun onProgress(downloadProgress: Int, downloadTotal: Int) {
                    // Both values are stored raw and the fraction is computed at render time, so
                    // an unknown or zero total here never leads to a division.
                    progress = downloadProgress
                    total = downloadTotal
                    Log.d("aaa", "下载进度：" + progress + "/" + total)
                }

                override fun onSuccess(file: File) {
                    // Only the flag is cleared. Progress and total keep their last values, but
                    // they are not shown once isDownloading is false, and the buttons reappear.
                    isDownloading = false
                    Log.d("aaa", "下载完成")
                }

                override fun onCancel() {
                    isDownloading = false
                }

                override fun onError(e: Throwable) {
                    isDownloading = false
                    // A fixed message for the user replaces the exception text, which goes only to
                    // the log.
                    errorText = "下载失败，请稍后重试"
                    Log.d("aaa", "下载错误 ： " + e)
                }
            })
        }.start()
    }


    // Dismissal is blocked twice when forceUpdate is true: the properties stop back presses and
    // outside taps, and the callback ignores any remaining request.
    Dialog(
        onDismissRequest = {
            if (!appVersionResult.forceUpdate) {
                onDismissRequest()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !appVersionResult.forceUpdate,
            dismissOnClickOutside = !appVersionResult.forceUpdate
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 标题
            Text(
                text = "发现新版本${if (appVersionResult.versionName.isNullOrBlank()) "" else " ${appVersionResult.versionName}"}",
                style = MaterialTheme.typography.titleLarge
            )
            // 更新说明
            if (!appVersionResult.updateContent.isNullOrBlank()) {
                // heightIn caps the notes at 280dp and the inner Text scrolls, so long notes
                // cannot push the buttons or the progress bar off the dialog.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp, max = 280.dp), // 内容较长时可滚动
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = appVersionResult.updateContent,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // 下载错误提示
            if (errorText != null) {
                Text(
                    text = errorText ?: "",
                    color = MaterialTheme.colorScheme.error
                )
            }

            // 下载中：仅显示进度条与百分比
            if (isDownloading) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // For example, progress 512 of total 2048 gives 0.25 and the label 25%.
                    // coerceIn keeps the bar at 1.0 if progress ever exceeds total, and a total of
                    // zero or less yields 0 instead of dividing.
                    val fraction = if (total > 0) (progress.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
                    if (total > 0) {
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFE53935)
                        )
                        Text(
                            text = "${(fraction * 100).toInt()}%",
                            modifier = Modifier.align(Alignment.End),
                            color = Color(0xFFE53935)
                        )
                    } else {
                        // Without a progress lambda this is the indeterminate, animated indicator,
                        // used while the size is not yet known.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFE53935)
                        )
                        Text(
                            text = "0%",
                            modifier = Modifier.align(Alignment.End),
                            color = Color(0xFFE53935)
                        )
                    }
                }
            } else {
                // 底部按钮，仅在未下载时显示
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The cancel button is left out for forced updates, matching the blocked
                    // dismissal above.
                    if (!appVersionResult.forceUpdate) {
                        TextButton(onClick = onDismissRequest) { Text(text = "取消") }
                    }
                    // This button also serves as the retry after an error, since the row returns
                    // whenever no download is running.
                    TextButton(onClick = { startDownload() }) { Text(text = "下载并安装") }
                }
            }
        }

    }
}
