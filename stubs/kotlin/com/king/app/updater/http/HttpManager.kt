// Stand-in for the app updater library's HTTP engine (com.king.app.updater.http.HttpManager): downloads
// a URL into a file with HttpURLConnection on its own thread; the listener is called on that thread.
package com.king.app.updater.http

import com.king.app.updater.listener.DownloadListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a URL into a file on a new thread and calls the listener on that thread; progress is
 * reported at most every 200 ms and once more at the end, and any failure deletes the file before
 * onError.
 */
open class HttpManager protected constructor() {

    open fun download(url: String, file: File, listener: DownloadListener) {
        Thread({
            listener.onStart(url)
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 20_000
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val total = conn.contentLength
                file.parentFile?.mkdirs()
                var progress = 0
                var last = 0L
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            progress += n
                            val now = System.currentTimeMillis()
                            if (now - last >= 200) {
                                last = now
                                listener.onProgress(progress, total)
                            }
                        }
                    }
                }
                listener.onProgress(progress, if (total > 0) total else progress)
                listener.onSuccess(file)
            } catch (e: Exception) {
                file.delete()
                listener.onError(e)
            } finally {
                conn?.disconnect()
            }
        }, "app-updater").start()
    }

    companion object {
        private val shared = HttpManager()

        @JvmStatic
        fun getInstance(): HttpManager = shared
    }
}
