package works.merc.keryx.app.platform

/** Window-chrome geometry for the app's custom title bar, set by the window
 * host. */
object WindowChrome {
    /** Width (dp) the OS reserves on the right of the window for its caption
     * buttons. 0 until set. */
    var titleBarInsetDp: Float = 0f
}
