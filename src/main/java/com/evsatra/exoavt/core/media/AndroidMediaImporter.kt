/*
 * Imports a media item chosen by URI. On the IO dispatcher it reads provider columns, checks the
 * MIME type, scans tracks with MediaExtractor, reads duration, size, rotation and colour transfer
 * with MediaMetadataRetriever, asks to keep read access, and builds a MediaSourceReference with a
 * metadata hash. The steps run in that order, so a wrong MIME type or a missing track fails before
 * the retriever runs and before access is requested. Each reader opens its own descriptor and is
 * released in a finally block. Exceptions raised inside import leave it as MediaImportException,
 * while a refused persisted permission is only recorded in the result's access status.
 */
package com.evsatra.exoavt.core.media

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

import com.evsatra.exoavt.core.model.DynamicRange
import com.evsatra.exoavt.core.model.MediaKind
import com.evsatra.exoavt.core.model.MediaMetadata
import com.evsatra.exoavt.core.model.MediaSourceReference
import com.evsatra.exoavt.core.model.PersistedPermissionStatus
import com.evsatra.exoavt.core.model.SourceFingerprint
import com.evsatra.exoavt.core.model.UriAccess

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves provider metadata and asks permissions whose denial is a normal user outcome. */
class AndroidMediaImporter(
    private val contentResolver: ContentResolver,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MediaImporter {
    /**
     * Runs on ioDispatcher because the provider query and both file readers block the calling
     * thread.
     */
    override suspend fun import(uri: String, expectedKind: MediaKind): MediaSourceReference =
        withContext(ioDispatcher) {
            try {
                val mediaUri = Uri.parse(uri)
                val documentMetadata = queryDocument(mediaUri)
                // The provider's MIME_TYPE column wins, and the resolver's type is only the
                // fallback when that column is missing or null.
                val mimeType = documentMetadata.mimeType ?: contentResolver.getType(mediaUri)
                // A null MIME type passes this check, so such an item is judged by the track scan
                // alone.
                validateMimeType(expectedKind, mimeType)

                val trackMetadata = readTrackMetadata(mediaUri)
                validateTrackKind(expectedKind, trackMetadata)

                // Audio imports keep only duration, sample rate and channel count, while video
                // imports also carry dimensions, rotation and dynamic range.
                val containerMetadata = readContainerMetadata(
                    uri = mediaUri,
                    kind = expectedKind,
                    trackMetadata = trackMetadata,
                )
                // Requested only after both validations pass, so a rejected item never gets
                // persisted access; a refusal here is returned as a status, not thrown.
                val access = requestPersistedAccess(mediaUri)
                val fingerprint = metadataFingerprint(
                    uri = mediaUri,
                    document = documentMetadata,
                    mimeType = mimeType,
                    metadata = containerMetadata,
                )
                // The id is the first 24 hex characters of the 64-character SHA-256 digest, so the
                // same metadata always yields the same sourceId.
                MediaSourceReference(
                    sourceId = "source-${fingerprint.value.take(24)}",
                    kind = expectedKind,
                    uri = mediaUri.toString(),
                    displayName = documentMetadata.displayName
                        ?: fallbackDisplayName(mediaUri, expectedKind),
                    mimeType = mimeType,
                    byteSize = documentMetadata.byteSize,
                    uriAccess = access,
                    metadata = containerMetadata,
                    fingerprint = fingerprint,
                )
            } catch (error: MediaImportException) {
                // Errors already raised by the validation steps are passed through as they are,
                // ahead of the broader clauses below.
                throw error
            } catch (error: SecurityException) {
                // Any SecurityException from the query, the readers or getType becomes a
                // permission message for the user.
                throw MediaImportException(
                    "ExoAVT no longer has permission to read this media item.",
                    error,
                )
            } catch (error: Exception) {
                // Every other exception is wrapped with its own message, or with "unknown error"
                // when it has none.
                throw MediaImportException(
                    "The selected media could not be inspected: " +
                        (error.message ?: "unknown error"),
                    error,
                )
            }
        }

    private fun validateMimeType(expectedKind: MediaKind, mimeType: String?) {
        // An unknown type is not treated as a mismatch.
        if (mimeType == null) return
        val matchesKind = when (expectedKind) {
            MediaKind.VIDEO -> mimeType.startsWith("video/")
            MediaKind.AUDIO -> mimeType.startsWith("audio/")
        }
        if (!matchesKind) {
            throw MediaImportException(
                "Expected ${expectedKind.name.lowercase()} media but received $mimeType."
            )
        }
    }

    /**
     * Throws when the extractor found no track whose MIME type starts with the expected prefix.
     */
    private fun validateTrackKind(expectedKind: MediaKind, tracks: TrackMetadata) {
        val hasExpectedTrack = when (expectedKind) {
            MediaKind.VIDEO -> tracks.hasVideo
            MediaKind.AUDIO -> tracks.hasAudio
        }
        if (!hasExpectedTrack) {
            throw MediaImportException(
                "The selected item does not contain a readable " +
                    "${expectedKind.name.lowercase()} track."
            )
        }
    }

    /**
     * Returns a status instead of throwing, since a provider that grants only temporary access is
     * a normal outcome.
     */
    private fun requestPersistedAccess(uri: Uri): UriAccess {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return UriAccess(
                PersistedPermissionStatus.NOT_SUPPORTED,
                "Only content URIs can receive persisted read access.",
            )
        }
        return try {
            // Only read access is persisted; this call throws when the grant cannot be kept.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            UriAccess(PersistedPermissionStatus.PERSISTED)
        } catch (error: SecurityException) {
            // SecurityException and UnsupportedOperationException are both RuntimeExceptions, so
            // these two clauses must stay above the RuntimeException clause or they would never be
            // reached.
            UriAccess(
                PersistedPermissionStatus.DENIED,
                error.message?.takeIf { it.isNotBlank() }
                    ?: "The provider granted temporary read access only.",
            )
        } catch (error: UnsupportedOperationException) {
            UriAccess(
                PersistedPermissionStatus.NOT_SUPPORTED,
                error.message?.takeIf { it.isNotBlank() }
                    ?: "The provider does not support persisted access.",
            )
        } catch (error: RuntimeException) {
            UriAccess(
                PersistedPermissionStatus.FAILED,
                error.message?.takeIf { it.isNotBlank() } ?: "Persisted access failed.",
            )
        }
    }

    /**
     * Asks for name, size, last-modified time and MIME type in one query.
     */
    private fun queryDocument(uri: Uri): DocumentMetadata {
        val projection = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        // A query that throws or returns a null cursor gives all-null metadata, so import then
        // relies on getType and the fallback name.
        return runCatching {
            contentResolver.query(uri, projection, null, null, null)
        }.getOrNull()?.use { cursor ->
            readDocumentMetadata(cursor)
        } ?: DocumentMetadata(null, null, null, null)
    }

    private fun readDocumentMetadata(cursor: Cursor): DocumentMetadata {
        // Only the first row is read, and an empty cursor gives all-null fields.
        if (!cursor.moveToFirst()) return DocumentMetadata(null, null, null, null)
        return DocumentMetadata(
            displayName = cursor.readString(OpenableColumns.DISPLAY_NAME),
            byteSize = cursor.readLong(OpenableColumns.SIZE),
            lastModifiedEpochMs = cursor.readLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
            mimeType = cursor.readString(MediaStore.MediaColumns.MIME_TYPE),
        )
    }

    private fun readContainerMetadata(
        uri: Uri,
        kind: MediaKind,
        trackMetadata: TrackMetadata,
    ): MediaMetadata {
        // Released in the finally block even when setDataSource throws or no descriptor is
        // returned.
        val retriever = MediaMetadataRetriever()
        return try {
            // This opens a second descriptor, separate from the one the track scan used and
            // closed.
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { asset ->
                if (asset.declaredLength >= 0) {
                    // A non-negative declared length limits reading to the asset's own byte range,
                    // as when it sits inside a larger file.
                    retriever.setDataSource(
                        asset.fileDescriptor,
                        asset.startOffset,
                        asset.declaredLength,
                    )
                } else {
                    // A negative declared length means the length is unknown, so the whole
                    // descriptor is handed over.
                    retriever.setDataSource(asset.fileDescriptor)
                }
                // Duration comes from the container, and it is null when the key is missing or not
                // a whole number.
                val durationMs = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_DURATION)
                if (kind == MediaKind.AUDIO) {
                    MediaMetadata(
                        durationMs = durationMs,
                        sampleRateHz = trackMetadata.sampleRateHz,
                        channelCount = trackMetadata.channelCount,
                    )
                } else {
                    // Video metadata also copies the audio track's sample rate and channel count,
                    // and it records whether any audio track was found.
                    MediaMetadata(
                        durationMs = durationMs,
                        widthPx = retriever.extractInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                        heightPx = retriever.extractInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                        rotationDegrees = retriever.extractInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ?.normalizeRotation(),
                        hasEmbeddedAudio = trackMetadata.hasAudio,
                        dynamicRange = retriever.dynamicRange(),
                        sampleRateHz = trackMetadata.sampleRateHz,
                        channelCount = trackMetadata.channelCount,
                    )
                }
            } ?: throw MediaImportException(
                "The selected provider did not expose a readable file descriptor."
            )
        } finally {
            retriever.release()
        }
    }

    /**
     * Scans every track once to learn which kinds are present and the audio format.
     */
    private fun readTrackMetadata(uri: Uri): TrackMetadata {
        // use is inline, so the return inside ends the whole function; the throw below runs only
        // when the provider returns no descriptor.
        contentResolver.openAssetFileDescriptor(uri, "r")?.use { asset ->
            val extractor = MediaExtractor()
            try {
                if (asset.declaredLength >= 0) {
                    extractor.setDataSource(
                        asset.fileDescriptor,
                        asset.startOffset,
                        asset.declaredLength,
                    )
                } else {
                    extractor.setDataSource(asset.fileDescriptor)
                }
                var hasVideo = false
                var hasAudio = false
                var sampleRateHz: Int? = null
                var channelCount: Int? = null
                for (index in 0 until extractor.trackCount) {
                    val trackFormat = extractor.getTrackFormat(index)
                    // A track without a MIME key reads as an empty string and matches neither
                    // prefix.
                    val mimeType = trackFormat.getString(MediaFormat.KEY_MIME).orEmpty()
                    if (mimeType.startsWith("video/")) hasVideo = true
                    if (mimeType.startsWith("audio/")) {
                        hasAudio = true
                        // A later audio track replaces these values only when it carries the key.
                        // For example, 48000 Hz from track 1 stays when track 2 lacks a rate, and
                        // 44100 from track 3 replaces it.
                        sampleRateHz = trackFormat.optionalInt(MediaFormat.KEY_SAMPLE_RATE)
                            ?: sampleRateHz
                        channelCount = trackFormat.optionalInt(MediaFormat.KEY_CHANNEL_COUNT)
                            ?: channelCount
                    }
                }
                return TrackMetadata(hasVideo, hasAudio, sampleRateHz, channelCount)
            } finally {
                extractor.release()
            }
        }
        throw MediaImportException(
            "The selected provider did not expose a readable file descriptor."
        )
    }

    /**
     * Hashes metadata only, not the media bytes, so a change of URI, name, size, modification time
     * or dimensions gives a new fingerprint.
     */
    private fun metadataFingerprint(
        uri: Uri,
        document: DocumentMetadata,
        mimeType: String?,
        metadata: MediaMetadata,
    ): SourceFingerprint {
        // Missing values become empty fields, and the separator keeps each field in its position.
        // For example, a null byte size still leaves an empty slot between name and timestamp.
        val stableDescription = listOf(
            uri.toString(),
            document.displayName.orEmpty(),
            document.byteSize?.toString().orEmpty(),
            document.lastModifiedEpochMs?.toString().orEmpty(),
            mimeType.orEmpty(),
            metadata.durationMs?.toString().orEmpty(),
            metadata.widthPx?.toString().orEmpty(),
            metadata.heightPx?.toString().orEmpty(),
            metadata.rotationDegrees?.toString().orEmpty(),
        ).joinToString(separator = "\u001F")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(stableDescription.toByteArray(StandardCharsets.UTF_8))
        // Each byte is masked to 0 to 255 before formatting, so byte -1 prints as "ff" and each
        // byte takes exactly two digits.
        return SourceFingerprint(
            algorithm = "sha256-metadata-v1",
            value = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) },
        )
    }

    /**
     * Takes the text after the last slash of the last path segment. For example, "folder/clip.mp4"
     * gives "clip.mp4", and a blank result falls back to a generic label.
     */
    private fun fallbackDisplayName(uri: Uri, kind: MediaKind): String =
        uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: when (kind) {
                MediaKind.VIDEO -> "Imported video"
                MediaKind.AUDIO -> "Imported audio"
            }

    /**
     * A missing column (index -1) and an SQL null both yield null instead of throwing.
     */
    private fun Cursor.readString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.readLong(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    private fun MediaMetadataRetriever.extractLong(key: Int): Long? =
        extractMetadata(key)?.toLongOrNull()

    private fun MediaMetadataRetriever.extractInt(key: Int): Int? =
        extractMetadata(key)?.toIntOrNull()

    private fun MediaMetadataRetriever.dynamicRange(): DynamicRange {
        // Below API 30 the colour transfer key is not read, so older devices always report
        // UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return DynamicRange.UNKNOWN
        // HLG and ST2084 transfers count as HDR, SDR video as SDR, and a missing or other value as
        // UNKNOWN.
        return when (extractInt(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER)) {
            MediaFormat.COLOR_TRANSFER_HLG,
            MediaFormat.COLOR_TRANSFER_ST2084 -> DynamicRange.HDR
            MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> DynamicRange.SDR
            else -> DynamicRange.UNKNOWN
        }
    }

    /**
     * A value stored under another type makes getInteger throw, and runCatching turns that into
     * null.
     */
    private fun MediaFormat.optionalInt(key: String): Int? =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrNull() else null

    /**
     * Maps any angle into 0..359. For example, -90 gives (-90 + 360) % 360 = 270 and 450 gives 90.
     */
    private fun Int.normalizeRotation(): Int = ((this % 360) + 360) % 360

    /**
     * Provider columns, where each field is null when the provider did not supply it.
     */
    private data class DocumentMetadata(
        val displayName: String?,
        val byteSize: Long?,
        val lastModifiedEpochMs: Long?,
        val mimeType: String?,
    )

    /**
     * Result of the track scan. The audio fields stay null when no audio track supplied them.
     */
    private data class TrackMetadata(
        val hasVideo: Boolean,
        val hasAudio: Boolean,
        val sampleRateHz: Int?,
        val channelCount: Int?,
    )
}
