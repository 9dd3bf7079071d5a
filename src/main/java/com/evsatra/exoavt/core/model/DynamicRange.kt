/*
 * Serializable enum naming dynamic range as SDR, HDR or UNKNOWN.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class DynamicRange { SDR, HDR, UNKNOWN }
