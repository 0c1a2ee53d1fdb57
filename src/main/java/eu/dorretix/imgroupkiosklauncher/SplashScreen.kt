/*
 * Plays the bundled splash video full-screen over black and calls onVideoFinished when playback
 * completes. While showLoadingIndicator is true, it overlays the video's last frame and a progress
 * spinner. The last frame is decoded off the main thread into remembered state, so that image
 * appears only after decoding succeeds.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SplashScreen(
    showLoadingIndicator: Boolean,
    onVideoFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Stays null until decoding finishes, and stays null if decoding fails, in which case only the
    // spinner is drawn.
    var finalFrame by remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on Unit, so the frame is decoded once per entry into composition, on the IO dispatcher
    // because it reads the resource.
    LaunchedEffect(Unit) {
        finalFrame = withContext(Dispatchers.IO) {
            loadLastVideoFrame(context, R.raw.splash_video)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // The android.resource URI is built from the package name and raw resource id.
                    setVideoURI(
                        Uri.parse(
                            "android.resource://${ctx.packageName}/${R.raw.splash_video}"
                        )
                    )
                    // Looping is turned off and start() runs only once the player is prepared, so
                    // the video plays exactly once.
                    setOnPreparedListener { mediaPlayer ->
                        mediaPlayer.isLooping = false
                        start()
                    }
                    // Fires after that single playback ends.
                    setOnCompletionListener {
                        onVideoFinished()
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        if (showLoadingIndicator) {
            // Drawn over the VideoView with Fit scaling; it is skipped while the frame is null.
            finalFrame?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            // Offset below center by 28% of the box height, e.g. 280 dp on a 1000 dp tall box.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = maxHeight * 0.28f)
            )
        }
    }
}

/**
 * Returns the frame nearest the end of the video, or null when the duration can't be read or any
 * step throws.
 */
private fun loadLastVideoFrame(context: Context, resourceId: Int): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        context.resources.openRawResourceFd(resourceId).use { descriptor ->
            retriever.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.length
            )
            // Returning null from use skips the frame lookup when the duration is missing or not a
            // number.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return@use null
            // One millisecond before the end, e.g. 5000 ms gives 4999 ms, then 4,999,000 µs
            // because getFrameAtTime takes microseconds; clamped to 0 for a zero duration.
            val lastFrameMs = (durationMs - 1L).coerceAtLeast(0L)
            retriever.getFrameAtTime(
                lastFrameMs * 1000L,
                MediaMetadataRetriever.OPTION_CLOSEST
            )
        }
    } catch (_: Exception) {
        null
    } finally {
        // Release errors are swallowed so they can't replace the returned frame.
        try {
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
