/*
 * Serializable enum of six macro kinds, stored by constant name.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class PerformMacro { HEAT, DECAY, WARP, DAMAGE, REACT, DRIFT }
