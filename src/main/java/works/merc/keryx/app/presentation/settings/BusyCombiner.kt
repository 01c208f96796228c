/*
 * Suspending four-argument function object that reports busy when any input is true; for example,
 * (false, true, false, false) gives true.
 */
package works.merc.keryx.app.presentation.settings

/** Four-flow combiner that ORs together the four boolean inputs into a single busy flag. */
internal class BusyCombiner : suspend (Boolean, Boolean, Boolean, Boolean) -> Boolean {
  override suspend operator fun invoke(
    authorizing: Boolean,
    checking: Boolean,
    syncing: Boolean,
    destructive: Boolean,
  ): Boolean = authorizing || checking || syncing || destructive
}
