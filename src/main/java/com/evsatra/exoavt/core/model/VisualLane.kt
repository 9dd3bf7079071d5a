/*
 * Serializable model of one visual lane with its effect list; building one, directly or by
 * decoding, throws if the checks in init fail.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VisualLane(
    val laneId: String,
    val kind: VisualLaneKind,
    val enabled: Boolean = true,
    val wet: Float = 1f,
    val effects: List<EffectInstance> = emptyList(),
) {
    init {
        requireIdentifier("Visual lane ID", laneId)
        requireUnitValue("Visual lane wet value", wet)
        // Rejects repeated effectIds: three effects with two distinct IDs give 2 != 3.
        require(effects.map { it.effectId }.distinct().size == effects.size) { "Effect IDs must be unique within a lane" }
    }
}
