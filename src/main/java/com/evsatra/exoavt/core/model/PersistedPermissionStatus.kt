/*
 * Serializable enum of five permission-persistence outcomes; UriAccess holds one as its status.
 */
package com.evsatra.exoavt.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class PersistedPermissionStatus { PERSISTED, NOT_SUPPORTED, DENIED, FAILED, NOT_REQUESTED }
