/*
 * Checks isNewerVersion: 1.10.0 beats 1.9.2 by number, 1.0.1 beats 1.0, a release beats its
 * pre-release, and build metadata does not make a version newer.
 */
package works.merc.keryx.app.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateVersionTest {
    @Test
    fun versionsCompareByNumberAndAReleaseFollowsItsPreRelease() {
        assertTrue(isNewerVersion("1.10.0", "1.9.2"))
        assertTrue(isNewerVersion("1.0.1", "1.0"))
        assertTrue(isNewerVersion("1.0.0", "1.0.0-beta.2"))
        assertFalse(isNewerVersion("1.0.0-beta.2", "1.0.0"))
        assertFalse(isNewerVersion("1.0.0+build.7", "1.0.0"))
    }
}
