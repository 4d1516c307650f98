/*
 * Plays one video inside a rounded card, with an optional title above and an optional description
 * below. A platform VideoView is embedded in Compose, and a spinner, play button or retry prompt
 * is drawn over it. A remembered state value is set by the view's prepared, completion and error
 * listeners, and the overlay block reads it to choose what to draw. A remembered reference to the
 * view lets overlay taps start or reload playback. The view's tag records the URL it last loaded,
 * so a new videoUrl is reloaded into the same view rather than a new one.
 */
package org.callavia.phoneos.exchange.ui.components

import android.net.Uri
import android.util.Log
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * A card that plays the video at [videoUrl], with an optional title above
 * and an optional description below it.
 */
@Composable
fun VideoCard(
    videoUrl: String,
    title: String? = null,
    description: String? = null,
    thumbnailUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // Starts as LOADING because the factory hands the URI to the view right away, and only the
    // listeners move the state on from here.
    var state by remember { mutableStateOf(VideoState.LOADING) }
    // Set inside the factory so the overlay click handlers, which sit outside the AndroidView, can
    // reach the player; it stays null until the factory runs.
    var videoView by remember { mutableStateOf<VideoView?>(null) }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CallaViaTheme.ex.card)
                .padding(ExchangeStyle.Spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // isNullOrEmpty skips both a null and an empty title, so no blank padded row is drawn.
        if (!title.isNullOrEmpty()) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 4.dp),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.bodySmall,
            )
        }

        // The 16:9 ratio fixes the player height before the video's own size is known (a 320dp
        // width gives 180dp), and centre alignment places every overlay in the middle of the
        // video.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // READY is replaced by PLAYING within the same callback, so the play
                        // button does not appear when loading finishes.
                        setOnPreparedListener { mp ->
                            state = VideoState.READY
                            // With looping off, the completion listener fires at the end of the
                            // video and brings the play button back.
                            mp.isLooping = false
                            start()
                            state = VideoState.PLAYING
                        }
                        setOnCompletionListener {
                            state = VideoState.PAUSED
                        }
                        // Returning true marks the error as handled, so VideoView shows no dialog
                        // of its own and the completion listener is not called.
                        setOnErrorListener { _, what, extra ->
                            Log.e("VideoCard", "Error: what=$what extra=$extra url=$videoUrl")
                            state = VideoState.ERROR
                            true
                        }
                        // update compares this tag against videoUrl to tell whether the URL has
                        // changed since the last load.
                        tag = videoUrl
                        setVideoURI(Uri.parse(videoUrl))
                        videoView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.tag != videoUrl) {
                        // The factory runs only once per view, so a changed URL is loaded here,
                        // and the spinner shows until the prepared listener fires again.
                        view.tag = videoUrl
                        state = VideoState.LOADING
                        view.setVideoURI(Uri.parse(videoUrl))
                    }
                },
            )

            when (state) {
                VideoState.LOADING -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = CallaViaTheme.ex.orange,
                        strokeWidth = 3.dp,
                    )
                }
                // No listener reports a resumed start, so the click sets PLAYING itself to hide
                // the button.
                VideoState.READY, VideoState.PAUSED -> {
                    Box(
                        modifier =
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .clickable { videoView?.start(); state = VideoState.PLAYING },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.PlayArrow, "Play", Modifier.size(32.dp), Color.White)
                    }
                }
                VideoState.ERROR -> {
                    Column(
                        modifier = Modifier.clickable {
                            // Retrying reloads the same URL into the existing view; if it fails
                            // again, the error listener brings this prompt back.
                            state = VideoState.LOADING
                            videoView?.setVideoURI(Uri.parse(videoUrl))
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Filled.Refresh, "Retry", Modifier.size(36.dp), Color.White)
                        Text("Tap to retry", color = Color.White.copy(alpha = 0.7f), fontSize = ExchangeStyle.Type.captionSmall)
                    }
                }
                // Nothing is drawn over a playing video.
                VideoState.PLAYING -> {}
            }
        }

        // The description is capped at two lines, so the card's height stays bounded.
        if (!description.isNullOrEmpty()) {
            Text(
                text = description,
                modifier = Modifier.padding(top = 4.dp),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
                maxLines = 2,
            )
        }
    }
}
