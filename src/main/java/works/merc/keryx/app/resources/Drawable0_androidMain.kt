/*
 * Declares one lazily built DrawableResource for each vector drawable in the module's drawable
 * folder, exposed as an extension property on Res.drawable, plus a function that registers all of
 * them by name. Each property joins the shared path prefix MD with its own file name, wraps that
 * single path in a ResourceItem with no qualifiers, and tags the result with an id of the form
 * "drawable:<name>". Nothing is built until a property is first read, and after that the same
 * instance is returned. _collectAndroidMainDrawable0Resources reads every property in turn, so
 * calling it builds all of them and copies them into a caller-supplied map keyed by bare name. The
 * file-level opt-in lets these declarations call constructors marked InternalResourceApi without
 * annotating each one.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item below, with the file name appended after "drawable/". For
 * example, ic_add_material resolves to
 * "composeResources/works.merc.keryx.app.resources/drawable/ic_add_material.xml". Changing this
 * string moves every drawable at once. It must match where the packaged files actually sit, or
 * every load fails at runtime rather than at compile time.
 */
private const val MD: String = "composeResources/works.merc.keryx.app.resources/"

/**
 * Extension properties cannot have a backing field, so the value lives in the delegate created by
 * lazy. The receiver Res.drawable only scopes the name and is not read inside the initializer.
 */
internal val Res.drawable.ic_add_material: DrawableResource by
    lazy {
      // The id is the "drawable:" type prefix plus the property name. The code keeps the property
      // name, the id suffix, the XML file name and the collector's map key spelled identically,
      // apart from that prefix and the ".xml" extension.
      DrawableResource(
          "drawable:ic_add_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_add_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_arrow_back_material: DrawableResource by
    lazy {
      // An empty qualifier set means this item has no locale, density or theme variant. Because it
      // is the only item in the set, every configuration resolves to this one XML file. A variant
      // would be another ResourceItem added to the same set, carrying its own qualifiers and path.
      DrawableResource(
          "drawable:ic_arrow_back_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_arrow_back_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_arrow_downward_material: DrawableResource by
    lazy {
      // An offset and size of -1 tell the resource reader to read the whole file from its start
      // rather than a byte range inside a larger file. A nonnegative pair would make it fetch only
      // that slice.
      DrawableResource(
          "drawable:ic_arrow_downward_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_arrow_downward_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_arrow_upward_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_arrow_upward_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_arrow_upward_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_article_material: DrawableResource by
    lazy {
      // Constructing the DrawableResource only stores the id string and the item set; no file is
      // opened here. A misspelled path therefore surfaces only when something later loads the
      // drawable, not when the property is read or collected.
      DrawableResource(
          "drawable:ic_article_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_article_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_check_filled_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_check_filled_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_check_filled_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_check_outlined_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_check_outlined_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_check_outlined_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_chevron_right_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_chevron_right_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_chevron_right_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_circle_filled_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_circle_filled_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_circle_filled_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_circle_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_circle_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_circle_material.xml", -1, -1),
          )
      )
    }

/**
 * The properties are declared in alphabetical order by name, and the collector lists them in the
 * same order. Keeping both sorted makes an entry that is missing from either place easy to spot.
 */
internal val Res.drawable.ic_close_filled_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_close_filled_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_close_filled_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_close_outlined_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_close_outlined_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_close_outlined_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_cloud_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_cloud_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_cloud_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_content_copy_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_content_copy_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_content_copy_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_create_new_folder_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_create_new_folder_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_create_new_folder_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_delete_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_delete_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_delete_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_delete_sweep_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_delete_sweep_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_delete_sweep_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_done_all_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_done_all_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_done_all_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_drag_handle_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_drag_handle_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_drag_handle_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_error_filled_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_error_filled_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_error_filled_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_error_outlined_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_error_outlined_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_error_outlined_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_expand_more_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_expand_more_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_expand_more_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_file_download_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_file_download_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_file_download_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_file_upload_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_file_upload_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_file_upload_material.xml", -1, -1),
          )
      )
    }

/**
 * Internal visibility limits these properties to this module. Code in other modules cannot reach
 * these drawables through Res.drawable or through the collector function.
 */
internal val Res.drawable.ic_folder_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_folder_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_folder_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_info_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_info_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_info_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_link_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_link_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_link_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_link_off_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_link_off_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_link_off_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_menu_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_menu_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_menu_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_new_label_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_new_label_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_new_label_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_notifications_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_notifications_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_notifications_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_public_filled_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_public_filled_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_public_filled_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_public_outlined_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_public_outlined_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_public_outlined_material.xml", -1, -1),
          )
      )
    }

/**
 * Every entry has the same shape. Adding a drawable means adding a property here with a matching
 * name, id and file, plus a matching put in the collector; otherwise the property works, but a
 * name-based lookup through the map will miss it.
 */
internal val Res.drawable.ic_refresh_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_refresh_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_refresh_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_search_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_search_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_search_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_share_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_share_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_share_material.xml", -1, -1),
          )
      )
    }

/**
 * Each initializer builds only a string and two small read-only sets. Forcing every property
 * through the collector therefore costs a handful of small allocations per drawable and no file
 * access.
 */
internal val Res.drawable.ic_smartphone_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_smartphone_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_smartphone_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_sort_ascending_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_sort_ascending_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_sort_ascending_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_sort_descending_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_sort_descending_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_sort_descending_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_star_border_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_star_border_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_star_border_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_star_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_star_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_star_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_storage_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_storage_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_storage_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_tune_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_tune_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_tune_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_update_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_update_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_update_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_visibility_off_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_visibility_off_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_visibility_off_material.xml", -1, -1),
          )
      )
    }

internal val Res.drawable.ic_warning_material: DrawableResource by
    lazy {
      DrawableResource(
          "drawable:ic_warning_material",
          setOf(
              ResourceItem(
                  setOf(),
                  "${MD}drawable/ic_warning_material.xml", -1, -1),
          )
      )
    }

/**
 * Because the function itself carries this marker, each call site must also opt in to
 * InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectAndroidMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys omit the "drawable:" prefix found in the resource id, so a lookup uses the same spelling
  // as the property name.
  map.put("ic_add_material", Res.drawable.ic_add_material)
  map.put("ic_arrow_back_material", Res.drawable.ic_arrow_back_material)
  map.put("ic_arrow_downward_material", Res.drawable.ic_arrow_downward_material)
  map.put("ic_arrow_upward_material", Res.drawable.ic_arrow_upward_material)
  map.put("ic_article_material", Res.drawable.ic_article_material)
  map.put("ic_check_filled_material", Res.drawable.ic_check_filled_material)
  map.put("ic_check_outlined_material", Res.drawable.ic_check_outlined_material)
  map.put("ic_chevron_right_material", Res.drawable.ic_chevron_right_material)
  map.put("ic_circle_filled_material", Res.drawable.ic_circle_filled_material)
  map.put("ic_circle_material", Res.drawable.ic_circle_material)
  map.put("ic_close_filled_material", Res.drawable.ic_close_filled_material)
  map.put("ic_close_outlined_material", Res.drawable.ic_close_outlined_material)
  map.put("ic_cloud_material", Res.drawable.ic_cloud_material)
  map.put("ic_content_copy_material", Res.drawable.ic_content_copy_material)
  map.put("ic_create_new_folder_material", Res.drawable.ic_create_new_folder_material)
  map.put("ic_delete_material", Res.drawable.ic_delete_material)
  map.put("ic_delete_sweep_material", Res.drawable.ic_delete_sweep_material)
  map.put("ic_done_all_material", Res.drawable.ic_done_all_material)
  map.put("ic_drag_handle_material", Res.drawable.ic_drag_handle_material)
  map.put("ic_error_filled_material", Res.drawable.ic_error_filled_material)
  map.put("ic_error_outlined_material", Res.drawable.ic_error_outlined_material)
  map.put("ic_expand_more_material", Res.drawable.ic_expand_more_material)
  // Upload and download are two separate keys with their own resources; nothing in this function
  // pairs or orders them beyond the alphabetical listing.
  map.put("ic_file_download_material", Res.drawable.ic_file_download_material)
  map.put("ic_file_upload_material", Res.drawable.ic_file_upload_material)
  map.put("ic_folder_material", Res.drawable.ic_folder_material)
  map.put("ic_info_material", Res.drawable.ic_info_material)
  map.put("ic_link_material", Res.drawable.ic_link_material)
  map.put("ic_link_off_material", Res.drawable.ic_link_off_material)
  map.put("ic_menu_material", Res.drawable.ic_menu_material)
  map.put("ic_new_label_material", Res.drawable.ic_new_label_material)
  map.put("ic_notifications_material", Res.drawable.ic_notifications_material)
  map.put("ic_public_filled_material", Res.drawable.ic_public_filled_material)
  map.put("ic_public_outlined_material", Res.drawable.ic_public_outlined_material)
  map.put("ic_refresh_material", Res.drawable.ic_refresh_material)
  map.put("ic_search_material", Res.drawable.ic_search_material)
  map.put("ic_share_material", Res.drawable.ic_share_material)
  map.put("ic_smartphone_material", Res.drawable.ic_smartphone_material)
  map.put("ic_sort_ascending_material", Res.drawable.ic_sort_ascending_material)
  map.put("ic_sort_descending_material", Res.drawable.ic_sort_descending_material)
  map.put("ic_star_border_material", Res.drawable.ic_star_border_material)
  map.put("ic_star_material", Res.drawable.ic_star_material)
  map.put("ic_storage_material", Res.drawable.ic_storage_material)
  map.put("ic_tune_material", Res.drawable.ic_tune_material)
  map.put("ic_update_material", Res.drawable.ic_update_material)
  map.put("ic_visibility_off_material", Res.drawable.ic_visibility_off_material)
  // Last entry. A drawable declared above but left out of this list can still be used through its
  // property, but it cannot be found by name in the map.
  map.put("ic_warning_material", Res.drawable.ic_warning_material)
}
