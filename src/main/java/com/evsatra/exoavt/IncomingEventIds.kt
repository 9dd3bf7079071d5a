/*
 * Reuses a positive restored event id and raises the counter to match; otherwise takes the
 * counter's next value.
 */
package com.evsatra.exoavt

import java.util.concurrent.atomic.AtomicLong

fun resolveIncomingEventId(restoredEventId: Long?, allocator: AtomicLong): Long = restoredEventId
    ?.takeIf { it > 0 }
    ?.also { eventId -> allocator.updateAndGet { current -> maxOf(current, eventId) } }
    ?: allocator.incrementAndGet()
