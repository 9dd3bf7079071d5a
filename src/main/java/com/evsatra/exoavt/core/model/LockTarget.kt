/*
 * Names what a lock can apply to, as a closed set of serializable variants. Each variant's
 * SerialName is the type tag used when a LockTarget is encoded polymorphically. Variants that
 * carry IDs pass them to requireIdentifier during construction, which kotlinx.serialization also
 * runs when decoding.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface LockTarget {
    /**
     * Singleton with no ID, so all Patch locks are equal.
     */
    @Serializable
    @SerialName("patch")
    data object Patch : LockTarget

    @Serializable
    @SerialName("lane")
    data class Lane(val laneId: String) : LockTarget {
        init {
            requireIdentifier("Locked lane ID", laneId)
        }
    }

    /**
     * No check runs here; any validation of the target lies with ParameterTarget.
     */
    @Serializable
    @SerialName("parameter")
    data class Parameter(val target: ParameterTarget) : LockTarget

    @Serializable
    @SerialName("keyframe_track")
    data class KeyframeTrack(val trackId: String) : LockTarget {
        init {
            requireIdentifier("Locked keyframe track ID", trackId)
        }
    }

    @Serializable
    @SerialName("overlay")
    data class Overlay(val overlayId: String) : LockTarget {
        init {
            requireIdentifier("Locked overlay ID", overlayId)
        }
    }

    @Serializable
    @SerialName("effect")
    data class Effect(
        val laneId: String,
        val effectId: String,
    ) : LockTarget {
        /**
         * An effect is named by its lane plus its own ID, and the lane ID is checked first.
         */
        init {
            requireIdentifier("Locked lane ID", laneId)
            requireIdentifier("Locked effect ID", effectId)
        }
    }

    @Serializable
    @SerialName("macro_mapping")
    data class MacroMapping(val mappingId: String) : LockTarget {
        init {
            requireIdentifier("Locked macro mapping ID", mappingId)
        }
    }

    @Serializable
    @SerialName("modulation_route")
    data class ModulationRoute(val routeId: String) : LockTarget {
        init {
            requireIdentifier("Locked modulation route ID", routeId)
        }
    }

    /**
     * Like Patch, a singleton with no ID.
     */
    @Serializable
    @SerialName("palette")
    data object Palette : LockTarget
}
