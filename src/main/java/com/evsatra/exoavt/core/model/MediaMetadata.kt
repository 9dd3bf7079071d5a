/*
 * Holds optional media properties as a serializable value where null means unknown, and the init
 * block throws IllegalArgumentException when any known value falls outside its allowed range.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaMetadata(
    val durationMs: Long? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val rotationDegrees: Int? = null,
    val hasEmbeddedAudio: Boolean? = null,
    val dynamicRange: DynamicRange = DynamicRange.UNKNOWN,
    val sampleRateHz: Int? = null,
    val channelCount: Int? = null,
) {
    init {
        // Zero duration is accepted, while width, height, sample rate and channel count must be
        // strictly positive.
        require(durationMs == null || durationMs >= 0L) { "Duration must not be negative" }
        require(widthPx == null || widthPx > 0) { "Width must be positive when known" }
        require(heightPx == null || heightPx > 0) { "Height must be positive when known" }
        // Only the four right-angle values pass, so -90 or 360 throws.
        require(rotationDegrees == null || rotationDegrees in setOf(0, 90, 180, 270)) {
            "Rotation must be 0, 90, 180, or 270 degrees when known"
        }
        require(sampleRateHz == null || sampleRateHz > 0) { "Sample rate must be positive when known" }
        require(channelCount == null || channelCount > 0) { "Channel count must be positive when known" }
    }
}
