/*
 * Serializable binding of a macro to a parameter target, with a finite, ordered range checked at
 * construction.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable
import kotlin.math.absoluteValue

@Serializable
data class MacroMapping(
    val mappingId: String,
    val macro: PerformMacro,
    val target: ParameterTarget,
    val minimum: Float,
    val maximum: Float,
) {
    init {
        requireIdentifier("Macro mapping ID", mappingId)
        // Infinity exceeds MAX_VALUE and NaN fails every comparison, so both are rejected here.
        require(minimum.absoluteValue <= Float.MAX_VALUE && maximum.absoluteValue <= Float.MAX_VALUE) {
            "Macro range must be finite"
        }
        require(minimum <= maximum) { "Macro minimum must not exceed maximum" }
    }
}
