/*
 * Serializable set of four audio-source choices, with no behaviour of its own.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ExportAudioSource {
    EMBEDDED_VIDEO,
    IMPORTED_AUDIO,
    MIX,
    MUTED
}
