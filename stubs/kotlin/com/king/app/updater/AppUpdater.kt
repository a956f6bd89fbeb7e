// Stand-in for the app updater library (com.king.app.updater, its 2.x Kotlin DSL appUpdater(context) { }).
// The library is served only as 1.1.4, which lacks this DSL. start() downloads the URL into the app's
// files dir through the HttpManager, reports to the DownloadListener on the main looper, shows the
// download in the NotificationHandler when asked, and, with install on, opens the APK installer.
package com.king.app.updater

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.king.app.updater.http.HttpManager
import com.king.app.updater.listener.DownloadListener
import com.king.app.updater.notification.NotificationHandler
import java.io.File

fun appUpdater(context: Context, block: AppUpdater.() -> Unit): AppUpdater = AppUpdater(context).apply(block)

class AppUpdater(context: Context) {
    private val context = context.applicationContext
    private var url = ""
    private var filename: String? = null
    private var showNotification = true
    private var showPercentage = true
    private var installApk = true
    private var httpManager = HttpManager.getInstance()
    private var notificationHandler = NotificationHandler.getInstance()
    private var downloadListener: DownloadListener? = null

    fun setUrl(url: String) { this.url = url }

    fun setFilename(filename: String) { this.filename = filename }

    fun setShowNotification(show: Boolean) { showNotification = show }

    fun setShowPercentage(show: Boolean) { showPercentage = show }

    fun setInstallApk(install: Boolean) { installApk = install }

    fun setHttpManager(manager: HttpManager) { httpManager = manager }

    fun setNotificationHandler(handler: NotificationHandler) { notificationHandler = handler }

    fun setDownloadListener(listener: DownloadListener) { downloadListener = listener }

    // start() runs the download on a plain thread in the calling process, unlike the library,
    // which hands the download to its own DownloadService.
    fun start() {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, filename ?: url.substringAfterLast('/').ifEmpty { "app.apk" })
        val main = Handler(Looper.getMainLooper())
        httpManager.download(url, file, object : DownloadListener {
            override fun onStart(url: String) {
                main.post {
                    if (showNotification) notificationHandler.showStart(context)
                    downloadListener?.onStart(url)
                }
            }

            override fun onProgress(downloadProgress: Int, downloadTotal: Int) {
                main.post {
                    if (showNotification) notificationHandler.showProgress(context, downloadProgress, downloadTotal, showPercentage)
                    downloadListener?.onProgress(downloadProgress, downloadTotal)
                }
            }

            override fun onSuccess(file: File) {
                main.post {
                    if (showNotification) notificationHandler.showFinish(context)
                    downloadListener?.onSuccess(file)
                    if (installApk) install(file)
                }
            }

            override fun onCancel() {
                main.post { downloadListener?.onCancel() }
            }

            override fun onError(e: Throwable) {
                main.post {
                    if (showNotification) notificationHandler.showError(context)
                    downloadListener?.onError(e)
                }
            }
        })
    }

    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("AppUpdater", "no installer for $file", e)
        }
    }
}
