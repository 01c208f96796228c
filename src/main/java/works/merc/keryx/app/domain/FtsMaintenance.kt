package works.merc.keryx.app.domain

import org.koin.core.Koin
import works.merc.keryx.app.data.local.FtsManager

/** Brings the full-text index up to date with the articles it lacks or that changed. */
fun maybeRebuildFtsIndex(koin: Koin) {
    koin.get<FtsManager>().indexMissing()
}
