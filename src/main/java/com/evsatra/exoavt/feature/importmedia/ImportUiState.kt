package com.evsatra.exoavt.feature.importmedia

import com.evsatra.exoavt.core.model.ExoProject

/**
 * Defaults start in loading with no project, so isBusy is true until loading finishes.
 */
internal data class ImportUiState(
    val project: ExoProject? = null,
    val workspace: ImplementedWorkspace = ImplementedWorkspace.IMPORT,
    val busy: Boolean = true,
    val status: String? = null,
    val errorMessage: String? = null,
    val permissionNotice: String? = null
) {
    /** Busy while the project is loading or an operation is pending. */
    val isBusy: Boolean get() = busy || status != null
}
