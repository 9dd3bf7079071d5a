/*
 * Defines a serializable visual patch whose init block checks the whole object graph when it is
 * built. It checks the schema version and identifiers, and requires unique IDs within each
 * collection and exactly one lane per lane kind. Macro mappings, modulation routes, keyframe
 * tracks and lock targets must all point at objects inside this patch. Each failed require throws
 * IllegalArgumentException, so a patch that breaks these rules cannot be constructed. The
 * companion factory builds a minimal patch from the lane kinds.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VisualPatch(
    val schemaVersion: Int = SchemaVersions.VISUAL_PATCH,
    val patchId: String,
    val displayName: String,
    val parentVariantIds: List<String> = emptyList(),
    val randomSeed: Long,
    val lanes: List<VisualLane>,
    val macroMappings: List<MacroMapping> = emptyList(),
    val modulationRoutes: List<ModulationRoute> = emptyList(),
    val keyframeTracks: List<KeyframeTrack> = emptyList(),
    val locks: PatchLockState = PatchLockState(),
    val palette: PatchPalette = PatchPalette(),
    val overlays: List<OverlayDefinition> = emptyList(),
) {
    init {
        requireSupportedSchema("Visual patch", schemaVersion, SchemaVersions.VISUAL_PATCH)
        requireIdentifier("Patch ID", patchId)
        requireIdentifier("Patch display name", displayName)
        // Duplicates are detected by comparing sizes: ["a", "a"] has one distinct entry but size
        // 2, so the check fails.
        require(parentVariantIds.all(String::isNotBlank) && parentVariantIds.distinct().size == parentVariantIds.size) {
            "Parent variant IDs must be non-blank and unique"
        }
        require(lanes.map(VisualLane::laneId).distinct().size == lanes.size) {
            "Visual lane IDs must be unique"
        }
        // The size check is needed alongside set equality, because the set alone would accept a
        // repeated kind. For example, two SIGNAL lanes plus the other kinds gives a full set but
        // one lane too many.
        require(
            lanes.size == VisualLaneKind.entries.size && lanes.map(VisualLane::kind).toSet() == VisualLaneKind.entries.toSet(),
        ) {
            "A patch must contain exactly one SIGNAL, LIGHT, SPACE, and MEMORY lane"
        }
        require(macroMappings.map(MacroMapping::mappingId).distinct().size == macroMappings.size) {
            "Macro mapping IDs must be unique"
        }
        require(modulationRoutes.map(ModulationRoute::routeId).distinct().size == modulationRoutes.size) {
            "Modulation route IDs must be unique"
        }
        require(keyframeTracks.map(KeyframeTrack::trackId).distinct().size == keyframeTracks.size) {
            "Keyframe track IDs must be unique"
        }
        require(overlays.map(OverlayDefinition::overlayId).distinct().size == overlays.size) {
            "Overlay IDs must be unique"
        }

        // Every reachable parameter is collected as a (lane, effect, parameter key) triple in a
        // set. The same parameter key under another effect or lane is therefore a different
        // target.
        val parameterTargets = lanes.flatMap { lane ->
            lane.effects.flatMap { effect ->
                effect.parameters.map { parameter -> ParameterTarget(lane.laneId, effect.effectId, parameter.key) }
            }
        }.toSet()
        require(macroMappings.all { it.target in parameterTargets }) { "Every macro mapping must target an existing parameter" }
        require(modulationRoutes.all { it.target in parameterTargets }) { "Every modulation route must target an existing parameter" }
        require(keyframeTracks.all { it.target in parameterTargets }) { "Every keyframe track must target an existing parameter" }

        val laneIds = lanes.map(VisualLane::laneId).toSet()
        val effectTargets = lanes.flatMap { lane ->
            lane.effects.map { effect -> LockTarget.Effect(lane.laneId, effect.effectId) }
        }.toSet()
        // Patch and Palette locks name no object, so they always pass. The other ID-based lock
        // kinds are checked by a linear search of their collection.
        val lockIsValid = locks.targets.all { target ->
            when (target) {
                LockTarget.Patch, LockTarget.Palette -> true
                is LockTarget.Lane -> target.laneId in laneIds
                is LockTarget.Effect -> target in effectTargets
                is LockTarget.Parameter -> target.target in parameterTargets
                is LockTarget.ModulationRoute -> modulationRoutes.any { it.routeId == target.routeId }
                is LockTarget.MacroMapping -> macroMappings.any { it.mappingId == target.mappingId }
                is LockTarget.KeyframeTrack -> keyframeTracks.any { it.trackId == target.trackId }
                is LockTarget.Overlay -> overlays.any { it.overlayId == target.overlayId }
            }
        }
        require(lockIsValid) { "Every lock must reference an object in the patch" }
    }

    /**
     * Lane IDs are the lowercased kind names, so SIGNAL becomes "signal". The other collections
     * keep their empty defaults.
     */
    companion object {
        /** Builds a patch with one default lane per lane kind, each named after its kind. */
        fun empty(patchId: String, displayName: String, randomSeed: Long): VisualPatch =
            VisualPatch(
                patchId = patchId,
                displayName = displayName,
                randomSeed = randomSeed,
                lanes = VisualLaneKind.entries.map { kind ->
                    VisualLane(
                        laneId = kind.name.lowercase(),
                        kind = kind,
                    )
                },
            )
    }
}
