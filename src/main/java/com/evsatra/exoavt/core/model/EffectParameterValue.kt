/*
 * Key–value pair for one effect parameter, validated when constructed.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EffectParameterValue(
    val key: String,
    val value: Float
) {
    init {
        requireIdentifier("Effect parameter key", key)
        // Rejects NaN and both infinities; negatives are allowed.
        require(value.isFinite()) { "Effect parameter value must be finite" }
    }
}
