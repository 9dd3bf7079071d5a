/*
 * Describes which audio feeds drive reactive analysis, preview playback and export, plus mix
 * settings, and checks that choice against the audio that actually exists. availabilityIssues
 * works out whether any of the three roles draws on embedded or imported audio, then returns one
 * readable message per missing source. forVideo builds a starting plan from whether the video
 * carries its own track.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioSourcePlan(
    val reactiveSource: ReactiveAudioSource,
    val previewSource: PreviewAudioSource,
    val exportSource: ExportAudioSource,
    val mix: AudioMixSettings = AudioMixSettings(),
) {
    fun availabilityIssues(
        embeddedAudioAvailable: Boolean?,
        importedAudioAvailable: Boolean,
    ): List<String> = buildList {
        // Mixed values count as using both sources, so reactive MIXED_OUTPUT with no imported
        // audio still yields the imported-audio message.
        val usesEmbedded = reactiveSource in setOf(
            ReactiveAudioSource.EMBEDDED_VIDEO,
            ReactiveAudioSource.MIXED_OUTPUT,
        ) || previewSource in setOf(
            PreviewAudioSource.EMBEDDED_VIDEO,
            PreviewAudioSource.MIX,
        ) || exportSource in setOf(
            ExportAudioSource.EMBEDDED_VIDEO,
            ExportAudioSource.MIX,
        )
        val usesImported = reactiveSource in setOf(
            ReactiveAudioSource.IMPORTED_AUDIO,
            ReactiveAudioSource.MIXED_OUTPUT,
        ) || previewSource in setOf(
            PreviewAudioSource.IMPORTED_AUDIO,
            PreviewAudioSource.MIX,
        ) || exportSource in setOf(
            ExportAudioSource.IMPORTED_AUDIO,
            ExportAudioSource.MIX,
        )
        // Only an explicit false reports a problem; null (availability not known) adds nothing.
        if (embeddedAudioAvailable == false && usesEmbedded) {
            add("The selected audio plan requires embedded video audio, but none is available")
        }
        if (!importedAudioAvailable && usesImported) {
            add("The selected audio plan requires imported audio, but none is available")
        }
    }

    companion object {
        fun forVideo(hasEmbeddedAudio: Boolean): AudioSourcePlan =
            if (hasEmbeddedAudio) {
                AudioSourcePlan(
                    reactiveSource = ReactiveAudioSource.EMBEDDED_VIDEO,
                    previewSource = PreviewAudioSource.EMBEDDED_VIDEO,
                    exportSource = ExportAudioSource.EMBEDDED_VIDEO,
                )
            } else {
                // NONE and MUTED appear in neither set, so availabilityIssues on this plan always
                // returns an empty list.
                AudioSourcePlan(
                    reactiveSource = ReactiveAudioSource.NONE,
                    previewSource = PreviewAudioSource.MUTED,
                    exportSource = ExportAudioSource.MUTED,
                )
            }
    }
}
