/*
 * A test ContentProvider with static helpers that together fake the documents an app gets from
 * pickers and shares. add writes a small file, records its MIME type, and registers tracks and a
 * duration with Robolectric's media shadows under the file name. install maps every opened file
 * descriptor back to that file name, so the shadows answer for the file being read. query, getType
 * and openFile look documents up by the URI's last path segment, and openFile waits on hold when
 * it is set. The remaining helpers read and save projects, answer pickers, and wait for text in
 * Compose tests.
 */
package com.evsatra.exoavt

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.evsatra.exoavt.core.model.AudioSourcePlan
import com.evsatra.exoavt.core.model.ExoProject
import com.evsatra.exoavt.core.model.MediaKind
import com.evsatra.exoavt.core.model.MediaMetadata
import com.evsatra.exoavt.core.model.MediaSourceReference
import com.evsatra.exoavt.core.model.VisualPatch
import com.evsatra.exoavt.core.project.FileProjectRepository
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the system document provider in tests: serves files as content:// documents with
 * the columns a picker's provider gives, and registers each file's tracks and container metadata
 * with Robolectric's media shadows, keyed by file name.
 */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true

    /**
     * An unknown name gives a null cursor. A known one gives a single row of name, byte size and
     * MIME type.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        documents[uri.lastPathSegment]?.let { (mimeType, file) ->
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE)).apply {
                addRow(arrayOf(file.name, file.length(), mimeType))
            }
        }

    /**
     * The first value of the pair is the MIME type that was passed to add.
     */
    override fun getType(uri: Uri) = documents[uri.lastPathSegment]?.first

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Blocks the reading thread until the latch is counted down. With hold null it returns at
        // once.
        hold?.await()
        // getValue throws for a name that was never added or has been removed.
        return ParcelFileDescriptor.open(documents.getValue(uri.lastPathSegment!!).second, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.evsatra.exoavt.test.documents"
        /**
         * Kept in the companion, so it outlives any single provider instance and any single test.
         * install clears it.
         */
        private val documents = mutableMapOf<String, Pair<String, File>>()

        /** While set, every document read waits for it, keeping the import that reads busy. */
        var hold: CountDownLatch? = null
        val context: Context get() = ApplicationProvider.getApplicationContext()
        val projectsDirectory: File get() = context.filesDir.resolve("projects")

        /** Call before each test: registers the provider and keys file descriptors by file name. */
        fun install() {
            // Clearing the map and resetting hold stops one test's documents and latch from
            // reaching the next test.
            documents.clear()
            hold = null
            Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
            // Follows the descriptor's /proc/self/fd link to the opened file's name, which matches
            // the key that add registered. This depends on a Linux-style /proc.
            DataSource.setFileDescriptorTransform { fd, _ -> Files.readSymbolicLink(Path.of("/proc/self/fd/${fd.number()}")).fileName.toString() }
        }

        /** A document of the given type; its tracks (by MIME type) and metadata go to the media shadows. */
        fun add(name: String, mimeType: String, vararg trackMimeTypes: String): Uri {
            // Each file holds 64 zero bytes. Its tracks and duration come from the shadows
            // registered below, keyed by name.
            val file = context.cacheDir.resolve("documents/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
            documents[name] = mimeType to file
            val source = DataSource.toDataSource(name)
            // Video tracks get 1280 by 720 and every other type gets 48000 Hz stereo. A document
            // given no track types, such as an image, gets no tracks.
            trackMimeTypes.forEach { trackMime ->
                val format = if (trackMime.startsWith("video/")) MediaFormat.createVideoFormat(trackMime, 1280, 720)
                else MediaFormat.createAudioFormat(trackMime, 48_000, 2)
                ShadowMediaExtractor.addTrack(source, format, ByteArray(0))
            }
            // Every added document reports a 4000 ms duration, whatever its type.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
            // The file name becomes the URI's last segment, which query, getType and openFile look
            // up.
            return Uri.parse("content://$AUTHORITY/document/$name")
        }

        fun remove(name: String) = documents.remove(name)

        /** Answers the document picker that the activity opened last with the given document. */
        fun pick(activity: Activity, uri: Uri) {
            // Takes the most recent result request the shadow recorded and answers it with
            // RESULT_OK and the URI as data.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }

        /**
         * Lists the projects, then loads each one. The !! fails if a listed project cannot be
         * loaded.
         */
        fun savedProjects(): List<ExoProject> = runBlocking {
            val repository = FileProjectRepository(projectsDirectory)
            repository.list().map { summary -> repository.load(summary.projectId)!! }
        }

        fun save(project: ExoProject) = runBlocking { FileProjectRepository(projectsDirectory).save(project) }

        /**
         * Creation time and version strings are fixed, so only the id, name, updatedAt and video
         * URI differ between projects.
         */
        fun project(id: String = "p1", name: String = "Night Drive", updatedAt: Long = 1_000, videoUri: String = "content://$AUTHORITY/document/drive.mp4") = ExoProject(
            projectId = id,
            displayName = name,
            createdAtEpochMs = 1_000,
            updatedAtEpochMs = updatedAt,
            createdWithAppVersion = "0.1.0",
            lastSavedWithAppVersion = "0.1.0",
            videoSource = MediaSourceReference(
                sourceId = "source-$id",
                kind = MediaKind.VIDEO,
                uri = videoUri,
                displayName = "drive.mp4",
                metadata = MediaMetadata(durationMs = 4_000, widthPx = 1280, heightPx = 720, hasEmbeddedAudio = true),
            ),
            audioPlan = AudioSourcePlan.forVideo(hasEmbeddedAudio = true),
            currentPatch = VisualPatch.empty("patch-$id", "Unprocessed source", 7),
        )

        /**
         * Substring match with a 5000 ms limit. waitUntil throws if the text never appears.
         */
        fun ComposeTestRule.waitForText(text: String) = waitUntil(5_000) {
            onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        /**
         * Reads FileDescriptor's private fd field by reflection to get the descriptor number.
         */
        private fun FileDescriptor.number(): Int =
            FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(this)
    }
}
