/*
 * Exposes KeryxDatabase's schema and a driver-backed factory as extensions on its KClass, both
 * delegating to KeryxDatabaseImpl.
 */
@file:JvmName("KeryxDatabaseImplKt")

package works.merc.keryx.app.data.local.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import works.merc.keryx.app.data.local.db.KeryxDatabase
import kotlin.reflect.KClass

/**
 * QueryResult.Value marks this schema's create and migrate steps as synchronous.
 */
internal val KClass<KeryxDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KeryxDatabaseImpl.Schema

/**
 * Each call wraps the given driver in a new KeryxDatabaseImpl, and no instance is cached here.
 */
internal fun KClass<KeryxDatabase>.newInstance(driver: SqlDriver): KeryxDatabase =
    KeryxDatabaseImpl(driver)
