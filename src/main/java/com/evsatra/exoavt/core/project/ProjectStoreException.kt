/*
 * Reports a project storage failure, optionally carrying the underlying exception as cause.
 */
package com.evsatra.exoavt.core.project

class ProjectStoreException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
