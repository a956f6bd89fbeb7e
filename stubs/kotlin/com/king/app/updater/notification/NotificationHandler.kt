// Stand-in for the app updater library's notification handler
// (com.king.app.updater.notification.NotificationHandler): one status-bar notification for the
// download (started, progress, done, failed), posted through NotificationManager.
package com.king.app.updater.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Posts every state under one fixed notification id, so each call replaces the last one; from
 * Android 8 the channel is created on each call, and a progress bar shows only when it is
 * indeterminate or the total is positive.
 */
open class NotificationHandler protected constructor() {

    open fun showStart(context: Context) {
        notify(context, "正在下载…", 0, 0, true)
    }

    open fun showProgress(context: Context, progress: Int, total: Int, showPercentage: Boolean) {
        val text = if (showPercentage && total > 0) "正在下载… ${progress * 100L / total}%" else "正在下载…"
        notify(context, text, progress, total, total <= 0)
    }

    open fun showFinish(context: Context) {
        notify(context, "下载完成", 0, 0, false)
    }

    open fun showError(context: Context) {
        notify(context, "下载失败", 0, 0, false)
    }

    private fun notify(context: Context, text: String, progress: Int, total: Int, indeterminate: Boolean) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(text)
            .setOnlyAlertOnce(true)
        if (indeterminate || total > 0) builder.setProgress(total.coerceAtLeast(0), progress, indeterminate)
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    companion object {
        const val CHANNEL_ID = "app_updater"
        const val NOTIFICATION_ID = 0x5a11

        private val shared = NotificationHandler()

        @JvmStatic
        fun getInstance(): NotificationHandler = shared
    }
}
