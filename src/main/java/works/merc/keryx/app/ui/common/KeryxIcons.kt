/*
 * Maps each icon role the screens use to one drawable resource, and draws a chosen resource
 * through KeryxIcon. Screens pick a role from KeryxIcons and pass it to KeryxIcon, so swapping a
 * role's drawable means changing one line here. The object holds only fixed `val` references and
 * no mutable state, so no call order matters. Fill variants have their own roles: circle and
 * circleFilled, errorFilled and errorOutlined, publicFilled and publicOutlined, star and
 * starBorder. KeryxIcon resolves the resource when it composes and tints it from the ambient
 * content colour. That makes an icon follow the colour of the button or bar around it without
 * extra arguments.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.ic_add_material
import works.merc.keryx.app.resources.ic_arrow_back_material
import works.merc.keryx.app.resources.ic_arrow_back_outlined
import works.merc.keryx.app.resources.ic_arrow_downward_material
import works.merc.keryx.app.resources.ic_arrow_upward_material
import works.merc.keryx.app.resources.ic_check_outlined_material
import works.merc.keryx.app.resources.ic_chevron_right_material
import works.merc.keryx.app.resources.ic_chevron_right_outlined
import works.merc.keryx.app.resources.ic_circle_filled_material
import works.merc.keryx.app.resources.ic_circle_material
import works.merc.keryx.app.resources.ic_close_outlined_material
import works.merc.keryx.app.resources.ic_cloud_material
import works.merc.keryx.app.resources.ic_content_copy_material
import works.merc.keryx.app.resources.ic_delete_material
import works.merc.keryx.app.resources.ic_delete_sweep_material
import works.merc.keryx.app.resources.ic_drag_handle_material
import works.merc.keryx.app.resources.ic_error_filled_material
import works.merc.keryx.app.resources.ic_error_outlined_material
import works.merc.keryx.app.resources.ic_expand_more_material
import works.merc.keryx.app.resources.ic_folder_material
import works.merc.keryx.app.resources.ic_info_material
import works.merc.keryx.app.resources.ic_link_material
import works.merc.keryx.app.resources.ic_link_off_material
import works.merc.keryx.app.resources.ic_notifications_material
import works.merc.keryx.app.resources.ic_public_filled_material
import works.merc.keryx.app.resources.ic_public_outlined_material
import works.merc.keryx.app.resources.ic_refresh_material
import works.merc.keryx.app.resources.ic_share_material
import works.merc.keryx.app.resources.ic_star_border_material
import works.merc.keryx.app.resources.ic_star_material
import works.merc.keryx.app.resources.ic_storage_material
import works.merc.keryx.app.resources.ic_tune_material
import works.merc.keryx.app.resources.ic_update_material
import works.merc.keryx.app.resources.ic_warning_material

/**
 * The icons the screens draw, by role. On Android they are the `_material` drawables; the two
 * `Outlined` arrows that have no Material variant use the shared outlined ones.
 */
public object KeryxIcons {
    /**
     * Each role is an independent resource reference, so two roles can point at the same drawable
     * without affecting each other.
     */
    public val add: DrawableResource = Res.drawable.ic_add_material
    public val arrowBack: DrawableResource = Res.drawable.ic_arrow_back_material
    /**
     * Unlike its neighbours this role points at a resource without the `_material` suffix.
     */
    public val arrowBackOutlined: DrawableResource = Res.drawable.ic_arrow_back_outlined
    public val arrowDownward: DrawableResource = Res.drawable.ic_arrow_downward_material
    public val arrowUpward: DrawableResource = Res.drawable.ic_arrow_upward_material
    public val checkOutlined: DrawableResource = Res.drawable.ic_check_outlined_material
    public val chevronRight: DrawableResource = Res.drawable.ic_chevron_right_material
    /**
     * Like arrowBackOutlined, this role points at a resource without the `_material` suffix.
     */
    public val chevronRightOutlined: DrawableResource = Res.drawable.ic_chevron_right_outlined
    /**
     * circle and circleFilled are two separate drawables; the caller chooses between them.
     */
    public val circle: DrawableResource = Res.drawable.ic_circle_material
    public val circleFilled: DrawableResource = Res.drawable.ic_circle_filled_material
    public val closeOutlined: DrawableResource = Res.drawable.ic_close_outlined_material
    public val cloud: DrawableResource = Res.drawable.ic_cloud_material
    public val contentCopy: DrawableResource = Res.drawable.ic_content_copy_material
    public val delete: DrawableResource = Res.drawable.ic_delete_material
    public val deleteSweep: DrawableResource = Res.drawable.ic_delete_sweep_material
    public val dragHandle: DrawableResource = Res.drawable.ic_drag_handle_material
    /**
     * errorFilled and errorOutlined are distinct resources for the same error symbol.
     */
    public val errorFilled: DrawableResource = Res.drawable.ic_error_filled_material
    public val errorOutlined: DrawableResource = Res.drawable.ic_error_outlined_material
    public val expandMore: DrawableResource = Res.drawable.ic_expand_more_material
    public val folder: DrawableResource = Res.drawable.ic_folder_material
    public val info: DrawableResource = Res.drawable.ic_info_material
    public val link: DrawableResource = Res.drawable.ic_link_material
    public val linkOff: DrawableResource = Res.drawable.ic_link_off_material
    public val notifications: DrawableResource = Res.drawable.ic_notifications_material
    /**
     * The public pair is split into filled and outlined resources.
     */
    public val publicFilled: DrawableResource = Res.drawable.ic_public_filled_material
    public val publicOutlined: DrawableResource = Res.drawable.ic_public_outlined_material
    public val refresh: DrawableResource = Res.drawable.ic_refresh_material
    public val share: DrawableResource = Res.drawable.ic_share_material
    /**
     * star and starBorder are separate drawables, the filled one and the border-only one.
     */
    public val star: DrawableResource = Res.drawable.ic_star_material
    public val starBorder: DrawableResource = Res.drawable.ic_star_border_material
    public val storage: DrawableResource = Res.drawable.ic_storage_material
    public val tune: DrawableResource = Res.drawable.ic_tune_material
    public val update: DrawableResource = Res.drawable.ic_update_material
    public val warning: DrawableResource = Res.drawable.ic_warning_material
}

/** Draws [icon] as a Material icon, tinted with the current content colour unless [tint] is given. */
@Composable
public fun KeryxIcon(
    icon: DrawableResource,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // painterResource loads the drawable as a Painter during composition. A null
    // contentDescription leaves the icon without an accessibility label, as Material3 Icon treats
    // it as decorative. Passing Color.Unspecified as tint draws the drawable in its own colours.
    Icon(painterResource(icon), contentDescription, modifier, tint)
}
