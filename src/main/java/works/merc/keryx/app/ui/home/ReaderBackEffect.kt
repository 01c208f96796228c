/*
 * Names what a back release asks for: nothing, an immediate pop, or an animated commit or cancel.
 */
package works.merc.keryx.app.ui.home

enum class ReaderBackEffect { None, PopNow, AnimateCommit, AnimateCancel }
