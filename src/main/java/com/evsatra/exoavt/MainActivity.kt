/*
 * Turns a share or view intent that carries a video or audio URI into IncomingMedia and passes it
 * to the import screen. onCreate builds the importer, the project repository and the view-model
 * factory, then composes ImportFeatureHost with the current incomingMedia. Because incomingMedia
 * is Compose state, a replacement from onNewIntent recomposes the host. Event ids come from a
 * process-wide counter. The current id is saved in the bundle so a recreated activity gives the
 * same intent the same id, while each new intent gets a fresh one.
 */
package com.evsatra.exoavt

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evsatra.exoavt.core.media.AndroidMediaImporter
import com.evsatra.exoavt.core.model.MediaKind
import com.evsatra.exoavt.core.project.FileProjectRepository
import com.evsatra.exoavt.designsystem.ExoAvtTheme
import com.evsatra.exoavt.feature.importmedia.ImportFeatureHost
import com.evsatra.exoavt.feature.importmedia.ImportViewModel
import com.evsatra.exoavt.feature.importmedia.IncomingMedia
import java.util.concurrent.atomic.AtomicLong

class MainActivity : ComponentActivity() {
    private var incomingMedia by mutableStateOf<IncomingMedia?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Bundle.getLong returns 0 for a missing key, so zero and absent both mean no media was
        // saved.
        val restoredEventId = savedInstanceState
            ?.getLong(STATE_INCOMING_EVENT_ID)
            ?.takeIf { it > 0L }
        // On recreation the intent is parsed again but keeps its saved id: a saved 7 stays 7, and
        // the counter rises to at least 7.
        incomingMedia = intent.toIncomingMedia(restoredEventId)
        val mediaImporter = AndroidMediaImporter(contentResolver)
        val projectRepository = FileProjectRepository(filesDir.resolve("projects"))
        val importViewModelFactory = ImportViewModel.Factory(
            mediaImporter = mediaImporter,
            projectRepository = projectRepository,
            appVersion = BuildConfig.VERSION_NAME,
        )
        setContent {
            ExoAvtTheme {
                val importViewModel: ImportViewModel = viewModel(factory = importViewModelFactory)
                ImportFeatureHost(
                    viewModel = importViewModel,
                    incomingMedia = incomingMedia,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        // No restored id is passed, so every new intent gets a fresh counter value, even one with
        // the same URI.
        incomingMedia = intent.toIncomingMedia()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes only when media is present; otherwise onCreate later reads no id.
        incomingMedia?.let { media -> outState.putLong(STATE_INCOMING_EVENT_ID, media.eventId) }
        super.onSaveInstanceState(outState)
    }

    private fun Intent.toIncomingMedia(restoredEventId: Long? = null): IncomingMedia? {
        val uri = when (action) {
            // EXTRA_STREAM is tried first; the first ClipData item is the fallback.
            Intent.ACTION_SEND -> streamUri() ?: clipData?.getItemAt(0)?.uri
            Intent.ACTION_VIEW -> data
            else -> null
        } ?: return null
        // The intent's declared type wins; the resolver is asked only when that type is null.
        val mimeType = type ?: contentResolver.getType(uri)
        // Any other type, including an unknown one, returns null, so no media is handed on.
        val kind = when {
            mimeType?.startsWith("video/") == true -> MediaKind.VIDEO
            mimeType?.startsWith("audio/") == true -> MediaKind.AUDIO
            else -> return null
        }
        return IncomingMedia(
            uri = uri,
            kind = kind,
            eventId = resolveIncomingEventId(restoredEventId, incomingEventIds),
        )
    }

    /**
     * API 33 added the typed getParcelableExtra; older versions use the untyped, deprecated form.
     */
    private fun Intent.streamUri(): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(Intent.EXTRA_STREAM)
        }

    private companion object {
        const val STATE_INCOMING_EVENT_ID = "com.evsatra.exoavt.state.INCOMING_EVENT_ID"
        /**
         * Shared by every instance of the activity in the process, so ids keep rising across
         * recreations; it starts from zero in a new process.
         */
        val incomingEventIds = AtomicLong()
    }
}
