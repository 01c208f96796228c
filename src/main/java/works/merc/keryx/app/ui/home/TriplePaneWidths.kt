package works.merc.keryx.app.ui.home

import androidx.compose.ui.unit.Dp

/** TriplePane 폭 DP 모음 */
data class TriplePaneWidths(val feedWidth: Dp, val articleWidth: Dp)
