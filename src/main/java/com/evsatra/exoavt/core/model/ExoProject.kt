/*
 * Models a saved editing project and rejects inconsistent data as it is built: the init block
 * throws `IllegalArgumentException` when any check fails. Those checks cover the schema version,
 * the identifiers, the timestamps, the media kinds, the audio plan and the uniqueness of patch
 * IDs.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExoProject(
    val schemaVersion: Int = SchemaVersions.PROJECT,
    val projectId: String,
    val displayName: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val createdWithAppVersion: String,
    val lastSavedWithAppVersion: String,
    val videoSource: MediaSourceReference,
    val importedAudioSource: MediaSourceReference? = null,
    val audioPlan: AudioSourcePlan,
    val currentPatch: VisualPatch,
    val savedVariants: List<VisualPatch> = emptyList(),
) {
    init {
        requireSupportedSchema("Project", schemaVersion, SchemaVersions.PROJECT)
        requireIdentifier("Project ID", projectId)
        requireIdentifier("Project display name", displayName)
        require(createdAtEpochMs >= 0) { "Project creation time must not be negative" }
        // Equal timestamps pass, so a project saved at its creation instant is valid.
        require(updatedAtEpochMs >= createdAtEpochMs) { "Project update time must not precede creation" }
        requireIdentifier("Creating app version", createdWithAppVersion)
        requireIdentifier("Saving app version", lastSavedWithAppVersion)
        require(videoSource.kind == MediaKind.VIDEO) { "Project video source must be a video" }
        require(importedAudioSource == null || importedAudioSource.kind == MediaKind.AUDIO) {
            "Imported audio source must be audio"
        }
        // The plan is checked against the sources that exist: embedded audio comes from the video
        // metadata, imported audio only from a present reference. All issues are reported together
        // in one message.
        val audioIssues =
            audioPlan.availabilityIssues(
                embeddedAudioAvailable = videoSource.metadata.hasEmbeddedAudio,
                importedAudioAvailable = importedAudioSource != null,
            )
        require(audioIssues.isEmpty()) { audioIssues.joinToString("; ") }
        val patchIds = savedVariants.map(VisualPatch::patchId)
        // Duplicates shrink the distinct count; for example, IDs [a, b, a] give 2 against 3 and
        // fail.
        require(patchIds.distinct().size == savedVariants.size) {
            "Saved variant patch IDs must be unique"
        }
        // The current patch ID must differ from every saved variant ID.
        require(savedVariants.none { it.patchId == currentPatch.patchId }) {
            "The current patch and a saved variant cannot share an ID"
        }
    }
}
