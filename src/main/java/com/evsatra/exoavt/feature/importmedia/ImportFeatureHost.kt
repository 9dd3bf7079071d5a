/*
 * Draws the import screen from ImportViewModel's state flow and sends picks, tab clicks,
 * dismissals and incoming shares back to the ViewModel as method calls. Data moves one way: the
 * ViewModel publishes state, the host collects it and redraws, and each user action becomes a call
 * on the ViewModel. The Import tab offers two document pickers and a summary of the current
 * project. The Preview tab plays the project through ProjectPreview and repeats the summary.
 * Errors and permission notices stay on screen, each with a Dismiss button, until dismissed.
 */
package com.evsatra.exoavt.feature.importmedia

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evsatra.exoavt.core.model.ExoProject
import com.evsatra.exoavt.core.model.MediaMetadata
import java.util.Locale

/**
 * The import feature's screen: renders ImportViewModel.state and hands every user action and
 * incoming media event to the ViewModel, which owns all the state.
 */
@Composable
internal fun ImportFeatureHost(viewModel: ImportViewModel, incomingMedia: IncomingMedia?) {
    // Collection follows the lifecycle, so state is not gathered while the screen is below the
    // started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the event, so each new share reaches the ViewModel once; it drops repeats itself.
    LaunchedEffect(incomingMedia) {
        incomingMedia?.let(viewModel::handleIncomingMedia)
    }
    // OpenDocument, because the importer asks for a persisted read grant, which only document
    // URIs can receive. A cancelled pick returns null and does nothing.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importVideo)
    }
    // A separate launcher from the video picker, so each result reaches the matching import call.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importAudio)
    }
    Scaffold { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The selected index is the workspace's ordinal, so the two Tabs below must stay in
            // the same order as ImplementedWorkspace's constants, IMPORT first and PREVIEW second.
            PrimaryTabRow(selectedTabIndex = state.workspace.ordinal) {
                Tab(
                    selected = state.workspace == ImplementedWorkspace.IMPORT,
                    onClick = { viewModel.selectWorkspace(ImplementedWorkspace.IMPORT) },
                    text = { Text("Import") },
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Disabled while there is no project, so a click cannot switch to an empty
                // preview.
                Tab(
                    selected = state.workspace == ImplementedWorkspace.PREVIEW,
                    onClick = { viewModel.selectWorkspace(ImplementedWorkspace.PREVIEW) },
                    enabled = state.project != null,
                    text = { Text("Preview") },
                    // Dimmed while there is no project to preview.
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        .copy(alpha = if (state.project != null) 1f else 0.38f)
                )
            }
            // An error and a permission notice can show at the same time, each with its own
            // Dismiss button, and both buttons call the same dismissMessage.
            state.errorMessage?.let { message ->
                DismissibleMessage(message, MaterialTheme.colorScheme.error, viewModel::dismissMessage)
            }
            state.permissionNotice?.let { notice ->
                DismissibleMessage(notice, MaterialTheme.colorScheme.secondary, viewModel::dismissMessage)
            }
            state.status?.let { status -> Text(status) }
            when (state.workspace) {
                ImplementedWorkspace.IMPORT -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The MIME pattern only filters the picker, and a document of another type
                        // can still come back; the import then reports it as an error. Both
                        // buttons are disabled while isBusy is set.
                        Button(onClick = { videoPicker.launch(arrayOf("video/*")) }, enabled = !state.isBusy) {
                            Text("Import video")
                        }
                        Button(onClick = { audioPicker.launch(arrayOf("audio/*")) }, enabled = !state.isBusy) {
                            Text("Import audio")
                        }
                    }
                    state.project?.let { project -> ProjectSummary(project) }
                }
                // With no project, the Preview branch draws nothing below the tabs and messages.
                ImplementedWorkspace.PREVIEW -> state.project?.let { project ->
                    ProjectPreview(project)
                    ProjectSummary(project)
                }
            }
        }
    }
}

/**
 * weight(1f) gives the text the row's remaining width, so a long message wraps and the Dismiss
 * button stays visible.
 */
@Composable
private fun DismissibleMessage(message: String, color: Color, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = color, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

/**
 * Used by both tabs. The audio line appears only once audio has been imported.
 */
@Composable
private fun ProjectSummary(project: ExoProject) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(project.displayName, style = MaterialTheme.typography.titleLarge)
        Text("Video: ${project.videoSource.displayName}")
        // For 4000 ms, 1280 × 720 and embedded audio, describe gives "4.0 s · 1280 × 720 ·
        // embedded audio". Locale.ROOT keeps the decimal point a dot in every locale. With nothing
        // known the result is empty and this line is skipped.
        project.videoSource.metadata.describe().takeIf { it.isNotEmpty() }?.let { details ->
            Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        project.importedAudioSource?.let { audio -> Text("Audio: ${audio.displayName}") }
    }
}

/** Only what the importer found is listed; unknown values are left out. */
private fun MediaMetadata.describe(): String = listOfNotNull(
    durationMs?.let { String.format(Locale.ROOT, "%.1f s", it / 1000.0) },
    if (widthPx != null && heightPx != null) "$widthPx × $heightPx" else null,
    when (hasEmbeddedAudio) {
        true -> "embedded audio"
        false -> "no embedded audio"
        // An unknown audio state adds nothing, while a known false is listed as "no embedded
        // audio".
        null -> null
    }
).joinToString(" · ")
