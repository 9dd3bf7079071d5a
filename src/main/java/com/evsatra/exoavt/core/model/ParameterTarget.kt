/*
 * Names one parameter of one effect within one lane; each of the three parts is checked by
 * requireIdentifier on construction.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ParameterTarget(
    val laneId: String,
    val effectId: String,
    val parameterKey: String,
) {
    init {
        requireIdentifier("Target lane ID", laneId)
        requireIdentifier("Target effect ID", effectId)
        requireIdentifier("Target parameter key", parameterKey)
    }
}
