/*
 * Plays a muted, non-looping intro video full screen over a dark blue backdrop, using an Android
 * VideoView hosted in Compose. A poster image covers the view until the first frame renders, and
 * then onPlaybackStarted fires. onFinished fires when playback either completes or fails.
 */
package ru.syritix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView

@Composable
internal fun LaunchVideoSplash(
    onPlaybackStarted: () -> Unit,
    onFinished: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF09254B)),
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                VideoView(context).apply {
                    // The poster fills the blank view before playback begins; the info listener
                    // below clears it.
                    setBackgroundResource(R.drawable.labinfo_intro_poster)
                    setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.labinfo_intro}"))
                    setOnPreparedListener { player ->
                        player.setVolume(0f, 0f)
                        player.isLooping = false
                        // This start is the VideoView's own, reached through apply, not the
                        // MediaPlayer's.
                        start()
                    }
                    // Drop the poster once the first video frame is on screen.
                    setOnInfoListener { _, what, _ ->
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            onPlaybackStarted()
                        }
                        // Returning false leaves the info event unconsumed.
                        false
                    }
                    setOnCompletionListener { onFinished() }
                    setOnErrorListener { _, _, _ ->
                        onFinished()
                        // Returning true marks the error handled, so VideoView skips its own error
                        // dialog and does not also call the completion listener, which keeps
                        // onFinished to one call.
                        true
                    }
                }
            },
        )
    }
}
