/*
 * Robolectric tests for the preview workspace. The first test starts MainActivity with a saved
 * project whose video document has since been removed, and waits for a playback error. It then
 * switches to Import and checks that the error is gone and one lifecycle observer was dropped. The
 * second test calls previewMediaSource directly for each audio plan and checks the type of source
 * it returns.
 */
package com.evsatra.exoavt.feature.importmedia

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.FilteringMediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.evsatra.exoavt.MainActivity
import com.evsatra.exoavt.TestDocuments
import com.evsatra.exoavt.TestDocuments.Companion.waitForText
import com.evsatra.exoavt.core.model.PreviewAudioSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 7: the PREVIEW workspace plays the project with ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
class ProjectPreviewTest {
    /**
     * An empty rule launches no activity; Robolectric builds MainActivity below, and the rule only
     * queries its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestDocuments.install()

    @Test fun showsThePlaybackErrorAndLetsGoOfThePlayerOnLeaving() {
        // The project's document was removed from its provider after the project was saved.
        TestDocuments.save(TestDocuments.project(videoUri = TestDocuments.add("gone.mp4", "video/mp4", "video/avc").toString()))
        // Removing the document after saving leaves the project pointing at a URI that can no
        // longer be read, so playback fails.
        TestDocuments.remove("gone.mp4")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText("ERROR_CODE_")
        compose.onNodeWithText("Play").assertExists()
        // Counted while the preview is shown, so the count after leaving can be compared with it.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount

        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText("ERROR_CODE_", substring = true).assertDoesNotExist()
        // Leaving the preview must unregister exactly one observer.
        assertEquals(observers - 1, (activity.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test fun theAudioPlanChoosesWhatThePreviewPlays() {
        val factory = DefaultMediaSourceFactory(TestDocuments.context)
        val video = "content://documents/clip.mp4"
        val audio = "content://documents/score.m4a"
        assertTrue(previewMediaSource(factory, PreviewAudioSource.EMBEDDED_VIDEO, video, null) is ProgressiveMediaSource)
        // Muting wraps the video in a filtering source instead of returning it unchanged.
        assertTrue(previewMediaSource(factory, PreviewAudioSource.MUTED, video, null) is FilteringMediaSource)
        val replaced = previewMediaSource(factory, PreviewAudioSource.IMPORTED_AUDIO, video, audio)
        assertTrue(replaced is MergingMediaSource)
        // The merged source takes its media item from the video URI, not the audio URI.
        assertEquals(video, replaced.mediaItem.localConfiguration?.uri.toString())
    }
}
