/*
 * Checks that a command sent through MenuController reaches a collector of its commands flow
 * exactly once. The unconfined dispatcher starts collecting before send, so the list can be
 * checked right away.
 */
package works.merc.keryx.app.ui.menu

import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class MenuControllerTest {
    @Test
    fun aSentCommandReachesEachCollectorOnce() = runTest(UnconfinedTestDispatcher()) {
        val controller = MenuController()
        val received = mutableListOf<MenuCommand>()
        val job = launch { controller.commands.collect { received += it } }

        controller.send(MenuCommand.About)

        assertEquals(listOf(MenuCommand.About), received)
        job.cancel()
    }
}
