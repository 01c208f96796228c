/*
 * Lets a consumer iterating the step channel finish its loop once every fetch job has sent all its
 * steps.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.channels.SendChannel

/**
 * Joins every fetch in [fetches] and only then closes [steps], so no step is sent
 * after the channel is closed.
 */
internal suspend fun joinAndClose(
    fetches: List<Job>,
    steps: SendChannel<FeedRepository.RefreshStep>,
) {
    fetches.joinAll()
    // Closing lets a loop over the receiving side end after the buffered steps drain.
    steps.close()
}
