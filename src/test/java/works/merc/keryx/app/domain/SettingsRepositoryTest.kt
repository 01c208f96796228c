/*
 * Checks that SettingsRepository persists through LocalSettingsStore to local_settings.json in the
 * app's files directory, and how the store maps a legacy metered-sync flag. The first test wraps
 * the repository in coroutineScope, so its background writes finish before fresh stores read the
 * file back.
 */
package works.merc.keryx.app.domain

import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.LocalSettingsStore

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val dir = RuntimeEnvironment.getApplication().filesDir.path

    @Test
    fun settingsWrittenThroughTheRepositoryAreReadBackByANewStore() = runBlocking {
        lateinit var repository: SettingsRepository
        // The scope ends once the write that mutateLocalSettings started in the background is done too.
        coroutineScope {
            repository = SettingsRepository(LocalSettingsStore(dir), this, LocalWriteFailureReporter(NotificationCenter(), SystemClock))
            // Before any write, setup is not complete; setting cloudStorageType below is what
            // makes isSetupComplete true afterwards.
            assertFalse(repository.isSetupComplete())

            repository.mutateLocalSettings { it.copy(cloudStorageType = "nextcloud", faviconMissedAt = mapOf("f" to 5L)) }
            repository.flush()
        }

        assertTrue(repository.isSetupComplete())
        // The repository's settings equal what a separate store loads from disk, the
        // faviconMissedAt map included.
        assertEquals(repository.getLocalSettings(), LocalSettingsStore(dir).load())
        assertEquals("nextcloud", LocalSettingsStore(dir).load().cloudStorageType)
    }

    @Test
    fun aFileWithoutAMeteredModeTakesItFromTheLegacyFlag() {
        // With only the legacy flag set to true, the effective mode is ALWAYS.
        File(dir, "local_settings.json").writeText("""{"syncOnMeteredNetwork": true}""")
        assertEquals(MeteredSyncMode.ALWAYS, LocalSettingsStore(dir).load().effectiveMeteredSyncMode)
        // When both keys are present, meteredSyncMode wins over the legacy flag: never gives
        // NEVER.
        File(dir, "local_settings.json").writeText("""{"syncOnMeteredNetwork": true, "meteredSyncMode": "never"}""")
        assertEquals(MeteredSyncMode.NEVER, LocalSettingsStore(dir).load().effectiveMeteredSyncMode)
    }
}
