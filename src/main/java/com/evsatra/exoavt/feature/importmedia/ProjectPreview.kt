/*
 * Builds an ExoPlayer for the project's preview and shows its picture with a play-pause button and
 * any playback error. The player is remembered against the video URI, the audio URI, the preview
 * audio source and the lifecycle owner, so a change to any of them builds a new player. The
 * DisposableEffect keyed on that player attaches a listener and a stop observer, sets the media
 * source and prepares it. It then returns a ProjectPreviewDisposable holding all four pieces.
 * previewMediaSource turns the audio plan's preview choice into the media source the player gets.
 */
package com.evsatra.exoavt.feature.importmedia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.FilteringMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.state.rememberPlayPauseButtonState
import com.evsatra.exoavt.core.model.ExoProject
import com.evsatra.exoavt.core.model.PreviewAudioSource

/**
 * Plays the project's video as its audio plan's preview source says. A new video, audio or
 * preview source builds a new player; the old one is released by its ProjectPreviewDisposable.
 */
@Composable
internal fun ProjectPreview(project: ExoProject) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val videoUri = project.videoSource.uri
    val audioUri = project.importedAudioSource?.uri
    val previewSource = project.audioPlan.previewSource
    // Keyed on the sources, so a new source starts with no error shown. The player listener writes
    // into this holder.
    val playbackError = remember(videoUri, audioUri, previewSource) { mutableStateOf<String?>(null) }
    // Created in remember rather than inside the effect, so the surface and the button state read
    // the same player during composition.
    val player = remember(videoUri, audioUri, previewSource, lifecycleOwner) {
        ExoPlayer.Builder(context).build()
    }
    // Runs once per player, in this order: listener, stop observer, media source, then prepare. It
    // returns the cleanup object that receives everything it attached.
    DisposableEffect(player) {
        val playerListener = ProjectPreviewPlayerListener(playbackError)
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(playerListener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // A new DefaultMediaSourceFactory is made for each player from the current context.
        player.setMediaSource(
            previewMediaSource(DefaultMediaSourceFactory(context), previewSource, videoUri, audioUri)
        )
        player.prepare()
        ProjectPreviewDisposable(lifecycleOwner, lifecycleObserver, player, playerListener)
    }
    val playPause = rememberPlayPauseButtonState(player)
    Column {
        // A fixed 16:9 box, whatever the video's own shape.
        PlayerSurface(player = player, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Button(onClick = playPause::onClick, enabled = playPause.isEnabled) {
            Text(if (playPause.showPlay) "Play" else "Pause")
        }
        playbackError.value?.let { error -> Text(error, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * EMBEDDED_VIDEO plays the video as it is; IMPORTED_AUDIO plays its picture with the imported
 * audio in place of its own sound; MUTED plays its picture alone. The preview cannot mix two
 * sounds, so MIX plays the video's own sound.
 */
internal fun previewMediaSource(
    factory: MediaSource.Factory,
    previewSource: PreviewAudioSource,
    videoUri: String,
    audioUri: String?
): MediaSource {
    // The video is always created through the given factory, whatever the preview source.
    val video = factory.createMediaSource(MediaItem.fromUri(videoUri))
    return when (previewSource) {
        // MIX falls back to the video as it is, with its own sound.
        PreviewAudioSource.EMBEDDED_VIDEO, PreviewAudioSource.MIX -> video
        // Keeping only the video tracks drops the file's sound, which mutes it.
        PreviewAudioSource.MUTED -> FilteringMediaSource(video, C.TRACK_TYPE_VIDEO)
        // Merging plays the video's picture and the separate audio file together on one timeline.
        // A null audioUri throws IllegalArgumentException with the message below.
        PreviewAudioSource.IMPORTED_AUDIO -> MergingMediaSource(
            FilteringMediaSource(video, C.TRACK_TYPE_VIDEO),
            factory.createMediaSource(
                MediaItem.fromUri(requireNotNull(audioUri) { "The audio plan needs imported audio." })
            )
        )
    }
}
