/*
 * Serializable set of the four kinds a VisualLane can take.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class VisualLaneKind {
    SIGNAL,
    LIGHT,
    SPACE,
    MEMORY,
}
