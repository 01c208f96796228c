/*
 * Maps each string key in this group to a `StringResource` and records where each of its two
 * localized values sits on disk. Each property is built with `by lazy` on first access and then
 * reused, so every later read returns the same object. Every resource holds one item tagged with
 * `LanguageQualifier("ja")`, for a Japanese locale, and one item with an empty qualifier set,
 * which the library falls back to for any other language. Each item names a strings file under the
 * `MD` prefix and gives a byte offset and byte length into it, so a value is read by slicing that
 * range rather than by parsing the whole file. `_collectCommonMainString2Resources` reads every
 * property in turn and fills a caller-supplied map, which lets code look resources up by their
 * string key instead of by property.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {
  // This first read forces `notification_channel_new_articles_description` to initialise; later
  // reads from anywhere return the cached object.
  map.put("notification_channel_new_articles_description", Res.string.notification_channel_new_articles_description)
  map.put("notification_channel_new_articles_name", Res.string.notification_channel_new_articles_name)
  map.put("notification_detail_title", Res.string.notification_detail_title)
  map.put("notification_dismiss", Res.string.notification_dismiss)
  map.put("notification_dismiss_all", Res.string.notification_dismiss_all)
  map.put("notification_empty", Res.string.notification_empty)
  map.put("notification_level_error", Res.string.notification_level_error)
  map.put("notification_level_info", Res.string.notification_level_info)
  map.put("notification_level_warning", Res.string.notification_level_warning)
  map.put("notification_local_write_failed_busy", Res.string.notification_local_write_failed_busy)
  map.put("notification_local_write_failed_busy_detail", Res.string.notification_local_write_failed_busy_detail)
  map.put("notification_local_write_failed_disk_full", Res.string.notification_local_write_failed_disk_full)
  map.put("notification_local_write_failed_disk_full_detail", Res.string.notification_local_write_failed_disk_full_detail)
  map.put("notification_local_write_failed_other", Res.string.notification_local_write_failed_other)
  map.put("notification_local_write_failed_other_detail", Res.string.notification_local_write_failed_other_detail)
  map.put("notification_permission_allow", Res.string.notification_permission_allow)
  map.put("notification_permission_body", Res.string.notification_permission_body)
  map.put("notification_permission_not_now", Res.string.notification_permission_not_now)
  map.put("notification_permission_title", Res.string.notification_permission_title)
  map.put("notification_refresh_failed", Res.string.notification_refresh_failed)
  map.put("notification_refresh_failed_detail", Res.string.notification_refresh_failed_detail)
  map.put("notification_snackbar_action", Res.string.notification_snackbar_action)
  map.put("notification_sync_deferred_long", Res.string.notification_sync_deferred_long)
  map.put("notification_token_storage_fallback", Res.string.notification_token_storage_fallback)
  map.put("notification_token_storage_fallback_detail", Res.string.notification_token_storage_fallback_detail)
  map.put("notification_token_storage_not_persisted", Res.string.notification_token_storage_not_persisted)
  map.put("notification_token_storage_not_persisted_detail", Res.string.notification_token_storage_not_persisted_detail)
  map.put("oauth_loopback_success", Res.string.oauth_loopback_success)
  // The value for this key comes from the strings files like every other entry here; the map
  // stores only the resource handle, not the text.
  map.put("privacy_policy_url", Res.string.privacy_policy_url)
  map.put("settings_cache", Res.string.settings_cache)
  map.put("settings_cloud_abort_connect_confirm_body", Res.string.settings_cloud_abort_connect_confirm_body)
  map.put("settings_cloud_abort_connect_confirm_title", Res.string.settings_cloud_abort_connect_confirm_title)
  map.put("settings_cloud_disconnect_confirm_body", Res.string.settings_cloud_disconnect_confirm_body)
  map.put("settings_cloud_disconnect_confirm_title", Res.string.settings_cloud_disconnect_confirm_title)
  map.put("settings_cloud_disconnecting", Res.string.settings_cloud_disconnecting)
  map.put("settings_cloud_phase_archiving", Res.string.settings_cloud_phase_archiving)
  map.put("settings_cloud_phase_checking", Res.string.settings_cloud_phase_checking)
  map.put("settings_cloud_phase_downloading", Res.string.settings_cloud_phase_downloading)
  map.put("settings_cloud_phase_indexing", Res.string.settings_cloud_phase_indexing)
  map.put("settings_cloud_phase_merging", Res.string.settings_cloud_phase_merging)
  map.put("settings_cloud_phase_preparing", Res.string.settings_cloud_phase_preparing)
  map.put("settings_cloud_phase_uploading", Res.string.settings_cloud_phase_uploading)
  map.put("settings_cloud_reconnect", Res.string.settings_cloud_reconnect)
  map.put("settings_cloud_reset", Res.string.settings_cloud_reset)
  map.put("settings_cloud_reset_confirm_action", Res.string.settings_cloud_reset_confirm_action)
  map.put("settings_cloud_reset_confirm_body", Res.string.settings_cloud_reset_confirm_body)
  map.put("settings_cloud_reset_confirm_message", Res.string.settings_cloud_reset_confirm_message)
  map.put("settings_cloud_reset_confirm_title", Res.string.settings_cloud_reset_confirm_title)
  map.put("settings_cloud_switch_confirm_action", Res.string.settings_cloud_switch_confirm_action)
  map.put("settings_cloud_switch_confirm_body", Res.string.settings_cloud_switch_confirm_body)
  map.put("settings_cloud_switch_confirm_title", Res.string.settings_cloud_switch_confirm_title)
  map.put("settings_cloud_sync", Res.string.settings_cloud_sync)
  map.put("settings_cloud_sync_deferred_network", Res.string.settings_cloud_sync_deferred_network)
  map.put("settings_cloud_sync_hint", Res.string.settings_cloud_sync_hint)
  map.put("settings_cloud_sync_metered_always", Res.string.settings_cloud_sync_metered_always)
  map.put("settings_cloud_sync_metered_changes_only", Res.string.settings_cloud_sync_metered_changes_only)
  map.put("settings_cloud_sync_metered_changes_only_hint", Res.string.settings_cloud_sync_metered_changes_only_hint)
  map.put("settings_cloud_sync_metered_mode", Res.string.settings_cloud_sync_metered_mode)
  map.put("settings_cloud_sync_metered_never", Res.string.settings_cloud_sync_metered_never)
  map.put("settings_cloud_sync_on_metered_hint", Res.string.settings_cloud_sync_on_metered_hint)
  map.put("settings_cloud_syncing", Res.string.settings_cloud_syncing)
  map.put("settings_contact", Res.string.settings_contact)
  map.put("settings_data_management", Res.string.settings_data_management)
  map.put("settings_days30", Res.string.settings_days30)
  map.put("settings_days7", Res.string.settings_days7)
  map.put("settings_days90", Res.string.settings_days90)
  map.put("settings_dropbox_connect", Res.string.settings_dropbox_connect)
  map.put("settings_dropbox_disconnect", Res.string.settings_dropbox_disconnect)
  map.put("settings_export_error", Res.string.settings_export_error)
  map.put("settings_export_opml", Res.string.settings_export_opml)
  map.put("settings_export_success", Res.string.settings_export_success)
  map.put("settings_font_large", Res.string.settings_font_large)
  map.put("settings_font_medium", Res.string.settings_font_medium)
  map.put("settings_font_size", Res.string.settings_font_size)
  map.put("settings_font_small", Res.string.settings_font_small)
  map.put("settings_font_xlarge", Res.string.settings_font_xlarge)
  map.put("settings_google_drive_connect", Res.string.settings_google_drive_connect)
  map.put("settings_google_drive_disconnect", Res.string.settings_google_drive_disconnect)
  map.put("settings_import_error", Res.string.settings_import_error)
  map.put("settings_import_opml", Res.string.settings_import_opml)
  map.put("settings_last_synced", Res.string.settings_last_synced)
  map.put("settings_licenses", Res.string.settings_licenses)
  map.put("settings_nextcloud_connect", Res.string.settings_nextcloud_connect)
  map.put("settings_nextcloud_disconnect", Res.string.settings_nextcloud_disconnect)
  map.put("settings_notification_blocked_hint", Res.string.settings_notification_blocked_hint)
  map.put("settings_notification_enabled", Res.string.settings_notification_enabled)
  map.put("settings_notification_open_system_settings", Res.string.settings_notification_open_system_settings)
  map.put("settings_onedrive_connect", Res.string.settings_onedrive_connect)
  map.put("settings_onedrive_disconnect", Res.string.settings_onedrive_disconnect)
  map.put("settings_privacy_policy", Res.string.settings_privacy_policy)
  map.put("settings_project_page", Res.string.settings_project_page)
  map.put("settings_read_timeout", Res.string.settings_read_timeout)
  map.put("settings_refresh_hour1", Res.string.settings_refresh_hour1)
  map.put("settings_refresh_hour3", Res.string.settings_refresh_hour3)
  map.put("settings_refresh_interval", Res.string.settings_refresh_interval)
  map.put("settings_refresh_manual", Res.string.settings_refresh_manual)
  map.put("settings_refresh_min15", Res.string.settings_refresh_min15)
  map.put("settings_refresh_min30", Res.string.settings_refresh_min30)
  map.put("settings_seconds10", Res.string.settings_seconds10)
  map.put("settings_seconds30", Res.string.settings_seconds30)
  // Any key added to this group needs both a property below and a matching `put` here, or map
  // lookups by that key return null.
  map.put("settings_seconds60", Res.string.settings_seconds60)
  map.put("settings_tab_data", Res.string.settings_tab_data)
  map.put("settings_tab_general", Res.string.settings_tab_general)
  map.put("settings_tab_notifications", Res.string.settings_tab_notifications)
  map.put("settings_title", Res.string.settings_title)
  map.put("settings_updates", Res.string.settings_updates)
}

/**
 * The Japanese item covers bytes 16229 through 16353 (125 bytes) and the default item bytes 13115
 * through 13223 (109 bytes); in both files one byte separates it from the next entry.
 */
internal val Res.string.notification_channel_new_articles_description: StringResource by lazy {
      StringResource("string:notification_channel_new_articles_description", "notification_channel_new_articles_description", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16229, 125),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13115, 109)
      ))
}

/**
 * Both items are 62 bytes long: the Japanese one spans 16355 to 16416 and the default one spans
 * 13225 to 13286, directly after the description entry's one-byte gap.
 */
internal val Res.string.notification_channel_new_articles_name: StringResource by lazy {
      StringResource("string:notification_channel_new_articles_name", "notification_channel_new_articles_name", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16355, 62),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13225, 62)
      ))
}

/**
 * Japanese item spans 16418 to 16458 (41 bytes); the default item spans 13288 to 13332 (45 bytes),
 * so here the Japanese entry is the shorter one.
 */
internal val Res.string.notification_detail_title: StringResource by lazy {
      StringResource("string:notification_detail_title", "notification_detail_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16418, 41),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13288, 45)
      ))
}

/**
 * This entry starts after `notification_dismiss_all` in both files (Japanese 16513, default
 * 13383), so offsets follow the order inside the file and not the order in which the properties
 * appear here.
 */
internal val Res.string.notification_dismiss: StringResource by lazy {
      StringResource("string:notification_dismiss", "notification_dismiss", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16513, 56),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13383, 64)
      ))
}

/**
 * Sits before `notification_dismiss` on disk: Japanese bytes 16460 to 16511 (52 bytes) and default
 * bytes 13334 to 13381 (48 bytes).
 */
internal val Res.string.notification_dismiss_all: StringResource by lazy {
      StringResource("string:notification_dismiss_all", "notification_dismiss_all", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16460, 52),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13334, 48)
      ))
}

/**
 * Japanese item spans 16570 to 16627 (58 bytes), default item 13448 to 13497 (50 bytes); both
 * start one byte after the end of `notification_dismiss`.
 */
internal val Res.string.notification_empty: StringResource by lazy {
      StringResource("string:notification_empty", "notification_empty", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16570, 58),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13448, 50)
      ))
}

/**
 * Japanese item is 44 bytes from 16629, ending at 16672; the default item is 40 bytes from 13499,
 * ending at 13538.
 */
internal val Res.string.notification_level_error: StringResource by lazy {
      StringResource("string:notification_level_error", "notification_level_error", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16629, 44),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13499, 40)
      ))
}

/**
 * Both items are 39 bytes: Japanese 16674 to 16712, default 13540 to 13578.
 */
internal val Res.string.notification_level_info: StringResource by lazy {
      StringResource("string:notification_level_info", "notification_level_info", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16674, 39),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13540, 39)
      ))
}

/**
 * Japanese item is 42 bytes from 16714 (to 16755); the default item is 46 bytes from 13580 (to
 * 13625), the longer of the two.
 */
internal val Res.string.notification_level_warning: StringResource by lazy {
      StringResource("string:notification_level_warning", "notification_level_warning", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16714, 42),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13580, 46)
      ))
}

/**
 * Stored after its `_detail` entry in both files: Japanese bytes 17485 to 17676 (192 bytes),
 * default bytes 14167 to 14314 (148 bytes).
 */
internal val Res.string.notification_local_write_failed_busy: StringResource by lazy {
      StringResource("string:notification_local_write_failed_busy", "notification_local_write_failed_busy", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 17485, 192),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14167, 148)
      ))
}

/**
 * One of the larger entries: Japanese 727 bytes from 16757 to 17483, default 539 bytes from 13627
 * to 14165, each ending one byte before the short `notification_local_write_failed_busy` entry.
 */
internal val Res.string.notification_local_write_failed_busy_detail: StringResource by lazy {
      StringResource("string:notification_local_write_failed_busy_detail", "notification_local_write_failed_busy_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 16757, 727),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13627, 539)
      ))
}

/**
 * Follows its detail entry on disk; Japanese 273 bytes from 18259 (to 18531), default 177 bytes
 * from 14725 (to 14901).
 */
internal val Res.string.notification_local_write_failed_disk_full: StringResource by lazy {
      StringResource("string:notification_local_write_failed_disk_full", "notification_local_write_failed_disk_full", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 18259, 273),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14725, 177)
      ))
}

/**
 * Japanese 580 bytes from 17678 to 18257; default 408 bytes from 14316 to 14723, which puts the
 * start right after the busy entry ends at 14314 plus one byte.
 */
internal val Res.string.notification_local_write_failed_disk_full_detail: StringResource by lazy {
      StringResource("string:notification_local_write_failed_disk_full_detail", "notification_local_write_failed_disk_full_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 17678, 580),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14316, 408)
      ))
}

/**
 * Japanese 193 bytes from 19138 to 19330; default 129 bytes from 15316 to 15444, again placed
 * after the matching `_detail` entry.
 */
internal val Res.string.notification_local_write_failed_other: StringResource by lazy {
      StringResource("string:notification_local_write_failed_other", "notification_local_write_failed_other", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19138, 193),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15316, 129)
      ))
}

/**
 * Japanese 604 bytes from 18533 to 19136; default 412 bytes from 14903 to 15314. Changing one
 * length here without moving the following offsets would make neighbouring reads overlap.
 */
internal val Res.string.notification_local_write_failed_other_detail: StringResource by lazy {
      StringResource("string:notification_local_write_failed_other_detail", "notification_local_write_failed_other_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 18533, 604),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14903, 412)
      ))
}

/**
 * Japanese 53 bytes from 19332 (to 19384); default 45 bytes from 15446 (to 15490).
 */
internal val Res.string.notification_permission_allow: StringResource by lazy {
      StringResource("string:notification_permission_allow", "notification_permission_allow", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19332, 53),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15446, 45)
      ))
}

/**
 * Japanese 220 bytes spanning 19386 to 19605; default 184 bytes spanning 15492 to 15675.
 */
internal val Res.string.notification_permission_body: StringResource by lazy {
      StringResource("string:notification_permission_body", "notification_permission_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19386, 220),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15492, 184)
      ))
}

/**
 * Japanese 59 bytes spanning 19607 to 19665; default 51 bytes spanning 15677 to 15727.
 */
internal val Res.string.notification_permission_not_now: StringResource by lazy {
      StringResource("string:notification_permission_not_now", "notification_permission_not_now", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19607, 59),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15677, 51)
      ))
}

/**
 * Japanese 85 bytes spanning 19667 to 19751; default 81 bytes spanning 15729 to 15809.
 */
internal val Res.string.notification_permission_title: StringResource by lazy {
      StringResource("string:notification_permission_title", "notification_permission_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19667, 85),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15729, 81)
      ))
}

/**
 * Comes after its `_detail` entry on disk: Japanese 191 bytes from 20548 to 20738, default 139
 * bytes from 16322 to 16460.
 */
internal val Res.string.notification_refresh_failed: StringResource by lazy {
      StringResource("string:notification_refresh_failed", "notification_refresh_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 20548, 191),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16322, 139)
      ))
}

/**
 * Japanese 794 bytes from 19753 to 20546, default 510 bytes from 15811 to 16320; the Japanese
 * slice is about 1.56 times the default one.
 */
internal val Res.string.notification_refresh_failed_detail: StringResource by lazy {
      StringResource("string:notification_refresh_failed_detail", "notification_refresh_failed_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 19753, 794),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15811, 510)
      ))
}

/**
 * Both items are 44 bytes: Japanese 20740 to 20783, default 16462 to 16505.
 */
internal val Res.string.notification_snackbar_action: StringResource by lazy {
      StringResource("string:notification_snackbar_action", "notification_snackbar_action", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 20740, 44),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16462, 44)
      ))
}

/**
 * Japanese 383 bytes from 20785 to 21167; default 247 bytes from 16507 to 16753.
 */
internal val Res.string.notification_sync_deferred_long: StringResource by lazy {
      StringResource("string:notification_sync_deferred_long", "notification_sync_deferred_long", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 20785, 383),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16507, 247)
      ))
}

/**
 * Placed after its large `_detail` entry: Japanese 283 bytes from 23700 to 23982, default 191
 * bytes from 18462 to 18652.
 */
internal val Res.string.notification_token_storage_fallback: StringResource by lazy {
      StringResource("string:notification_token_storage_fallback", "notification_token_storage_fallback", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 23700, 283),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18462, 191)
      ))
}

/**
 * The longest entries in this group: Japanese 2530 bytes from 21169 to 23698, default 1706 bytes
 * from 16755 to 18460. Reading this resource loads that whole slice.
 */
internal val Res.string.notification_token_storage_fallback_detail: StringResource by lazy {
      StringResource("string:notification_token_storage_fallback_detail", "notification_token_storage_fallback_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 21169, 2530),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16755, 1706)
      ))
}

/**
 * Japanese 264 bytes from 25356 to 25619; default 200 bytes from 19538 to 19737, stored after the
 * `_detail` entry.
 */
internal val Res.string.notification_token_storage_not_persisted: StringResource by lazy {
      StringResource("string:notification_token_storage_not_persisted", "notification_token_storage_not_persisted", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 25356, 264),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19538, 200)
      ))
}

/**
 * Japanese 1371 bytes from 23984 to 25354; default 883 bytes from 18654 to 19536, the
 * second-largest pair here.
 */
internal val Res.string.notification_token_storage_not_persisted_detail: StringResource by lazy {
      StringResource("string:notification_token_storage_not_persisted_detail", "notification_token_storage_not_persisted_detail", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 23984, 1371),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18654, 883)
      ))
}

/**
 * Japanese 150 bytes from 25621 (to 25770); default 126 bytes from 19739 (to 19864).
 */
internal val Res.string.oauth_loopback_success: StringResource by lazy {
      StringResource("string:oauth_loopback_success", "oauth_loopback_success", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 25621, 150),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19739, 126)
      ))
}

/**
 * Held as an ordinary localized string, so each language has its own copy: Japanese 74 bytes from
 * 25772, default 70 bytes from 19866.
 */
internal val Res.string.privacy_policy_url: StringResource by lazy {
      StringResource("string:privacy_policy_url", "privacy_policy_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 25772, 74),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19866, 70)
      ))
}

/**
 * Japanese 70 bytes spanning 25847 to 25916; default 54 bytes spanning 19937 to 19990.
 */
internal val Res.string.settings_cache: StringResource by lazy {
      StringResource("string:settings_cache", "settings_cache", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 25847, 70),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19937, 54)
      ))
}

/**
 * Japanese 105 bytes from 25918 to 26022; default 85 bytes from 19992 to 20076.
 */
internal val Res.string.settings_cloud_abort_connect_confirm_body: StringResource by lazy {
      StringResource("string:settings_cloud_abort_connect_confirm_body", "settings_cloud_abort_connect_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 25918, 105),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19992, 85)
      ))
}

/**
 * Japanese 106 bytes from 26024 to 26129; default 90 bytes from 20078 to 20167.
 */
internal val Res.string.settings_cloud_abort_connect_confirm_title: StringResource by lazy {
      StringResource("string:settings_cloud_abort_connect_confirm_title", "settings_cloud_abort_connect_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26024, 106),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20078, 90)
      ))
}

/**
 * Japanese 118 bytes from 26131 to 26248; default 98 bytes from 20169 to 20266.
 */
internal val Res.string.settings_cloud_disconnect_confirm_body: StringResource by lazy {
      StringResource("string:settings_cloud_disconnect_confirm_body", "settings_cloud_disconnect_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26131, 118),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20169, 98)
      ))
}

/**
 * Japanese 103 bytes from 26250 to 26352; default 75 bytes from 20268 to 20342.
 */
internal val Res.string.settings_cloud_disconnect_confirm_title: StringResource by lazy {
      StringResource("string:settings_cloud_disconnect_confirm_title", "settings_cloud_disconnect_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26250, 103),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20268, 75)
      ))
}

/**
 * Japanese 68 bytes from 26354 to 26421; default 60 bytes from 20344 to 20403.
 */
internal val Res.string.settings_cloud_disconnecting: StringResource by lazy {
      StringResource("string:settings_cloud_disconnecting", "settings_cloud_disconnecting", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26354, 68),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20344, 60)
      ))
}

/**
 * First of the seven phase entries, which sit in key order on disk: Japanese 102 bytes from 26423,
 * default 74 bytes from 20405.
 */
internal val Res.string.settings_cloud_phase_archiving: StringResource by lazy {
      StringResource("string:settings_cloud_phase_archiving", "settings_cloud_phase_archiving", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26423, 102),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20405, 74)
      ))
}

/**
 * Japanese 89 bytes from 26526 to 26614; default 65 bytes from 20480 to 20544.
 */
internal val Res.string.settings_cloud_phase_checking: StringResource by lazy {
      StringResource("string:settings_cloud_phase_checking", "settings_cloud_phase_checking", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26526, 89),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20480, 65)
      ))
}

/**
 * Japanese 88 bytes from 26616 to 26703; default 60 bytes from 20546 to 20605.
 */
internal val Res.string.settings_cloud_phase_downloading: StringResource by lazy {
      StringResource("string:settings_cloud_phase_downloading", "settings_cloud_phase_downloading", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26616, 88),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20546, 60)
      ))
}

/**
 * Japanese 105 bytes from 26705 to 26809; default 77 bytes from 20607 to 20683.
 */
internal val Res.string.settings_cloud_phase_indexing: StringResource by lazy {
      StringResource("string:settings_cloud_phase_indexing", "settings_cloud_phase_indexing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26705, 105),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20607, 77)
      ))
}

/**
 * Japanese 84 bytes from 26811 to 26894; default 56 bytes from 20685 to 20740.
 */
internal val Res.string.settings_cloud_phase_merging: StringResource by lazy {
      StringResource("string:settings_cloud_phase_merging", "settings_cloud_phase_merging", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26811, 84),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20685, 56)
      ))
}

/**
 * Japanese 98 bytes from 26896 to 26993; default 70 bytes from 20742 to 20811.
 */
internal val Res.string.settings_cloud_phase_preparing: StringResource by lazy {
      StringResource("string:settings_cloud_phase_preparing", "settings_cloud_phase_preparing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26896, 98),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20742, 70)
      ))
}

/**
 * Last phase entry: Japanese 86 bytes from 26995 to 27080; default 54 bytes from 20813 to 20866.
 */
internal val Res.string.settings_cloud_phase_uploading: StringResource by lazy {
      StringResource("string:settings_cloud_phase_uploading", "settings_cloud_phase_uploading", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26995, 86),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20813, 54)
      ))
}

/**
 * Japanese 52 bytes from 27082 to 27133; default 44 bytes from 20868 to 20911.
 */
internal val Res.string.settings_cloud_reconnect: StringResource by lazy {
      StringResource("string:settings_cloud_reconnect", "settings_cloud_reconnect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27082, 52),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20868, 44)
      ))
}

/**
 * Stored after its three `_confirm_` entries in both files: Japanese 68 bytes from 27888, default
 * 48 bytes from 21490, each one byte past the confirm title's end.
 */
internal val Res.string.settings_cloud_reset: StringResource by lazy {
      StringResource("string:settings_cloud_reset", "settings_cloud_reset", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27888, 68),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21490, 48)
      ))
}

/**
 * Japanese 59 bytes from 27135 to 27193; default 51 bytes from 20913 to 20963.
 */
internal val Res.string.settings_cloud_reset_confirm_action: StringResource by lazy {
      StringResource("string:settings_cloud_reset_confirm_action", "settings_cloud_reset_confirm_action", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27135, 59),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20913, 51)
      ))
}

/**
 * Japanese 569 bytes from 27195 to 27763; default 445 bytes from 20965 to 21409.
 */
internal val Res.string.settings_cloud_reset_confirm_body: StringResource by lazy {
      StringResource("string:settings_cloud_reset_confirm_body", "settings_cloud_reset_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27195, 569),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20965, 445)
      ))
}

internal val Res.string.settings_cloud_reset_confirm_message: StringResource by lazy {
      StringResource("string:settings_cloud_reset_confirm_message", "settings_cloud_reset_confirm_message", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7450, 252),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6312, 204)
      ))
}

/**
 * Japanese 122 bytes from 27765 to 27886; default 78 bytes from 21411 to 21488.
 */
internal val Res.string.settings_cloud_reset_confirm_title: StringResource by lazy {
      StringResource("string:settings_cloud_reset_confirm_title", "settings_cloud_reset_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27765, 122),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21411, 78)
      ))
}

/**
 * Japanese 64 bytes from 27957 (after `settings_cloud_reset` ends at 27955); default 52 bytes from
 * 21539.
 */
internal val Res.string.settings_cloud_switch_confirm_action: StringResource by lazy {
      StringResource("string:settings_cloud_switch_confirm_action", "settings_cloud_switch_confirm_action", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27957, 64),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21539, 52)
      ))
}

/**
 * Japanese 98 bytes from 28022 to 28119; default 78 bytes from 21592 to 21669.
 */
internal val Res.string.settings_cloud_switch_confirm_body: StringResource by lazy {
      StringResource("string:settings_cloud_switch_confirm_body", "settings_cloud_switch_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28022, 98),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21592, 78)
      ))
}

/**
 * Japanese 87 bytes from 28121 to 28207; default 63 bytes from 21671 to 21733.
 */
internal val Res.string.settings_cloud_switch_confirm_title: StringResource by lazy {
      StringResource("string:settings_cloud_switch_confirm_title", "settings_cloud_switch_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28121, 87),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21671, 63)
      ))
}

/**
 * Stored after every `settings_cloud_sync_*` entry and `settings_cloud_syncing`: Japanese 51 bytes
 * from 29579, default 43 bytes from 22885.
 */
internal val Res.string.settings_cloud_sync: StringResource by lazy {
      StringResource("string:settings_cloud_sync", "settings_cloud_sync", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29579, 51),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22885, 43)
      ))
}

/**
 * Japanese 200 bytes from 28209 to 28408; default 132 bytes from 21735 to 21866.
 */
internal val Res.string.settings_cloud_sync_deferred_network: StringResource by lazy {
      StringResource("string:settings_cloud_sync_deferred_network", "settings_cloud_sync_deferred_network", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28209, 200),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21735, 132)
      ))
}

/**
 * One of the few entries where the Japanese item is shorter: 92 bytes from 28410 against the
 * default 100 bytes from 21868.
 */
internal val Res.string.settings_cloud_sync_hint: StringResource by lazy {
      StringResource("string:settings_cloud_sync_hint", "settings_cloud_sync_hint", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28410, 92),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21868, 100)
      ))
}

/**
 * Japanese 58 bytes from 28503 to 28560; default 50 bytes from 21969 to 22018.
 */
internal val Res.string.settings_cloud_sync_metered_always: StringResource by lazy {
      StringResource("string:settings_cloud_sync_metered_always", "settings_cloud_sync_metered_always", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28503, 58),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21969, 50)
      ))
}

/**
 * Follows its `_hint` entry on disk: Japanese 72 bytes from 29024 to 29095, default 64 bytes from
 * 22434 to 22497.
 */
internal val Res.string.settings_cloud_sync_metered_changes_only: StringResource by lazy {
      StringResource("string:settings_cloud_sync_metered_changes_only", "settings_cloud_sync_metered_changes_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29024, 72),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22434, 64)
      ))
}

/**
 * Japanese 461 bytes from 28562 to 29022; default 413 bytes from 22020 to 22432.
 */
internal val Res.string.settings_cloud_sync_metered_changes_only_hint: StringResource by lazy {
      StringResource("string:settings_cloud_sync_metered_changes_only_hint", "settings_cloud_sync_metered_changes_only_hint", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 28562, 461),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22020, 413)
      ))
}

/**
 * Japanese 100 bytes from 29097 to 29196; default 84 bytes from 22499 to 22582.
 */
internal val Res.string.settings_cloud_sync_metered_mode: StringResource by lazy {
      StringResource("string:settings_cloud_sync_metered_mode", "settings_cloud_sync_metered_mode", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29097, 100),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22499, 84)
      ))
}

/**
 * Japanese 61 bytes from 29198 to 29258; default 49 bytes from 22584 to 22632.
 */
internal val Res.string.settings_cloud_sync_metered_never: StringResource by lazy {
      StringResource("string:settings_cloud_sync_metered_never", "settings_cloud_sync_metered_never", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29198, 61),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22584, 49)
      ))
}

/**
 * Japanese 271 bytes from 29260 to 29530; default 203 bytes from 22634 to 22836.
 */
internal val Res.string.settings_cloud_sync_on_metered_hint: StringResource by lazy {
      StringResource("string:settings_cloud_sync_on_metered_hint", "settings_cloud_sync_on_metered_hint", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29260, 271),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22634, 203)
      ))
}

/**
 * Both items are 46 bytes: Japanese 29532 to 29577, default 22838 to 22883.
 */
internal val Res.string.settings_cloud_syncing: StringResource by lazy {
      StringResource("string:settings_cloud_syncing", "settings_cloud_syncing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29532, 46),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22838, 46)
      ))
}

/**
 * Japanese 68 bytes from 29631 to 29698; default 44 bytes from 22929 to 22972.
 */
internal val Res.string.settings_contact: StringResource by lazy {
      StringResource("string:settings_contact", "settings_contact", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29631, 68),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22929, 44)
      ))
}

/**
 * Both items are 52 bytes: Japanese 29700 to 29751, default 22974 to 23025.
 */
internal val Res.string.settings_data_management: StringResource by lazy {
      StringResource("string:settings_data_management", "settings_data_management", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29700, 52),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22974, 52)
      ))
}

/**
 * On disk `days30` precedes `days7`, which precedes `days90`, because the keys compare character
 * by character and "3" sorts before "7"; Japanese 31 bytes from 29753, default 35 bytes from
 * 23027.
 */
internal val Res.string.settings_days30: StringResource by lazy {
      StringResource("string:settings_days30", "settings_days30", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29753, 31),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23027, 35)
      ))
}

/**
 * Both items are 30 bytes: Japanese 29785 to 29814, default 23063 to 23092.
 */
internal val Res.string.settings_days7: StringResource by lazy {
      StringResource("string:settings_days7", "settings_days7", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29785, 30),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23063, 30)
      ))
}

/**
 * Japanese 31 bytes from 29816 to 29846; default 35 bytes from 23094 to 23128.
 */
internal val Res.string.settings_days90: StringResource by lazy {
      StringResource("string:settings_days90", "settings_days90", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29816, 31),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23094, 35)
      ))
}

/**
 * Japanese 48 bytes from 29848 to 29895; default 44 bytes from 23130 to 23173.
 */
internal val Res.string.settings_dropbox_connect: StringResource by lazy {
      StringResource("string:settings_dropbox_connect", "settings_dropbox_connect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29848, 48),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23130, 44)
      ))
}

/**
 * Japanese 55 bytes from 29897 to 29951; default 51 bytes from 23175 to 23225.
 */
internal val Res.string.settings_dropbox_disconnect: StringResource by lazy {
      StringResource("string:settings_dropbox_disconnect", "settings_dropbox_disconnect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29897, 55),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23175, 51)
      ))
}

/**
 * Japanese 81 bytes from 29953 to 30033; default 49 bytes from 23227 to 23275.
 */
internal val Res.string.settings_export_error: StringResource by lazy {
      StringResource("string:settings_export_error", "settings_export_error", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 29953, 81),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23227, 49)
      ))
}

/**
 * Japanese 64 bytes from 30035 to 30098; default 44 bytes from 23277 to 23320.
 */
internal val Res.string.settings_export_opml: StringResource by lazy {
      StringResource("string:settings_export_opml", "settings_export_opml", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30035, 64),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23277, 44)
      ))
}

/**
 * Japanese 71 bytes from 30100 to 30170; default 43 bytes from 23322 to 23364.
 */
internal val Res.string.settings_export_success: StringResource by lazy {
      StringResource("string:settings_export_success", "settings_export_success", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30100, 71),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23322, 43)
      ))
}

/**
 * Japanese 31 bytes from 30172 to 30202; default 35 bytes from 23366 to 23400.
 */
internal val Res.string.settings_font_large: StringResource by lazy {
      StringResource("string:settings_font_large", "settings_font_large", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30172, 31),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23366, 35)
      ))
}

/**
 * Both items are 36 bytes: Japanese 30204 to 30239, default 23402 to 23437.
 */
internal val Res.string.settings_font_medium: StringResource by lazy {
      StringResource("string:settings_font_medium", "settings_font_medium", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30204, 36),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23402, 36)
      ))
}

/**
 * Japanese 46 bytes from 30241 to 30286; default 38 bytes from 23439 to 23476.
 */
internal val Res.string.settings_font_size: StringResource by lazy {
      StringResource("string:settings_font_size", "settings_font_size", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30241, 46),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23439, 38)
      ))
}

/**
 * Japanese 31 bytes from 30288 to 30318; default 35 bytes from 23478 to 23512.
 */
internal val Res.string.settings_font_small: StringResource by lazy {
      StringResource("string:settings_font_small", "settings_font_small", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30288, 31),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23478, 35)
      ))
}

/**
 * Japanese 36 bytes from 30320 to 30355; default 32 bytes from 23514 to 23545.
 */
internal val Res.string.settings_font_xlarge: StringResource by lazy {
      StringResource("string:settings_font_xlarge", "settings_font_xlarge", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30320, 36),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23514, 32)
      ))
}

/**
 * Japanese 53 bytes from 30357 to 30409; default 49 bytes from 23547 to 23595.
 */
internal val Res.string.settings_google_drive_connect: StringResource by lazy {
      StringResource("string:settings_google_drive_connect", "settings_google_drive_connect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30357, 53),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23547, 49)
      ))
}

/**
 * Japanese 60 bytes from 30411 to 30470; default 56 bytes from 23597 to 23652.
 */
internal val Res.string.settings_google_drive_disconnect: StringResource by lazy {
      StringResource("string:settings_google_drive_disconnect", "settings_google_drive_disconnect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30411, 60),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23597, 56)
      ))
}

/**
 * Japanese 77 bytes from 30472 to 30548; default 49 bytes from 23654 to 23702.
 */
internal val Res.string.settings_import_error: StringResource by lazy {
      StringResource("string:settings_import_error", "settings_import_error", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30472, 77),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23654, 49)
      ))
}

/**
 * Japanese 60 bytes from 30550 to 30609; default 44 bytes from 23704 to 23747.
 */
internal val Res.string.settings_import_opml: StringResource by lazy {
      StringResource("string:settings_import_opml", "settings_import_opml", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30550, 60),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23704, 44)
      ))
}

/**
 * Both items are 52 bytes: Japanese 30611 to 30662, default 23749 to 23800.
 */
internal val Res.string.settings_last_synced: StringResource by lazy {
      StringResource("string:settings_last_synced", "settings_last_synced", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30611, 52),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23749, 52)
      ))
}

/**
 * Japanese 73 bytes from 30664 to 30736; default 53 bytes from 23802 to 23854.
 */
internal val Res.string.settings_licenses: StringResource by lazy {
      StringResource("string:settings_licenses", "settings_licenses", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30664, 73),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23802, 53)
      ))
}

/**
 * Japanese 50 bytes from 30738 to 30787; default 46 bytes from 23856 to 23901.
 */
internal val Res.string.settings_nextcloud_connect: StringResource by lazy {
      StringResource("string:settings_nextcloud_connect", "settings_nextcloud_connect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30738, 50),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23856, 46)
      ))
}

/**
 * Japanese 57 bytes from 30789 to 30845; default 53 bytes from 23903 to 23955.
 */
internal val Res.string.settings_nextcloud_disconnect: StringResource by lazy {
      StringResource("string:settings_nextcloud_disconnect", "settings_nextcloud_disconnect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30789, 57),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23903, 53)
      ))
}

/**
 * Japanese 242 bytes from 30847 to 31088; default 190 bytes from 23957 to 24146.
 */
internal val Res.string.settings_notification_blocked_hint: StringResource by lazy {
      StringResource("string:settings_notification_blocked_hint", "settings_notification_blocked_hint", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 30847, 242),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23957, 190)
      ))
}

/**
 * The default item (81 bytes from 24148) is longer than the Japanese one (77 bytes from 31090).
 */
internal val Res.string.settings_notification_enabled: StringResource by lazy {
      StringResource("string:settings_notification_enabled", "settings_notification_enabled", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31090, 77),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24148, 81)
      ))
}

/**
 * The default item is again the longer one: 86 bytes from 24230, against 78 bytes from 31168 for
 * Japanese.
 */
internal val Res.string.settings_notification_open_system_settings: StringResource by lazy {
      StringResource("string:settings_notification_open_system_settings", "settings_notification_open_system_settings", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31168, 78),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24230, 86)
      ))
}

/**
 * Japanese 49 bytes from 31247 to 31295; default 45 bytes from 24317 to 24361.
 */
internal val Res.string.settings_onedrive_connect: StringResource by lazy {
      StringResource("string:settings_onedrive_connect", "settings_onedrive_connect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31247, 49),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24317, 45)
      ))
}

/**
 * Japanese 56 bytes from 31297 to 31352; default 52 bytes from 24363 to 24414.
 */
internal val Res.string.settings_onedrive_disconnect: StringResource by lazy {
      StringResource("string:settings_onedrive_disconnect", "settings_onedrive_disconnect", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31297, 56),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24363, 52)
      ))
}

/**
 * Japanese 71 bytes from 31354 to 31424; default 51 bytes from 24416 to 24466.
 */
internal val Res.string.settings_privacy_policy: StringResource by lazy {
      StringResource("string:settings_privacy_policy", "settings_privacy_policy", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31354, 71),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24416, 51)
      ))
}

/**
 * Japanese 65 bytes from 31426 to 31490; default 45 bytes from 24468 to 24512.
 */
internal val Res.string.settings_project_page: StringResource by lazy {
      StringResource("string:settings_project_page", "settings_project_page", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31426, 65),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24468, 45)
      ))
}

/**
 * Japanese 85 bytes from 31492 to 31576; default 53 bytes from 24514 to 24566.
 */
internal val Res.string.settings_read_timeout: StringResource by lazy {
      StringResource("string:settings_read_timeout", "settings_read_timeout", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31492, 85),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24514, 53)
      ))
}

/**
 * Japanese 42 bytes from 31578 to 31619; default 34 bytes from 24568 to 24601.
 */
internal val Res.string.settings_refresh_hour1: StringResource by lazy {
      StringResource("string:settings_refresh_hour1", "settings_refresh_hour1", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31578, 42),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24568, 34)
      ))
}

/**
 * Same lengths as `settings_refresh_hour1`: Japanese 42 bytes from 31621, default 34 bytes from
 * 24603.
 */
internal val Res.string.settings_refresh_hour3: StringResource by lazy {
      StringResource("string:settings_refresh_hour3", "settings_refresh_hour3", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31621, 42),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24603, 34)
      ))
}

/**
 * Japanese 65 bytes from 31664 to 31728; default 61 bytes from 24638 to 24698.
 */
internal val Res.string.settings_refresh_interval: StringResource by lazy {
      StringResource("string:settings_refresh_interval", "settings_refresh_interval", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31664, 65),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24638, 61)
      ))
}

/**
 * Both items are 39 bytes: Japanese 31730 to 31768, default 24700 to 24738.
 */
internal val Res.string.settings_refresh_manual: StringResource by lazy {
      StringResource("string:settings_refresh_manual", "settings_refresh_manual", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31730, 39),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24700, 39)
      ))
}

/**
 * Japanese 38 bytes from 31770 to 31807; default 34 bytes from 24740 to 24773.
 */
internal val Res.string.settings_refresh_min15: StringResource by lazy {
      StringResource("string:settings_refresh_min15", "settings_refresh_min15", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31770, 38),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24740, 34)
      ))
}

/**
 * Japanese 38 bytes from 31809 to 31846; default 34 bytes from 24775 to 24808.
 */
internal val Res.string.settings_refresh_min30: StringResource by lazy {
      StringResource("string:settings_refresh_min30", "settings_refresh_min30", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31809, 38),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24775, 34)
      ))
}

/**
 * The three seconds entries are all 34 bytes in Japanese and 30 in the default file; this one
 * starts at 31848 and 24810.
 */
internal val Res.string.settings_seconds10: StringResource by lazy {
      StringResource("string:settings_seconds10", "settings_seconds10", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31848, 34),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24810, 30)
      ))
}

/**
 * Starts at 31883 in the Japanese file and 24841 in the default one, each one byte after
 * `settings_seconds10` ends.
 */
internal val Res.string.settings_seconds30: StringResource by lazy {
      StringResource("string:settings_seconds30", "settings_seconds30", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31883, 34),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24841, 30)
      ))
}

/**
 * Japanese bytes 31918 to 31951, default bytes 24872 to 24901.
 */
internal val Res.string.settings_seconds60: StringResource by lazy {
      StringResource("string:settings_seconds60", "settings_seconds60", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31918, 34),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24872, 30)
      ))
}

internal val Res.string.settings_tab_data: StringResource by lazy {
      StringResource("string:settings_tab_data", "settings_tab_data", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31953, 37),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6517, 33)
      ))
}

internal val Res.string.settings_tab_general: StringResource by lazy {
      StringResource("string:settings_tab_general", "settings_tab_general", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7703, 36),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6551, 40)
      ))
}

internal val Res.string.settings_tab_notifications: StringResource by lazy {
      StringResource("string:settings_tab_notifications", "settings_tab_notifications", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 31991, 42),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6592, 54)
      ))
}

internal val Res.string.settings_title: StringResource by lazy {
      StringResource("string:settings_title", "settings_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7740, 30),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24903, 34)
      ))
}

internal val Res.string.settings_updates: StringResource by lazy {
      StringResource("string:settings_updates", "settings_updates", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32034, 48),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6647, 36)
      ))
}

/**
 * Prefix joined to each item path, so `"${MD}values-ja/strings.commonMain.cvr"` becomes
 * `composeResources/works.merc.keryx.app.resources/values-ja/strings.commonMain.cvr`. As a `const
 * val` it is fixed at compile time, so the lazy initialisers above can read it even though it is
 * declared last.
 */
private const val MD: String = "composeResources/works.merc.keryx.app.resources/"
