/*
 * Turns playback errors into a readable message stored in shared Compose state, so a composable
 * observing it can show the error.
 */
package com.evsatra.exoavt.feature.importmedia

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class ProjectPreviewPlayerListener(
    private val playbackError: MutableState<String?>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // The error code name always leads, and fixed text stands in when the exception has no
        // message.
        playbackError.value = "${error.errorCodeName}: ${error.message ?: "The source could not be played."}"
    }
}
