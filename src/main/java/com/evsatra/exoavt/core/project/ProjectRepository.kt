/*
 * Suspending project storage: save, load by ID, load the most recent project, and list summaries.
 */
package com.evsatra.exoavt.core.project

import com.evsatra.exoavt.core.model.ExoProject

interface ProjectRepository {
    suspend fun save(project: ExoProject)
    suspend fun loadLatest(): ExoProject?
    suspend fun load(projectId: String): ExoProject?
    suspend fun list(): List<ProjectSummary>
}
