package works.merc.keryx.app.ui.home

import androidx.compose.ui.unit.Dp

/** Sizes of an article row derived from the typography: its text block height and favicon size. */
data class ArticleRowMetrics(val rowHeight: Dp, val faviconSize: Dp)
