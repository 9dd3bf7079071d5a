/*
 * Holds a serializable modulation route from an audio feature source to a parameter target, with a
 * signed amount, attack/release times and an output range. The init block rejects invalid values
 * with IllegalArgumentException when constructed.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ModulationRoute(
    val routeId: String,
    val source: AudioFeatureSource,
    val target: ParameterTarget,
    val amount: Float,
    val attackMs: Long = 0L,
    val releaseMs: Long = 0L,
    val minimum: Float = 0f,
    val maximum: Float = 1f,
    val enabled: Boolean = true,
) {
    init {
        requireIdentifier("Modulation route ID", routeId)
        // A negative amount like -0.5 is allowed; NaN and infinities fail isFinite.
        require(amount.isFinite() && amount in -1f..1f) { "Modulation amount must be between -1 and 1" }
        require(attackMs >= 0L) { "Modulation attack must not be negative" }
        require(releaseMs >= 0L) { "Modulation release must not be negative" }
        require(minimum.isFinite() && maximum.isFinite()) { "Modulation range must be finite" }
        // Equal bounds such as 0.3 and 0.3 pass.
        require(minimum <= maximum) { "Modulation minimum must not exceed maximum" }
    }
}
