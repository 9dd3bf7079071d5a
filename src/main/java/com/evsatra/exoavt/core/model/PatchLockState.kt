package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

/**
 * Patch-level lock state.
 *
 * An empty set locks nothing. A lock on the patch covers every target, a lane
 * lock covers its effects and parameters, and an effect lock covers its parameters.
 */
@Serializable
data class PatchLockState(val targets: Set<LockTarget> = emptySet()) {
    /**
     * Checks the patch lock, then an exact match, then ancestors: a parameter is covered by its
     * effect or lane, an effect by its lane.
     */
    fun isLocked(target: LockTarget): Boolean = targets.contains(LockTarget.Patch) ||
        targets.contains(target) || when (target) {
            is LockTarget.Effect -> targets.contains(LockTarget.Lane(target.laneId))
            is LockTarget.Parameter -> targets.contains(
                LockTarget.Effect(target.target.laneId, target.target.effectId),
            ) || targets.contains(LockTarget.Lane(target.target.laneId))

            // These have no parent below the patch, so only an exact or patch lock applies.
            LockTarget.Patch,
            is LockTarget.Lane,
            is LockTarget.ModulationRoute,
            is LockTarget.MacroMapping,
            is LockTarget.KeyframeTrack,
            LockTarget.Palette,
            is LockTarget.Overlay,
            -> false
        }
}
