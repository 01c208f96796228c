/*
 * Opens the provider login page for a URL and closes it; nothing is returned.
 */
package works.merc.keryx.app.domain

/**
 * Opens and closes the provider's login page.
 */
interface LoginPageLauncher {
    fun open(url: String)

    fun close()
}
