/*
 * Builds valid and invalid patches, audio plans and lock sets, and checks that both construction
 * and JSON decoding refuse the invalid ones. lanes takes an empty patch's lanes and gives the
 * signal lane one effect, fx1, with a gain parameter, so gain points at a parameter that exists.
 * patch() builds a VisualPatch from those lanes with optional mappings and locks.
 */
package com.evsatra.exoavt.core.model

import com.evsatra.exoavt.TestDocuments
import com.evsatra.exoavt.core.project.FileProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: the rules every project and patch keeps, on construction and on decoding. */
class ProjectModelTest {
    private val gain = ParameterTarget("signal", "fx1", "gain")
    private val lanes = VisualPatch.empty("patch", "Patch", 1).lanes.map { lane ->
        if (lane.laneId != "signal") lane
        else lane.copy(effects = listOf(EffectInstance("fx1", "glow", 1, parameters = listOf(EffectParameterValue("gain", 0.5f)))))
    }

    private fun patch(
        lanes: List<VisualLane> = this.lanes,
        mappings: List<MacroMapping> = emptyList(),
        locks: Set<LockTarget> = emptySet(),
    ) = VisualPatch(patchId = "patch", displayName = "Patch", randomSeed = 1, lanes = lanes, macroMappings = mappings, locks = PatchLockState(locks))

    @Test fun visualPatchChecksLaneKindsTargetsAndLocks() {
        // A mapping and a lock that both point at the existing gain parameter are accepted.
        patch(mappings = listOf(MacroMapping("m1", PerformMacro.HEAT, gain, 0f, 1f)), locks = setOf(LockTarget.Parameter(gain)))
        // Dropping the first lane is refused.
        assertThrows(IllegalArgumentException::class.java) { patch(lanes = lanes.drop(1)) }
        // Replacing the last lane with a renamed copy of the first is refused as well.
        assertThrows(IllegalArgumentException::class.java) {
            patch(lanes = lanes.dropLast(1) + lanes.first().copy(laneId = "second-signal"))
        }
        // A mapping to a parameter key the effect does not have is refused.
        assertThrows(IllegalArgumentException::class.java) {
            patch(mappings = listOf(MacroMapping("m1", PerformMacro.HEAT, gain.copy(parameterKey = "hue"), 0f, 1f)))
        }
        // fx1 lives in the signal lane, so an effect lock that places it in light is refused.
        assertThrows(IllegalArgumentException::class.java) { patch(locks = setOf(LockTarget.Effect("light", "fx1"))) }

        // Decoding runs the same checks.
        val json = FileProjectRepository.projectJson
        // The encoded patch carries a lane lock on signal, so renaming that lane id breaks what
        // the lanes and the lock refer to.
        val encoded = json.encodeToString(VisualPatch.serializer(), patch(locks = setOf(LockTarget.Lane("signal"))))
        assertThrows(IllegalArgumentException::class.java) {
            // The replacement text relies on projectJson's pretty-printed layout: a space after
            // the colon and a line break after the value. In any other layout nothing is replaced,
            // and the decode would not throw.
            json.decodeFromString(VisualPatch.serializer(), encoded.replace("\"laneId\": \"signal\"\n", "\"laneId\": \"nowhere\"\n"))
        }
    }

    @Test fun audioPlansReportTheSourcesTheyLack() {
        val imported = AudioSourcePlan(ReactiveAudioSource.IMPORTED_AUDIO, PreviewAudioSource.IMPORTED_AUDIO, ExportAudioSource.IMPORTED_AUDIO)
        val embedded = AudioSourcePlan.forVideo(hasEmbeddedAudio = true)
        val mixed = AudioSourcePlan(ReactiveAudioSource.MIXED_OUTPUT, PreviewAudioSource.MIX, ExportAudioSource.MIX)

        // For the embedded plan, an unknown (null) embedded-audio state counts as no issue. A
        // known absence counts as one issue.
        assertEquals(emptyList<String>(), embedded.availabilityIssues(embeddedAudioAvailable = null, importedAudioAvailable = false))
        assertEquals(1, embedded.availabilityIssues(embeddedAudioAvailable = false, importedAudioAvailable = true).size)
        assertEquals(1, imported.availabilityIssues(embeddedAudioAvailable = false, importedAudioAvailable = false).size)
        // The mix plan lacks both sources here, so it reports two issues.
        assertEquals(2, mixed.availabilityIssues(embeddedAudioAvailable = false, importedAudioAvailable = false).size)
        // The plan for a video without embedded audio reports no issues even with neither source
        // available.
        assertEquals(emptyList<String>(), AudioSourcePlan.forVideo(false).availabilityIssues(false, false))

        // The sample project has no imported audio, so copying it with the imported plan throws
        // during construction.
        val error = assertThrows(IllegalArgumentException::class.java) { TestDocuments.project().copy(audioPlan = imported) }
        assertEquals("The selected audio plan requires imported audio, but none is available", error.message)
    }

    @Test fun locksCoverWhatLiesBelowThem() {
        val effect = LockTarget.Effect("signal", "fx1")
        val parameter = LockTarget.Parameter(gain)
        val route = LockTarget.ModulationRoute("r1")

        // A whole-patch lock covers a modulation route.
        assertTrue(PatchLockState(setOf(LockTarget.Patch)).isLocked(route))
        // A lane lock covers the effects and parameters inside that lane, and nothing in other
        // lanes.
        with(PatchLockState(setOf(LockTarget.Lane("signal")))) {
            assertTrue(isLocked(effect))
            assertTrue(isLocked(parameter))
            assertFalse(isLocked(LockTarget.Effect("light", "fx1")))
        }
        // An effect lock covers its own parameters, but not its lane and not another effect's
        // parameters.
        with(PatchLockState(setOf(effect))) {
            assertTrue(isLocked(parameter))
            assertFalse(isLocked(LockTarget.Lane("signal")))
            assertFalse(isLocked(LockTarget.Parameter(gain.copy(effectId = "fx2"))))
        }
        // A palette lock does not reach routes, and a route lock covers itself.
        assertFalse(PatchLockState(setOf(LockTarget.Palette)).isLocked(route))
        assertTrue(PatchLockState(setOf(route)).isLocked(route))
    }
}
