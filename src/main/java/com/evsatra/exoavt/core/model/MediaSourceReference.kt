/*
 * Holds a serializable snapshot of one media source whose init block validates every field at
 * construction, so an invalid combination cannot be built or deserialized into an instance.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaSourceReference(
    /** Schema version of this snapshot. */
    val schemaVersion: Int = SchemaVersions.MEDIA_SOURCE,

    val sourceId: String,

    val kind: MediaKind,

    /** URI represented as text. */
    val uri: String,

    val displayName: String,

    val mimeType: String? = null,

    val byteSize: Long? = null,

    val uriAccess: UriAccess = UriAccess(PersistedPermissionStatus.NOT_REQUESTED),
    val metadata: MediaMetadata = MediaMetadata(),
    val fingerprint: SourceFingerprint? = null
) {
    init {
        requireSupportedSchema("Media source", schemaVersion, SchemaVersions.MEDIA_SOURCE)
        requireIdentifier("Media source ID", sourceId)
        requireIdentifier("Media URI", uri)
        requireIdentifier("Media display name", displayName)
        // Null means unknown, but an empty or blank string is rejected.
        require(mimeType == null || mimeType.isNotBlank()) {
            "MIME type must be null or non-blank"
        }
        // Zero is accepted; only negative sizes throw.
        require(byteSize == null || byteSize >= 0) { "Byte size must not be negative" }
        // Since && binds tighter than ||, non-audio kinds always pass, while AUDIO with widthPx =
        // 640 fails.
        require(kind != MediaKind.AUDIO || metadata.widthPx == null && metadata.heightPx == null && metadata.rotationDegrees == null) {
            "Audio sources cannot contain video dimensions or rotation"
        }
    }
}
