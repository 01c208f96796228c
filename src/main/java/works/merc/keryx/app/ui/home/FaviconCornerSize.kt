/*
 * Proportional corner radius for shapes.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density

/** Corner radius of one eighth of the shape's smaller side. */
private object FaviconCornerSize : CornerSize {
    /**
     * Density is ignored; a 40×24 px shape gets 24 × 0.125 = 3 px.
     */
    override fun toPx(shapeSize: Size, density: Density): Float = shapeSize.minDimension * 0.125f
}

/** The rounded square an article row clips its favicon to. */
internal val faviconShape: Shape = RoundedCornerShape(FaviconCornerSize)
