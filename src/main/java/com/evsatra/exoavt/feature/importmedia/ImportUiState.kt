package com.evsatra.exoavt.feature.importmedia

import com.evsatra.exoavt.core.model.ExoProject

/**
 * Defaults start in loading with no project, so isBusy is true until loading finishes.
 */
internal data class ImportUiState(
    val project: ExoProject? = null,
    val workspace: ImplementedWorkspace = ImplementedWorkspace.IMPORT,
    val isLoadingProject: Boolean = true,
    val activeOperation: String? = null,
    val errorMessage: String? = null,
    val noticeMessage: String? = null
) {
    /** Busy while the project is loading or an operation is pending. */
    val isBusy: Boolean get() = isLoadingProject || activeOperation != null
}
