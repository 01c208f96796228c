package works.merc.keryx.app.domain

import works.merc.keryx.app.data.remote.ReleaseInfo

private const val TAG = "UpdateChecker"

/**
 * Derives the bare version of a release: the tag with a single leading `v`, then a single leading
 * `V`, stripped. Returns `null` only when the tag is absent.
 *
 * A bare tag like `1.2.3` keeps its leading digit.
 */
internal fun versionOf(release: ReleaseInfo): String? {
    val tag = release.tagName ?: return null
    // Only one of each is removed, in this order: "vV1.2" gives "1.2", but "Vv1.2" gives "v1.2".
    return tag.removePrefix("v").removePrefix("V")
}

/**
 * Whether a release version is safe to use as a filesystem path segment: only ASCII letters,
 * digits and the punctuation of full semantic versions (`1.2.3-beta.1+exp`). Rejects `/`, `\` and
 * every other path metacharacter. Empty is rejected as well.
 */
internal fun isSafeVersionForPathUse(version: String): Boolean = version.matches(SAFE_VERSION_PATTERN)

private val SAFE_VERSION_PATTERN = Regex("^[A-Za-z0-9.+-]+$")

/**
 * Pure update-check cadence policy. Decides — given the clock, the last check time, and the
 * configured interval — whether a new check should run.
 *
 * - [intervalHours] of 0 or less means automatic checks are disabled.
 * - [lastCheckMillis] of `null` means no prior check: check now.
 */
fun shouldCheckForUpdate(
    nowMillis: Long,
    lastCheckMillis: Long?,
    intervalHours: Int,
): Boolean {
    if (intervalHours <= 0) return false
    val last = lastCheckMillis ?: return true
    // The 60L factors make the product Long, so large intervals cannot overflow Int: 24 hours
    // gives 86,400,000 ms. A clock set back before last gives a negative gap, so no check runs.
    return nowMillis - last >= intervalHours * 60L * 60L * 1000L
}
