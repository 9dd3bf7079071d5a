/*
 * Holds the mix of embedded and imported audio (volumes, offset, trim window, fades and looping),
 * with every field checked when an instance is built.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioMixSettings(
    val embeddedVolume: Float = 1f,
    val importedVolume: Float = 1f,
    val importedOffsetMs: Long = 0L,
    val importedTrimStartMs: Long = 0L,
    val importedTrimEndMs: Long? = null,
    val fadeInMs: Long = 0L,
    val fadeOutMs: Long = 0L,
    val loopImportedAudio: Boolean = false
) {
    /**
     * Any failing check throws IllegalArgumentException, so an invalid instance cannot come out of
     * the constructor or copy.
     */
    init {
        requireUnitValue("Embedded volume", embeddedVolume)
        requireUnitValue("Imported volume", importedVolume)
        require(importedOffsetMs >= 0) { "Imported-audio offset must not be negative" }
        require(importedTrimStartMs >= 0) { "Imported-audio trim start must not be negative" }
        // A null end skips this check. Equal values pass, so start 500 with end 500 is accepted
        // while end 400 throws.
        if (importedTrimEndMs != null) {
            require(importedTrimEndMs >= importedTrimStartMs) {
                "Imported-audio trim end must not precede trim start"
            }
        }
        require(fadeInMs >= 0) { "Fade-in duration must not be negative" }
        require(fadeOutMs >= 0) { "Fade-out duration must not be negative" }
    }
}
