/*
 * Opens login pages in the system browser and closes by running the supplied return-to-app
 * callback.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.platform.BrowserOpener

/** Browser-backed login page launcher. */
public class BrowserLoginPageLauncher(
    private val returnToApp: () -> Unit,
) : LoginPageLauncher {
    override fun open(url: String) = BrowserOpener.open(url)

    override fun close() = returnToApp()
}
