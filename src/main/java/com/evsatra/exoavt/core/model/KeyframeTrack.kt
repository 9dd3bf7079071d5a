/*
 * Holds a series of keyframes for one parameter target, and rejects an empty track or one whose
 * keyframe times do not rise at construction.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyframeTrack(
    val trackId: String,
    val target: ParameterTarget,
    val keyframes: List<Keyframe>
) {
    init {
        requireIdentifier("Keyframe track ID", trackId)
        require(keyframes.isNotEmpty()) { "A keyframe track must contain at least one keyframe" }
        // Strict ordering also rejects duplicate times, so times 0, 100, 100 fail; a single
        // keyframe gives no pairs and passes.
        require(keyframes.zipWithNext().all { (left, right) -> left.timeMs < right.timeMs }) {
            "Keyframes must be strictly ordered by time"
        }
    }
}
