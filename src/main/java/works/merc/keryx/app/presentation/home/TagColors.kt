/*
 * Holds tag colour constants as `#RRGGBB` strings: one fallback value and an eight-entry palette.
 */
package works.merc.keryx.app.presentation.home

/**
 * Palette + neutral fallback for tag colours (`"#RRGGBB"`).
 */
const val TAG_COLOR_NONE_HEX: String = "#9E9E9E"

/**
 * listOf keeps this order, so a colour can be picked by index 0 through 7.
 */
val TAG_COLOR_PALETTE: List<String> = listOf(
    "#E53935", // red
    "#FB8C00", // orange
    "#FDD835", // yellow
    "#43A047", // green
    "#1E88E5", // blue
    "#5E35B1", // indigo
    "#8E24AA", // violet
    "#D81B60", // pink
)
