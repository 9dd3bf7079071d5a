/*
 * Holds one overlay, an image by source ID or a text string, shown from inTimeMs to an optional
 * outTimeMs; the init block rejects inconsistent values at construction.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OverlayDefinition(
    val overlayId: String,
    val kind: OverlayKind,
    val sourceId: String? = null,
    val text: String? = null,
    val enabled: Boolean = true,
    val opacity: Float = 1f,
    val inTimeMs: Long = 0,
    val outTimeMs: Long? = null,
) {
    init {
        requireIdentifier("Overlay ID", overlayId)
        requireUnitValue("Overlay opacity", opacity)
        require(inTimeMs >= 0) { "Overlay in time must not be negative" }
        // A null out time means no end; equal times, such as 500 and 500, pass.
        require(outTimeMs == null || outTimeMs >= inTimeMs) {
            "Overlay out time must not precede in time"
        }
        // The kind decides which payload is set; a blank string counts as missing.
        when (kind) {
            OverlayKind.IMAGE -> require(
                !sourceId.isNullOrBlank() && text == null,
            ) { "Image overlays require a source ID and no text" }
            OverlayKind.TEXT -> require(
                !text.isNullOrBlank() && sourceId == null,
            ) { "Text overlays require text and no source ID" }
        }
    }
}
