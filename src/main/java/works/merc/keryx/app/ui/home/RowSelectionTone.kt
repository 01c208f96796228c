/*
 * Three levels of emphasis for painting a row's selection colors.
 */
package works.merc.keryx.app.ui.home

/**
 * The emphasis a row is painted with against the selection colors: [NONE],
 * [SECONDARY] or [PRIMARY].
 */
enum class RowSelectionTone {
    NONE,
    SECONDARY,
    PRIMARY,
}
