/*
 * Walks a user through MainActivity's import screen under Robolectric. pick clicks a button, then
 * answers the picker the activity started with a TestDocuments URI. The tests cover a first video
 * import and its restore after a restart, attaching audio, errors and the busy state, the
 * temporary-grant notice, and when the Preview tab can be used.
 */
package com.evsatra.exoavt.feature.importmedia

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evsatra.exoavt.MainActivity
import com.evsatra.exoavt.TestDocuments
import com.evsatra.exoavt.core.model.PreviewAudioSource
import com.evsatra.exoavt.core.model.ReactiveAudioSource
import java.io.File
import java.util.concurrent.CountDownLatch
import com.evsatra.exoavt.TestDocuments.Companion.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Jobs 2, 3, 4 and 6, as a user picks documents on the import screen. */
@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestDocuments.install()

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The click must come first, so the activity has a picker request for TestDocuments.pick to
     * answer.
     */
    private fun pick(activity: ActivityController<MainActivity>, button: String, uri: Uri) {
        compose.onNodeWithText(button).performClick()
        TestDocuments.pick(activity.get(), uri)
    }

    @Test fun pickingAVideoSavesAProjectAndOpensItsPreview() {
        val activity = start()
        // The file has both video and audio tracks, so the saved plan reacts to the video's own
        // audio.
        pick(activity, "Import video", TestDocuments.add("Night Drive.mp4", "video/mp4", "video/avc", "audio/mp4a-latm"))
        compose.waitForText("Video: Night Drive.mp4")
        // The project name drops the extension: "Night Drive.mp4" becomes "Night Drive".
        compose.onNodeWithText("Night Drive").assertExists()
        compose.onNodeWithText("Preview").assertIsSelected()
        val saved = TestDocuments.savedProjects().single()
        assertEquals("Night Drive", saved.displayName)
        assertEquals(ReactiveAudioSource.EMBEDDED_VIDEO, saved.audioPlan.reactiveSource)
        assertTrue(File(TestDocuments.projectsDirectory, "${saved.projectId}/project.json").isFile)

        // A full teardown and a fresh activity show that the project is restored from disk and
        // reopens in Preview.
        activity.pause().stop().destroy()
        start()
        compose.waitForText("Video: Night Drive.mp4")
        compose.onNodeWithText("Preview").assertIsSelected()
    }

    @Test fun pickingAudioAttachesItToTheProject() {
        val activity = start()
        pick(activity, "Import video", TestDocuments.add("clip.mp4", "video/mp4", "video/avc"))
        compose.waitForText("Video: clip.mp4")
        // The pick buttons exist only on the Import tab, and the video import has switched to
        // Preview.
        compose.onNodeWithText("Import").performClick()
        pick(activity, "Import audio", TestDocuments.add("score.m4a", "audio/mp4", "audio/mp4a-latm"))
        compose.waitForText("Audio: score.m4a")
        val saved = TestDocuments.savedProjects().single()
        assertEquals("score.m4a", saved.importedAudioSource?.displayName)
        // Attaching audio switches the preview to the imported audio.
        assertEquals(PreviewAudioSource.IMPORTED_AUDIO, saved.audioPlan.previewSource)
    }

    @Test fun busyStateErrorsAndNoticesShowUntilDismissed() {
        val activity = start()
        // An image sent through the video picker gives this error, and Dismiss removes it.
        pick(activity, "Import video", TestDocuments.add("still.png", "image/png"))
        compose.waitForText("Expected video media but received image/png.")
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Expected video media but received image/png.").assertDoesNotExist()

        val hold = CountDownLatch(1).also { TestDocuments.hold = it }
        // This mp4 has only an audio track. With hold set, its read blocks, so the busy state can
        // be checked before the error appears.
        pick(activity, "Import video", TestDocuments.add("empty.mp4", "video/mp4", "audio/mp4a-latm"))
        compose.waitForText("Inspecting video")
        // While the import is busy, the pick buttons are disabled.
        compose.onNodeWithText("Import audio").assertIsNotEnabled()
        hold.countDown()
        compose.waitForText("does not contain a readable video track.")
        compose.onNodeWithText("Dismiss").performClick()

        // A file URI can't hold a persisted grant, so its access stays temporary.
        TestDocuments.add("local.mp4", "video/mp4", "video/avc")
        pick(activity, "Import video", Uri.fromFile(TestDocuments.context.cacheDir.resolve("documents/local.mp4")))
        compose.waitForText("This provider granted temporary access only.")
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("This provider granted temporary access only.", substring = true).assertDoesNotExist()
    }

    @Test fun previewOpensOnlyOnceAProjectExists() {
        val activity = start()
        // Before any project exists the Preview tab is disabled, so the click leaves Import
        // selected.
        compose.onNodeWithText("Preview").assertIsNotEnabled().performClick()
        compose.onNodeWithText("Import").assertIsSelected()
        pick(activity, "Import video", TestDocuments.add("clip.mp4", "video/mp4", "video/avc"))
        compose.waitForText("Video: clip.mp4")
        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText("Import video").assertExists()
        compose.onNodeWithText("Preview").performClick()
        // The Preview tab shows the player's button, which reads Play before playback starts.
        compose.onNodeWithText("Play").assertExists()
    }
}
