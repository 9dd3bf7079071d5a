package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

/**
 * Numeric-valued keyframe: a value at a non-negative point in time.
 */
@Serializable
data class Keyframe(
    val timeMs: Long,
    val value: Float
) {
    init {
        require(timeMs >= 0) { "Keyframe time must not be negative" }
        // NaN and both infinities fail here; zero and negative values pass.
        require(value.isFinite()) { "Keyframe value must be finite" }
    }
}
