/*
 * Suspending contract that turns a URI string and an expected kind into a source reference.
 */
package com.evsatra.exoavt.core.media

import com.evsatra.exoavt.core.model.MediaKind
import com.evsatra.exoavt.core.model.MediaSourceReference

interface MediaImporter {
    suspend fun import(uri: String, expectedKind: MediaKind): MediaSourceReference
}
