package com.evsatra.exoavt.core.model

/**
 * Current versions; requireSupportedSchema accepts 1 through these, so older data stays readable.
 */
object SchemaVersions {
    const val MEDIA_SOURCE: Int = 1
    const val PROJECT: Int = 1
    const val VISUAL_PATCH: Int = 1
}
