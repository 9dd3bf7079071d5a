/*
 * Serializable effect record whose init block throws IllegalArgumentException on invalid fields,
 * so no instance exists without passing these checks.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EffectInstance(
    val effectId: String,
    val effectType: String,
    val effectVersion: Int,
    val enabled: Boolean = true,
    val wet: Float = 1f,
    val parameters: List<EffectParameterValue> = emptyList()
) {
    init {
        requireIdentifier("Effect ID", effectId)
        requireIdentifier("Effect type", effectType)
        require(effectVersion > 0) { "Effect version must be positive" }
        requireUnitValue("Effect wet value", wet)
        // Keys must be unique: keys [a, b, a] give 2 distinct against 3 entries, so construction
        // fails.
        require(parameters.map(EffectParameterValue::key).distinct().size == parameters.size) {
            "Effect parameter keys must be unique"
        }
    }
}
