/*
 * Lists the workspaces the import feature can show; ImportUiState starts in IMPORT.
 */
package com.evsatra.exoavt.feature.importmedia

internal enum class ImplementedWorkspace {
    IMPORT,
    PREVIEW,
}
