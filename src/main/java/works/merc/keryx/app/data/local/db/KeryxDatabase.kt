/*
 * Declares the database entry point as a Transacter that exposes one query object per table group,
 * such as settings, feeds, folders, tags, articles and sync state. The companion gives the schema
 * and a factory. Callers write KeryxDatabase(driver) to get an instance, and they use Schema to
 * create or migrate the database behind that driver.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import works.merc.keryx.app.data.local.db.shared.schema
import works.merc.keryx.app.data.local.db.shared.newInstance

public interface KeryxDatabase : Transacter {
  public val articlesQueries: ArticlesQueries

  public val feed_fetch_stateQueries: Feed_fetch_stateQueries

  public val feed_tagsQueries: Feed_tagsQueries

  public val feedsQueries: FeedsQueries

  public val foldersQueries: FoldersQueries

  public val global_settingsQueries: Global_settingsQueries

  public val sync_bookkeepingQueries: Sync_bookkeepingQueries

  public val sync_stateQueries: Sync_stateQueries

  public val tagsQueries: TagsQueries

  public companion object {
    /**
     * This is a getter, so each read fetches the schema through the interface's class.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = KeryxDatabase::class.schema

    /**
     * The operator invoke lets KeryxDatabase(driver) read like a constructor call on an interface.
     */
    public operator fun invoke(driver: SqlDriver): KeryxDatabase =
        KeryxDatabase::class.newInstance(driver)
  }
}
