package works.merc.keryx.app.domain

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.UpdateException
import works.merc.keryx.app.core.UpdateStage
import works.merc.keryx.app.data.remote.ReleaseInfo
import works.merc.keryx.app.platform.InstallKind
import works.merc.keryx.app.platform.InstallLocation

private const val TAG = "UpdateChecker"

/** The host of the GitHub-style releases API that [UpdateChecker] asks. */
private const val RELEASES_API = "https://api.github.com"

/**
 * Checks the latest release of [updateRepo] (`owner/name`) against the running [version], and picks
 * the release file that fits this install's [location].
 */
class UpdateChecker(
    private val http: HttpClient,
    private val version: String,
    private val updateRepo: String,
    private val location: InstallLocation,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    /** [UpdateStatus.Available] when the latest release is newer than this version. */
    suspend fun check(): UpdateStatus {
        val release = try {
            val response = http.get("$RELEASES_API/repos/$updateRepo/releases/latest") {
                header(HttpHeaders.Accept, "application/vnd.github+json")
            }
            // A repository without releases answers 404.
            if (response.status == HttpStatusCode.NotFound) return UpdateStatus.UpToDate
            if (!response.status.isSuccess()) return failed("HTTP ${response.status.value}")
            json.decodeFromString<ReleaseInfo>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failed(e.message ?: e.toString())
        }
        val latest = versionOf(release)?.takeIf(::isSafeVersionForPathUse)
            ?: return failed("Release tag ${release.tagName} is not a version")
        if (!isNewerVersion(latest, version)) return UpdateStatus.UpToDate
        return UpdateStatus.Available(latest, release.htmlUrl, release.body, assetFor(release))
    }

    private fun assetFor(release: ReleaseInfo): UpdateAsset? {
        val kind = when (location.kind) {
            InstallKind.ANDROID_SIDELOADED, InstallKind.ANDROID_STORE -> UpdateAssetKind.ANDROID_APK
            else -> return null
        }
        return release.assets.firstOrNull { it.name.endsWith(".${kind.fileExtension}", ignoreCase = true) }
            ?.let { UpdateAsset(kind, it.name, it.downloadUrl, it.size) }
    }

    private fun failed(message: String): UpdateStatus.Failed {
        Log.warn(TAG, "Update check failed: $message")
        return UpdateStatus.Failed(UpdateException(UpdateStage.CHECK, message))
    }
}

/**
 * Whether [candidate] is a later version than [current]: the dot-separated numbers before any `-`
 * or `+` compare in order (a missing number counts as 0); on a tie, a pre-release (`1.2.0-beta`)
 * comes before its release.
 */
internal fun isNewerVersion(candidate: String, current: String): Boolean {
    fun numbers(version: String) =
        version.substringBefore('+').substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
    val candidateNumbers = numbers(candidate)
    val currentNumbers = numbers(current)
    for (i in 0 until maxOf(candidateNumbers.size, currentNumbers.size)) {
        val difference = candidateNumbers.getOrElse(i) { 0 } - currentNumbers.getOrElse(i) { 0 }
        if (difference != 0) return difference > 0
    }
    fun isPreRelease(version: String) = '-' in version.substringBefore('+')
    return isPreRelease(current) && !isPreRelease(candidate)
}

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
