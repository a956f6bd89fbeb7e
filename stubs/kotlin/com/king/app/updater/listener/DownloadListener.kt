// Stand-in for the app updater library's download listener (com.king.app.updater.listener); the
// library is served only as 1.1.4, which lacks this package. AppUpdater calls it on the main looper.
package com.king.app.updater.listener

import java.io.File

interface DownloadListener {
    fun onStart(url: String)

    /** downloadProgress: bytes received so far; downloadTotal: the content length, or -1 when the server gives none. */
    fun onProgress(downloadProgress: Int, downloadTotal: Int)

    fun onSuccess(file: File)

    fun onCancel()

    fun onError(e: Throwable)
}
