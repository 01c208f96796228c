/*
 * Resolves IdRemaps from the given scope and publishes the remaps held in the database.
 */
package works.merc.keryx.app.di

import org.koin.core.scope.Scope
import org.koin.core.scope.get
import works.merc.keryx.app.domain.IdRemaps

/** Publishes the id remaps stored in the database. */
suspend fun publishRemaps25(scope: Scope) {
    // Any exception thrown here propagates to the caller.
    scope.get<IdRemaps>().publishFromDb()
}
