/*
 * Serializable enum of four reactive audio inputs, including NONE, encoded by name.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReactiveAudioSource { EMBEDDED_VIDEO, IMPORTED_AUDIO, MIXED_OUTPUT, NONE }
