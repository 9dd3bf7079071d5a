/*
 * Imports video or audio, whether picked by the user or delivered as incoming events, turns each
 * into an updated or new ExoProject, saves it through the repository and publishes the result as
 * ImportUiState. On start it reopens the latest saved project, then processes any incoming media
 * queued meanwhile. Only one import runs at a time: requestImport refuses while the state is busy,
 * incoming media arriving then is queued, and each finished import drains the queue. Event ids and
 * keys are tracked across the handled set, the active slot and the queue so one delivery is not
 * imported twice.
 */
package com.evsatra.exoavt.feature.importmedia

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evsatra.exoavt.core.media.MediaImporter
import com.evsatra.exoavt.core.model.AudioSourcePlan
import com.evsatra.exoavt.core.model.ExoProject
import com.evsatra.exoavt.core.model.ExportAudioSource
import com.evsatra.exoavt.core.model.MediaKind
import com.evsatra.exoavt.core.model.PersistedPermissionStatus
import com.evsatra.exoavt.core.model.PreviewAudioSource
import com.evsatra.exoavt.core.model.ReactiveAudioSource
import com.evsatra.exoavt.core.model.VisualPatch
import com.evsatra.exoavt.core.project.ProjectRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * clock and idFactory default to wall-clock millis and random UUID strings; appVersion is stamped
 * as the created and last-saved version.
 */
internal class ImportViewModel(
  private val mediaImporter: MediaImporter,
  private val projectRepository: ProjectRepository,
  private val appVersion: String,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val idFactory: () -> String = { UUID.randomUUID().toString() }
) : ViewModel() {
  private val mutableState = MutableStateFlow(ImportUiState())
  val state: StateFlow<ImportUiState> = mutableState.asStateFlow()
  // Event ids whose import finished or was refused; only ids are kept, so a later event with a new
  // id but a known key passes this set.
  private val handledIncomingEventIds = mutableSetOf<Long>()
  // Incoming media waiting while busy, started first-in first-out by drainPendingMedia.
  private val pendingIncomingMedia = ArrayDeque<IncomingMedia>()
  // Event id and key of the running incoming import, or null when none; cleared when the import
  // ends or the request is refused.
  private var activeIncomingEventId: Long? = null
  private var activeIncomingMediaKey: String? = null

  init {
    restoreLatestProject()
  }

  fun selectWorkspace(workspace: ImplementedWorkspace) {
    // Preview needs a project, so the switch is ignored until one is loaded or imported.
    if (workspace == ImplementedWorkspace.PREVIEW && mutableState.value.project == null) return
    mutableState.update { it.copy(workspace = workspace) }
  }

  fun importVideo(uri: Uri) {
    requestImport(uri.toString(), MediaKind.VIDEO)
  }

  fun importAudio(uri: Uri) {
    requestImport(uri.toString(), MediaKind.AUDIO)
  }

  fun handleIncomingMedia(media: IncomingMedia) {
    // Drops a duplicate when its event id is handled, running or queued, or its key matches the
    // running or any queued item.
    if (media.eventId in handledIncomingEventIds || media.eventId == activeIncomingEventId ||
      pendingIncomingMedia.any { it.eventId == media.eventId } || media.key == activeIncomingMediaKey ||
      pendingIncomingMedia.any { it.key == media.key }
    ) return
    if (mutableState.value.isBusy) pendingIncomingMedia.addLast(media) else acceptIncomingMedia(media)
  }

  fun dismissMessage() {
    mutableState.update { it.copy(errorMessage = null, permissionNotice = null) }
  }

  private fun restoreLatestProject() {
    viewModelScope.launch {
      try {
        val project = projectRepository.loadLatest()
        mutableState.update {
          it.copy(
            project = project,
            workspace = if (project == null) ImplementedWorkspace.IMPORT else ImplementedWorkspace.PREVIEW,
            busy = false
          )
        }
      } catch (error: CancellationException) {
        // Rethrown so cancelling viewModelScope is not shown as a load error.
        throw error
      } catch (error: Exception) {
        mutableState.update {
          it.copy(
            workspace = ImplementedWorkspace.IMPORT,
            busy = false,
            errorMessage = error.message ?: "The latest project could not be reopened."
          )
        }
      }
      // Runs after either outcome so media queued during the restore gets started.
      drainPendingMedia()
    }
  }

  private fun acceptIncomingMedia(media: IncomingMedia): Boolean {
    // Rechecked because a queued item may match the running one by the time it is dequeued.
    if (media.eventId in handledIncomingEventIds || media.eventId == activeIncomingEventId ||
      media.key == activeIncomingMediaKey
    ) return false
    activeIncomingEventId = media.eventId
    activeIncomingMediaKey = media.key
    val accepted = requestImport(media.uri, media.kind, incomingEventId = media.eventId)
    // A refused request (busy, or audio without a project) never reaches requestImport's finally
    // block, so the event is marked handled here and not retried.
    if (!accepted) {
      handledIncomingEventIds += media.eventId
      activeIncomingEventId = null
      activeIncomingMediaKey = null
    }
    return accepted
  }

  private fun drainPendingMedia() {
    while (!mutableState.value.isBusy && pendingIncomingMedia.isNotEmpty()) {
      val media = pendingIncomingMedia.removeFirst()
      // Stops after the first accepted item, because that import's finally block drains again;
      // refused items are skipped.
      if (media.eventId !in handledIncomingEventIds && acceptIncomingMedia(media)) return
    }
  }

  private fun requestImport(uri: String, kind: MediaKind, incomingEventId: Long? = null): Boolean {
    // Returns false without launching, so a manual import while busy is ignored with no message.
    if (mutableState.value.isBusy) return false
    if (kind == MediaKind.AUDIO && mutableState.value.project == null) {
      mutableState.update {
        it.copy(errorMessage = "Import a video before attaching a separate audio track.")
      }
      return false
    }
    mutableState.update {
      it.copy(
        status = if (kind == MediaKind.VIDEO) "Inspecting video" else "Inspecting audio",
        errorMessage = null,
        permissionNotice = null
      )
    }
    viewModelScope.launch {
      try {
        val source = mediaImporter.import(uri, kind)
        val now = clock()
        val current = mutableState.value.project
        val updated = when (kind) {
          MediaKind.VIDEO -> {
            // Null metadata counts as no embedded audio.
            val hasAudio = source.metadata.hasEmbeddedAudio == true
            // Into an existing project this replaces the video and resets the audio plan; other
            // fields are copied unchanged.
            current?.copy(
              updatedAtEpochMs = now,
              lastSavedWithAppVersion = appVersion,
              videoSource = source,
              audioPlan = AudioSourcePlan.forVideo(hasAudio)
            ) ?: ExoProject(
              projectId = idFactory(),
              displayName = source.displayName.substringBeforeLast('.').ifBlank { "ExoAVT Project" },
              createdAtEpochMs = now,
              updatedAtEpochMs = now,
              createdWithAppVersion = appVersion,
              lastSavedWithAppVersion = appVersion,
              videoSource = source,
              audioPlan = AudioSourcePlan.forVideo(hasAudio),
              currentPatch = VisualPatch.empty(idFactory(), "Unprocessed source", source.fingerprint?.value
                ?.take(16)?.toULongOrNull(16)?.toLong() ?: now)
            )
          }
          // Attaching audio routes reactive, preview and export audio all to the imported track.
          MediaKind.AUDIO -> requireNotNull(current) { "Import a video before attaching audio." }.copy(
            updatedAtEpochMs = now,
            lastSavedWithAppVersion = appVersion,
            importedAudioSource = source,
            audioPlan = AudioSourcePlan(
              reactiveSource = ReactiveAudioSource.IMPORTED_AUDIO,
              previewSource = PreviewAudioSource.IMPORTED_AUDIO,
              exportSource = ExportAudioSource.IMPORTED_AUDIO
            )
          )
        }
        // Saved before publishing, so a save failure lands in the catch and the UI keeps the
        // previous project.
        projectRepository.save(updated)
        // Any status other than PERSISTED yields the notice.
        val permissionNotice = source.uriAccess.status.takeIf {
          it != PersistedPermissionStatus.PERSISTED
        }?.let {
          "This provider granted temporary access only. Keep the original file available for relinking."
        }
        mutableState.update {
          it.copy(
            project = updated,
            workspace = ImplementedWorkspace.PREVIEW,
            status = null,
            permissionNotice = permissionNotice
          )
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        mutableState.update {
          it.copy(
            status = null,
            errorMessage = error.message ?: "The selected media could not be imported."
          )
        }
      } finally {
        // Incoming events are marked handled whether the import succeeded or failed, so they are
        // never retried.
        incomingEventId?.let(handledIncomingEventIds::add)
        // For a manual import both sides are null while no incoming import is active, so this also
        // matches.
        if (activeIncomingEventId == incomingEventId) {
          activeIncomingEventId = null
          activeIncomingMediaKey = null
        }
        // Offers the next queued incoming item now that this import has finished.
        drainPendingMedia()
      }
    }
    return true
  }

  class Factory(
    private val mediaImporter: MediaImporter,
    private val projectRepository: ProjectRepository,
    private val appVersion: String
  ) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Only ImportViewModel or its supertypes are accepted; the instance always uses the default
      // clock and idFactory.
      require(modelClass.isAssignableFrom(ImportViewModel::class.java)) {
        "Unsupported ViewModel ${modelClass.name}"
      }
      return ImportViewModel(mediaImporter, projectRepository, appVersion) as T
    }
  }
}
