/*
 * Holds the current schema version for each record kind, plus shared require-based checks that
 * throw IllegalArgumentException on bad input.
 */
package com.evsatra.exoavt.core.model

object SchemaVersions {
    const val MEDIA_SOURCE: Int = 1
    const val PROJECT: Int = 1
    const val VISUAL_PATCH: Int = 1
}

fun requireSupportedSchema(name: String, version: Int, current: Int) {
    // Accepts 1 through current inclusive: with current 1, versions 0 and 2 both fail.
    require(version in 1..current) {
        "$name schema version $version is unsupported; expected 1..$current"
    }
}

fun requireIdentifier(name: String, value: String) {
    require(value.isNotBlank()) { "$name must not be blank" }
}

fun requireUnitValue(name: String, value: Float) {
    require(value.isFinite() && value in 0f..1f) { "$name must be finite and between 0 and 1" }
}
