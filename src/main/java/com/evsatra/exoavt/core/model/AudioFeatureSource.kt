/*
 * Serializable set of ten audio measures that can be picked as a feature source.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class AudioFeatureSource {
    RMS,
    PEAK,
    LOW,
    MID,
    HIGH,
    ONSET,
    BEAT,
    SPECTRAL_BRIGHTNESS,
    PITCH,
    SILENCE
}
