/*
 * Looks up IdRemaps in a Koin scope and publishes its stored remaps.
 */
package works.merc.keryx.app.di

import org.koin.core.scope.Scope
import org.koin.core.scope.get
import works.merc.keryx.app.domain.IdRemaps

/** Publishes the id remaps stored in the database. */
suspend fun publishRemaps(scope: Scope) {
    // This suspends until publishing finishes, and any failure reaches the caller.
    scope.get<IdRemaps>().publishFromDb()
}
