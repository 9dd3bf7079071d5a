/*
 * Serializable algorithm-and-value pair whose constructor, and so deserialization, rejects either
 * part if blank.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SourceFingerprint(val algorithm: String, val value: String) {
    init {
        requireIdentifier("Fingerprint algorithm", algorithm)
        requireIdentifier("Fingerprint value", value)
    }
}
