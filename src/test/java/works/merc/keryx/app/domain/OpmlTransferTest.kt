/*
 * Checks that OPML exported from one FeedsFixture imports into an empty one with the same folders,
 * titles and URLs. It also checks that a repeat import adds nothing. The update hook runs once for
 * the whole import.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.presentation.settings.OpmlTransfer

@RunWith(RobolectricTestRunner::class)
class OpmlTransferTest {
    /**
     * Builds an OpmlTransfer over this fixture's repositories and database.
     */
    private fun FeedsFixture.transfer() = OpmlTransfer(feeds, folders, OpmlImporter(db, feeds, folders), SystemClock)

    /**
     * Pairs each feed's folder name, or null at top level, with its title and URL, in the
     * repository's feed order.
     */
    private suspend fun FeedsFixture.layout(): List<Pair<String?, String>> {
        val names = folders.folders.first().associate { it.id to it.name }
        return feeds.feeds.first().map { names[it.folder_id] to "${it.title} ${it.url}" }
    }

    @Test
    fun opmlExportedFromOneDatabaseImportsIntoAnEmptyOne() = runBlocking {
        FeedsFixture().use { source ->
            FeedsFixture().use { target ->
                val news = source.folders.createFolder("News & Views")
                source.feeds.subscribe("https://example.org/a.xml", "A <one>", news)
                source.feeds.subscribe("https://example.org/b.xml", "B", news)
                source.feeds.subscribe("https://example.org/c.xml", "C", null)
                val opml = source.transfer().exportOpml()

                assertEquals(Result.Ok(OpmlImportResult(imported = 3, failed = 0)), target.transfer().importOpml(opml))
                assertEquals(source.layout(), target.layout())
                // One hook run for an import of three feeds.
                assertEquals(1, target.hookRuns)
                // Existing feeds are skipped rather than counted as failures, so the second import
                // reports zero for both.
                assertEquals(Result.Ok(OpmlImportResult(imported = 0, failed = 0)), target.transfer().importOpml(opml))
            }
        }
    }
}
