package com.td.playercommon.video

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/**
 * Downloaded ad videos, one file per media URI in the app's cache folder, named by the MD5 of
 * the URI.
 */
object VideoCache {

    fun getCacheFile(context: Context, uri: Uri): File {
        val digest = MessageDigest.getInstance("MD5").digest(uri.toString().toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "td_video"), name)
    }

    fun isCached(context: Context, uri: Uri): Boolean = getCacheFile(context, uri).exists()
}
