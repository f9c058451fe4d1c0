package com.td.playercommon.video

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/**
 * Builds the player's source: the cached file when the video is in [VideoCache], else the URI
 * itself.
 */
class MediaSourceFactory private constructor() {

    fun createMediaSource(context: Context, uri: Uri): MediaSource {
        val file = VideoCache.getCacheFile(context, uri)
        val source = if (file.exists()) Uri.fromFile(file) else uri
        return ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context))
            .createMediaSource(MediaItem.fromUri(source))
    }

    companion object {
        val instance = MediaSourceFactory()
    }
}
