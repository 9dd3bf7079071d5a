/*
 * Cleans up a project preview when its Compose effect leaves composition by detaching the
 * lifecycle observer, then the error listener, then releasing the player.
 */
package com.evsatra.exoavt.feature.importmedia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class ProjectPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val playerListener: ProjectPreviewPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        player.removeListener(playerListener)
        // Release runs after both removals, and the player must not be used afterwards.
        player.release()
    }
}
