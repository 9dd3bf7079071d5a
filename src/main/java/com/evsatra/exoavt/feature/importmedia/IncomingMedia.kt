package com.evsatra.exoavt.feature.importmedia

import android.net.Uri
import com.evsatra.exoavt.core.model.MediaKind

internal data class IncomingMedia(
    val uri: String,
    val kind: MediaKind,
    val eventId: Long
) {
    /**
     * A blank URI or an event ID of zero or less throws IllegalArgumentException.
     */
    init {
        require(uri.isNotBlank()) { "Incoming media URI must not be blank" }
        require(eventId > 0) { "Incoming media event ID must be positive" }
    }

    /** Identifies the source by kind and URI, independent of the event ID. */
    val key: String = "${kind.name}:$uri"

    /**
     * The Uri is stored as its string form, so both constructors yield the same key.
     */
    constructor(uri: Uri, kind: MediaKind, eventId: Long) : this(uri.toString(), kind, eventId)
}
