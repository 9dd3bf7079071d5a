/*
 * Exception that carries a message and an optional underlying cause, adding nothing else.
 */
package com.evsatra.exoavt.core.media

class MediaImportException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
