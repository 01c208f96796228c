/*
 * Forwards back-gesture progress events to ReaderBackController and suspends for as long as that
 * controller handles the flow.
 */
package works.merc.keryx.app.ui.home

import kotlinx.coroutines.flow.Flow
import works.merc.keryx.app.platform.BackProgress

internal class HomeScreenReaderBack(
    private val readerBack: ReaderBackController,
) {
    suspend fun handle(flow: Flow<BackProgress>) {
        readerBack.handle(flow)
    }
}
