package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

/**
 * Patch palette of ARGB color values; each color may appear only once.
 */
@Serializable
data class PatchPalette(
    val colorsArgb: List<Long> = emptyList(),
) {
    init {
        // Compared as exact Longs, so colors differing only in alpha are distinct.
        require(colorsArgb.distinct().size == colorsArgb.size) { "Palette colors must be unique" }
    }
}
