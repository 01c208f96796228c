/*
 * Registers the app's drawable assets with the Compose resources library. Each asset is a lazily
 * built DrawableResource extension property whose single ResourceItem points at one file under the
 * MD path prefix. _collectCommonMainDrawable0Resources then copies all 49 of them into a
 * caller-supplied map keyed by bare name. The file-level opt-in lets this code call the library's
 * constructors and annotation that are marked internal. No resource object exists until its
 * property is first read or the collector runs, which reads every one of them; the map key, id
 * string and file name of each asset are kept in step by hand.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/works.merc.keryx.app.resources/"

/**
 * Carries the same internal-API marker it opts into, so any caller outside this file must also opt
 * in before calling it.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Key and property name match exactly. A new asset needs a line here as well as a property
  // below, or it can be reached only through its property and never by name through the map.
  map.put("app_icon", Res.drawable.app_icon)
  map.put("ic_add_outlined", Res.drawable.ic_add_outlined)
  map.put("ic_arrow_back_outlined", Res.drawable.ic_arrow_back_outlined)
  map.put("ic_arrow_downward_outlined", Res.drawable.ic_arrow_downward_outlined)
  map.put("ic_arrow_upward_outlined", Res.drawable.ic_arrow_upward_outlined)
  map.put("ic_article_filled", Res.drawable.ic_article_filled)
  map.put("ic_check_filled", Res.drawable.ic_check_filled)
  map.put("ic_check_outlined", Res.drawable.ic_check_outlined)
  map.put("ic_chevron_right_outlined", Res.drawable.ic_chevron_right_outlined)
  map.put("ic_circle_filled", Res.drawable.ic_circle_filled)
  map.put("ic_circle_outlined", Res.drawable.ic_circle_outlined)
  map.put("ic_close_filled", Res.drawable.ic_close_filled)
  map.put("ic_close_outlined", Res.drawable.ic_close_outlined)
  map.put("ic_cloud_outlined", Res.drawable.ic_cloud_outlined)
  map.put("ic_computer_outlined", Res.drawable.ic_computer_outlined)
  map.put("ic_content_copy_outlined", Res.drawable.ic_content_copy_outlined)
  map.put("ic_create_new_folder_outlined", Res.drawable.ic_create_new_folder_outlined)
  map.put("ic_delete_outlined", Res.drawable.ic_delete_outlined)
  map.put("ic_delete_sweep_outlined", Res.drawable.ic_delete_sweep_outlined)
  map.put("ic_done_all_outlined", Res.drawable.ic_done_all_outlined)
  map.put("ic_drag_handle_outlined", Res.drawable.ic_drag_handle_outlined)
  map.put("ic_error_filled", Res.drawable.ic_error_filled)
  map.put("ic_error_outlined", Res.drawable.ic_error_outlined)
  map.put("ic_expand_more_outlined", Res.drawable.ic_expand_more_outlined)
  map.put("ic_file_download_outlined", Res.drawable.ic_file_download_outlined)
  map.put("ic_file_upload_outlined", Res.drawable.ic_file_upload_outlined)
  // Only a filled folder icon is registered, so looking up an ic_folder_outlined key in the filled
  // map returns null rather than a fallback.
  map.put("ic_folder_filled", Res.drawable.ic_folder_filled)
  map.put("ic_info_outlined", Res.drawable.ic_info_outlined)
  map.put("ic_link_off_outlined", Res.drawable.ic_link_off_outlined)
  map.put("ic_link_outlined", Res.drawable.ic_link_outlined)
  map.put("ic_menu_outlined", Res.drawable.ic_menu_outlined)
  map.put("ic_new_label_outlined", Res.drawable.ic_new_label_outlined)
  map.put("ic_notifications_outlined", Res.drawable.ic_notifications_outlined)
  map.put("ic_public_filled", Res.drawable.ic_public_filled)
  map.put("ic_public_outlined", Res.drawable.ic_public_outlined)
  map.put("ic_refresh_outlined", Res.drawable.ic_refresh_outlined)
  map.put("ic_search_outlined", Res.drawable.ic_search_outlined)
  map.put("ic_share_outlined", Res.drawable.ic_share_outlined)
  map.put("ic_sort_ascending_outlined", Res.drawable.ic_sort_ascending_outlined)
  map.put("ic_sort_descending_outlined", Res.drawable.ic_sort_descending_outlined)
  // ic_star_border lacks the _outlined or _filled suffix the other icons carry; the key, the id
  // and the file name all keep that spelling, so lookups must use it as written.
  map.put("ic_star_border", Res.drawable.ic_star_border)
  map.put("ic_star_filled", Res.drawable.ic_star_filled)
  map.put("ic_storage_outlined", Res.drawable.ic_storage_outlined)
  map.put("ic_tune_outlined", Res.drawable.ic_tune_outlined)
  map.put("ic_update_outlined", Res.drawable.ic_update_outlined)
  map.put("ic_visibility_off_outlined", Res.drawable.ic_visibility_off_outlined)
  map.put("ic_warning_outlined", Res.drawable.ic_warning_outlined)
  // The two tray entries and app_icon are the only keys whose files are PNG images; every other
  // key maps to an XML file.
  map.put("tray_icon", Res.drawable.tray_icon)
  map.put("tray_icon_outlined", Res.drawable.tray_icon_outlined)
}

/**
 * Built on first read and cached afterwards. Kotlin's lazy with no mode argument is synchronized,
 * so concurrent first reads still produce a single instance. The id is "drawable:app_icon", and
 * the single ResourceItem has an empty qualifier set, which makes this file the default for every
 * locale, theme and density.
 */
public val Res.drawable.app_icon: DrawableResource by lazy {
  // An offset and size of -1 ask the library to read the whole file rather than a byte range
  // inside it. Every property below passes the same pair.
  DrawableResource(
    "drawable:app_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/app_icon.png", -1, -1),
    )
  )
}

/**
 * First of the XML-backed entries; its path works out to the MD prefix followed by
 * drawable/ic_add_outlined.xml. Apart from name and extension, every property from here on follows
 * the same shape.
 */
public val Res.drawable.ic_add_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_add_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_add_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_arrow_back_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_arrow_back_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_arrow_back_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_arrow_downward_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_arrow_downward_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_arrow_downward_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_arrow_upward_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_arrow_upward_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_arrow_upward_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_article_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_article_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_article_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_check_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_check_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_check_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_check_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_check_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_check_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_chevron_right_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_chevron_right_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_chevron_right_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_circle_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_circle_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_circle_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_circle_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_circle_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_circle_outlined.xml", -1, -1),
    )
  )
}

/**
 * ic_close_filled and ic_close_outlined are separate resources with separate ids and files.
 * Nothing links the pair, so each one must be added or removed on its own, both here and in the
 * collector.
 */
public val Res.drawable.ic_close_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_close_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_close_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_close_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_close_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_close_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_cloud_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_cloud_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_cloud_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_computer_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_computer_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_computer_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_content_copy_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_content_copy_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_content_copy_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_create_new_folder_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_create_new_folder_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_create_new_folder_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_delete_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_delete_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_delete_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_delete_sweep_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_delete_sweep_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_delete_sweep_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_done_all_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_done_all_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_done_all_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_drag_handle_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_drag_handle_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_drag_handle_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_error_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_error_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_error_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_error_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_error_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_error_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_expand_more_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_expand_more_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_expand_more_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_file_download_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_file_download_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_file_download_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_file_upload_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_file_upload_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_file_upload_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_folder_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_folder_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_folder_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_info_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_info_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_info_outlined.xml", -1, -1),
    )
  )
}

/**
 * The link and link_off icons are independent entries. Showing one in place of the other is the
 * caller's choice; this file only supplies both.
 */
public val Res.drawable.ic_link_off_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_link_off_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_link_off_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_link_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_link_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_link_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_menu_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_menu_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_menu_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_new_label_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_new_label_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_new_label_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_notifications_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_notifications_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_notifications_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_public_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_public_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_public_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_public_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_public_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_public_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_refresh_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_refresh_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_refresh_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_search_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_search_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_search_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_share_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_share_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_share_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_sort_ascending_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_sort_ascending_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_sort_ascending_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_sort_descending_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_sort_descending_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_sort_descending_outlined.xml", -1, -1),
    )
  )
}

/**
 * The id string identifies this resource, so it must stay spelled exactly like the ic_star_border
 * key in the collector and the ic_star_border.xml file name.
 */
public val Res.drawable.ic_star_border: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_star_border",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_star_border.xml", -1, -1),
    )
  )
}

/**
 * Filled counterpart of ic_star_border. The two differ in suffix style, so code that builds a name
 * from a base plus _filled or _outlined would not find the border variant.
 */
public val Res.drawable.ic_star_filled: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_star_filled",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_star_filled.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_storage_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_storage_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_storage_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_tune_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_tune_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_tune_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_update_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_update_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_update_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_visibility_off_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_visibility_off_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_visibility_off_outlined.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_warning_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_warning_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_warning_outlined.xml", -1, -1),
    )
  )
}

/**
 * PNG, like app_icon. With no density qualifier on its ResourceItem, one image file serves every
 * screen density.
 */
public val Res.drawable.tray_icon: DrawableResource by lazy {
  DrawableResource(
    "drawable:tray_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tray_icon.png", -1, -1),
    )
  )
}

/**
 * Last property. Building this object reads no file, so a renamed or missing
 * tray_icon_outlined.png shows up only when the resource is first loaded. The path here and the
 * key in the collector must change together.
 */
public val Res.drawable.tray_icon_outlined: DrawableResource by lazy {
  DrawableResource(
    "drawable:tray_icon_outlined",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tray_icon_outlined.png", -1, -1),
    )
  )
}
