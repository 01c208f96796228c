/*
 * Tracks running local write batches in one shared counter that begin and end adjust, so awaitIdle
 * can suspend until it falls to zero.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Counts local write batches that are currently in flight, so callers can wait for
 * them to settle via [awaitIdle].
 */
class PendingLocalWrites {
    private val count = MutableStateFlow(0)

    /** A local write batch begins. */
    fun begin() {
        // Retries until the increment lands on an unchanged value, so concurrent callers never
        // lose a count.
        while (true) {
            val c = count.value
            if (count.compareAndSet(c, c + 1)) return
        }
    }

    /** A local write batch finished. */
    fun end() {
        while (true) {
            val c = count.value
            if (count.compareAndSet(c, c - 1)) return
        }
    }

    /** Runs [block] as one local write batch. */
    inline fun <T> writing(block: () -> T): T {
        begin()
        try {
            return block()
        } finally {
            end()
        }
    }

    /** Suspends until every in-flight local write batch has finished. */
    suspend fun awaitIdle() {
        count.first { it <= 0 }
    }
}
