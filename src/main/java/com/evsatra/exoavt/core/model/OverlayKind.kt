/*
 * Decides whether an OverlayDefinition carries a sourceId (IMAGE) or text (TEXT).
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class OverlayKind {
    IMAGE,
    TEXT,
}
