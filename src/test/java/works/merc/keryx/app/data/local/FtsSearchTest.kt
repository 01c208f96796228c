/*
 * Checks full-text search over articles through FtsSearch on an in-memory database. It covers an
 * article queued for indexing before the index manager existed and an article inserted afterwards.
 * Word matches in the title are wrapped in marker characters, and filters narrow results by feed
 * or by starred state.
 */
package works.merc.keryx.app.data.local

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.KeryxDatabase

@RunWith(RobolectricTestRunner::class)
class FtsSearchTest {
    @Test
    fun findsArticlesByWordsInTitleOrBodyAndMarksTitleMatches() {
        // A null name gives an in-memory database.
        val driver = AndroidSqliteDriver(KeryxDatabase.Schema, RuntimeEnvironment.getApplication(), null)
        // An article written before the index existed, with a raw body that the merge queued.
        driver.execute(null, "INSERT INTO feeds (id, url, title, updated_at, created_at) VALUES ('f', 'u', 'F', 1, 1)", 0)
        driver.execute(null, "INSERT INTO articles (id, feed_id, guid, url, title, content, cached_at, updated_at, created_at) " +
            "VALUES ('old', 'f', 'g1', 'u1', 'Zebras at dawn', '<p>On the <b>savanna</b></p>', 1, 1, 1)", 0)
        // Queues the existing article's rowid before FtsManager is built, so the index must pick
        // up pending rows.
        driver.execute(null, "INSERT INTO ks_search_pending (rowid) SELECT rowid FROM articles", 0)
        val search = FtsSearch(FtsManager(driver))
        // Inserted after the manager exists, with search_text given directly instead of content.
        driver.execute(null, "INSERT INTO articles (id, feed_id, guid, url, title, search_text, cached_at, updated_at, created_at) " +
            "VALUES ('new', 'f', 'g2', 'u2', 'Weather', 'Rain over the savanna', 1, 2, 2)", 0)

        val zebra = search.search("zebra", ArticleFilter.All)
        assertEquals(listOf("old"), zebra.map { it.row.id })
        assertEquals("\u0002Zebras\u0003 at dawn", zebra.single().titleMarked)
        // savanna is found inside the old article's HTML body and in the new article's
        // search_text.
        assertEquals(setOf("old", "new"), search.search("savanna", ArticleFilter.Feed("f")).map { it.row.id }.toSet())
        assertTrue(search.search("giraffe", ArticleFilter.All).isEmpty())
        // Neither article is starred, so the Starred filter leaves nothing.
        assertTrue(search.search("savanna", ArticleFilter.Starred).isEmpty())
        driver.close()
    }
}
