/*
 * Serializable tag marking media as either video or audio.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable enum class MediaKind { VIDEO, AUDIO }
