/*
 * Drives MainActivity with ACTION_SEND and ACTION_VIEW intents, as the system delivers them, then
 * checks the screen and the projects saved on disk. launch points each intent at MainActivity so
 * Robolectric can build the activity from it. Later intents go through newIntent on the same
 * controller. TestDocuments serves the shared files, and its hold latch blocks reads so a share
 * can be caught while it is still being imported.
 */
package com.evsatra.exoavt

import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evsatra.exoavt.TestDocuments.Companion.waitForText
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 5: media shared to or opened with the app, as the system delivers it. */
@RunWith(RobolectricTestRunner::class)
class IncomingMediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestDocuments.install()

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(TestDocuments.context, MainActivity::class.java)).setup()

    /**
     * single throws unless exactly one project.json exists, so this also checks that only one
     * project was saved.
     */
    private fun savedFile() = TestDocuments.projectsDirectory.walk().single { it.name == "project.json" }.readText()

    private fun savedVideoName() = TestDocuments.savedProjects().single().videoSource.displayName

    @Test fun aSharedVideoBecomesAProjectAndOpenedAudioJoinsIt() {
        val video = TestDocuments.add("shared.mp4", "video/mp4", "video/avc")
        val activity = launch(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video))
        compose.waitForText("Video: shared.mp4")
        compose.onNodeWithText("Preview").assertIsSelected()
        // The project name is the file name without its extension.
        assertEquals("shared", TestDocuments.savedProjects().single().displayName)

        // ACTION_VIEW carries the audio as the intent's data instead of an extra, and the audio
        // joins the open project.
        activity.newIntent(Intent(Intent.ACTION_VIEW, TestDocuments.add("voice.ogg", "audio/ogg", "audio/vorbis")))
        compose.waitForText("Audio: voice.ogg")
        assertEquals("voice.ogg", TestDocuments.savedProjects().single().importedAudioSource?.displayName)
    }

    @Test fun eachShareIsImportedOnceAndInTurn() {
        val first = TestDocuments.add("first.mp4", "video/mp4", "video/avc")
        val activity = launch(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, first))
        compose.waitForText("Video: first.mp4")
        val savedBefore = savedFile()

        // Recreation keeps the event id, so the same share is not imported again.
        activity.recreate()
        // Waiting, sleeping and waiting again gives any repeated import time to run before the
        // saved file is compared.
        compose.waitForIdle()
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(savedBefore, savedFile())

        // A share arriving while another is imported waits for its turn; ClipData stands in for EXTRA_STREAM.
        val hold = CountDownLatch(1).also { TestDocuments.hold = it }
        // With hold set, reading second.mp4 blocks, so its import is still running when the third
        // share arrives.
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, TestDocuments.add("second.mp4", "video/mp4", "video/avc")))
        compose.waitForText("Inspecting video")
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("video/mp4").apply {
            clipData = ClipData.newRawUri("third", TestDocuments.add("third.mp4", "video/mp4", "video/avc"))
        })
        compose.waitForIdle()
        // Releasing the latch lets the second import finish. The third runs after it, so its video
        // is the one saved last.
        hold.countDown()
        compose.waitForText("Video: third.mp4")
        assertEquals("third.mp4", savedVideoName())
    }

    @Test fun sharesThatCannotBeImportedAreIgnoredOrExplained() {
        // A share with no media stream is ignored, and the screen stays on Import.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"))
        compose.onNodeWithText("Import").assertIsSelected()

        val audio = TestDocuments.add("voice.ogg", "audio/ogg", "audio/vorbis")
        launch(Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, audio))
        // Audio with no project is refused with this message, and nothing is saved.
        compose.waitForText("Import a video before attaching a separate audio track.")
        assertEquals(emptyList<Any>(), TestDocuments.savedProjects())
    }
}
