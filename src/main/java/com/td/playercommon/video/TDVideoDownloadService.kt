package com.td.playercommon.video

import android.content.Context
import android.net.Uri
import com.td.common.tools.ThreadUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a video into [VideoCache] on a background thread and reports the result on the main
 * thread.
 */
object TDVideoDownloadService {

    interface DownloadListener {
        fun onDownloadSuccess()

        fun onDownloadFailed(message: String)
    }

    /**
     * The media is written to a temporary file of its own first and renamed when complete, so a
     * broken download never counts as cached and two loads of one URI do not share a file.
     */
    fun download(context: Context, uri: Uri, listener: DownloadListener) {
        val target = VideoCache.getCacheFile(context, uri)
        ThreadUtils.runInBackground {
            try {
                target.parentFile?.mkdirs()
                val temp = File.createTempFile(target.name, ".tmp", target.parentFile)
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("http code " + connection.responseCode)
                    }
                    connection.inputStream.use { input ->
                        temp.outputStream().use { input.copyTo(it) }
                    }
                } finally {
                    connection.disconnect()
                }
                if (!temp.renameTo(target)) throw IllegalStateException("cannot store $target")
                ThreadUtils.post { listener.onDownloadSuccess() }
            } catch (e: Exception) {
                ThreadUtils.post { listener.onDownloadFailed(e.toString()) }
            }
        }
    }
}
