/*
 * Serializable permission status with optional detail; a blank detail is rejected, so absence must
 * be null.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UriAccess(val status: PersistedPermissionStatus, val detail: String? = null) {
    init {
        require(detail == null || detail.isNotBlank()) { "URI access detail must be null or non-blank" }
    }
}
