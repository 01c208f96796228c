/*
 * Distinguishes the home screen's two text inputs from each other.
 */
package works.merc.keryx.app.ui.home

/** A text input on the home screen. */
enum class HomeTextInput {
    SearchField,
    RowNameEditor,
}
