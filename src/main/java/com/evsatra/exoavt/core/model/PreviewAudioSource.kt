/*
 * Serializable enum of four preview audio choices, encoded by constant name.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class PreviewAudioSource { EMBEDDED_VIDEO, IMPORTED_AUDIO, MIX, MUTED }
