/*
 * Listing entry with a project's ID, display name and update time in epoch milliseconds.
 */
package com.evsatra.exoavt.core.project

data class ProjectSummary(
    val projectId: String,
    val displayName: String,
    val updatedAtEpochMs: Long
)
