/*
 * Home screen back-press outcomes: ignore, close search bar, or pop a pane.
 */
package works.merc.keryx.app.ui.home

/** ホーム画面の戻る操作の種別。 */
enum class HomeBackAction {
    None,
    CloseSearchBar,
    PopPane,
}
