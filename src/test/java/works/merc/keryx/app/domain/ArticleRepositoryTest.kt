/*
 * Tests ArticleRepository, FolderRepository and TagRepository through a FeedsFixture that serves
 * RSS files and keeps an in-memory database. threeFeeds adds feeds a, b and c with two articles
 * each, puts a and b in folder F and tags a with T. The tests then mark articles read, unread or
 * starred under different filters and check that only the intended rows change. They also cover
 * creating, renaming and deleting folders and tags and attaching tags to feeds.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.core.ArticleFilter

@RunWith(RobolectricTestRunner::class)
class ArticleRepositoryTest {
    /**
     * Closed after every test, which shuts its server, HTTP client and database.
     */
    private val f = FeedsFixture()

    @After
    fun tearDown() = f.close()

    /** Feed a (in folder F, tagged T), b (in F), c (top level); two articles each. */
    private fun threeFeeds(): List<String> = runBlocking {
        listOf("a", "b", "c").map { name ->
            f.serve("/$name", f.rss(name, "${name}1", "${name}2"))
            // Casting to Ok means a failed fetch fails the test with a ClassCastException.
            f.feeds.addFeed(f.url("/$name"), folderId = null).let { (it as works.merc.keryx.app.core.Result.Ok).value.id }
        }.also { (a, b, _) ->
            val folder = f.folders.createFolder("F")
            f.feeds.moveFeed(a, folder)
            f.feeds.moveFeed(b, folder)
            f.tags.createTagAndAttach("T", null, a)
        }
    }

    private fun unread(): List<String> = runBlocking {
        // Unread titles across all feeds, sorted so the order does not depend on the query.
        f.articles.watchArticles(ArticleFilter.All).first().filter { it.is_read == 0L }.map { it.title }.sorted()
    }

    @Test
    fun readUnreadAndStarChangeOnlyTheirRow() = runBlocking {
        threeFeeds()
        val a1 = f.articles.watchArticles(ArticleFilter.All).first().single { it.title == "a1" }.id
        f.articles.markAsRead(a1)
        assertEquals(listOf("a2", "b1", "b2", "c1", "c2"), unread())
        f.articles.markAsUnread(a1)
        f.articles.markAsStarred(a1)
        assertEquals(listOf("a1"), f.articles.watchArticles(ArticleFilter.Starred).first().map { it.title })
        // After unread then star, a1's flags are 0 for read and 1 for starred.
        assertEquals(ArticleFlags(isRead = 0, isStarred = 1), f.articles.aliveArticleFlags(listOf(a1))[a1])
        f.articles.markAllAsRead(ArticleFilter.Starred)
        // Only a1 is starred, so marking all starred articles read marks just a1, and it leaves
        // the unread list.
        assertEquals(listOf("a2", "b1", "b2", "c1", "c2"), unread())
    }

    @Test
    fun markAllReadByFeedFolderAndTagStaysInItsScope() = runBlocking {
        val (a, b, c) = threeFeeds()
        val folder = f.db.foldersQueries.getByName("F").executeAsOne().id
        val tag = f.db.tagsQueries.getByName("T").executeAsOne().id
        // Only feed a carries T, so the tag filter yields a1 and a2.
        assertEquals(listOf("a1", "a2"), f.articles.watchArticles(ArticleFilter.Tag(tag)).first().map { it.title }.sorted())

        f.articles.markAllAsRead(ArticleFilter.Tag(tag))
        assertEquals(listOf("b1", "b2", "c1", "c2"), unread())
        f.articles.markAllAsRead(ArticleFilter.Feed(c))
        assertEquals(listOf("b1", "b2"), unread())
        f.articles.markAllAsRead(ArticleFilter.Folder(folder))
        assertEquals(emptyList<String>(), unread())
        // Once all articles are read, the counts map is empty rather than holding zeros.
        assertEquals(mapOf<String, Long>(), f.articles.unreadCountsByFeed.first())
        // Marking articles read removes no articles: a and b still have two each.
        listOf(a, b).forEach { assertEquals(2, f.articleIds(it).size) }
    }

    @Test
    fun foldersAndTagsAreCreatedRenamedAndDeleted() = runBlocking {
        val folder = f.folders.createFolder("News")
        // Creating a folder with an existing name returns the existing id.
        assertEquals(folder, f.folders.createFolder("News"))
        f.folders.updateFolder(folder, "World")
        assertEquals(listOf("World"), f.folders.folders.first().map { it.name })
        f.folders.deleteFolder(folder)
        assertEquals(emptyList<String>(), f.folders.folders.first().map { it.name })

        val feed = f.feeds.subscribe(f.url("/x"), "x", null)!!
        val tag = f.tags.createTag("Later", "#ff0000")
        f.tags.setFeedTag(feed, tag, attached = true)
        f.tags.renameTag(tag, "Soon")
        f.tags.setTagColor(tag, "#00ff00")
        assertEquals(listOf("Soon" to "#00ff00"), f.tags.tags.first().map { it.name to it.color })
        assertEquals(mapOf(feed to setOf(tag)), f.tags.feedTagIds.first())
        f.tags.setFeedTag(feed, tag, attached = false)
        // After detaching, the feed disappears from the map instead of mapping to an empty set.
        assertEquals(emptyMap<String, Set<String>>(), f.tags.feedTagIds.first())
        f.tags.deleteTag(tag)
        assertEquals(emptyList<String>(), f.tags.tags.first().map { it.name })
    }
}
