package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every resource path is built from this prefix, so it must match the directory the resource files
 * are packaged under. A mismatch leaves every string below unreadable at run time.
 */
private const val MD = "composeResources/works.merc.keryx.app.resources/"

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_abort_connect_confirm_body: StringResource by lazy {
      StringResource("string:setup_abort_connect_confirm_body", "setup_abort_connect_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32151, 104),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25105, 96)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_abort_connect_confirm_title: StringResource by lazy {
      StringResource("string:setup_abort_connect_confirm_title", "setup_abort_connect_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32256, 81),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25202, 65)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_auth_failed: StringResource by lazy {
      StringResource("string:setup_auth_failed", "setup_auth_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32338, 125),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25268, 69)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_choose_mode: StringResource by lazy {
      StringResource("string:setup_choose_mode", "setup_choose_mode", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32464, 105),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25338, 93)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_cloud_sync_section_desc: StringResource by lazy {
      StringResource("string:setup_cloud_sync_section_desc", "setup_cloud_sync_section_desc", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32570, 205),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25432, 173)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_cloud_sync_section_title: StringResource by lazy {
      StringResource("string:setup_cloud_sync_section_title", "setup_cloud_sync_section_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32776, 62),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25606, 54)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_connecting: StringResource by lazy {
      StringResource("string:setup_connecting", "setup_connecting", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32839, 56),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25661, 44)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_dropbox: StringResource by lazy {
      StringResource("string:setup_dropbox", "setup_dropbox", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32896, 53),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25706, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_google_drive: StringResource by lazy {
      StringResource("string:setup_google_drive", "setup_google_drive", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32950, 62),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25752, 58)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_local_desc: StringResource by lazy {
      // The first argument is the id with its "string:" prefix; the second is the bare key. The
      // key must match the key used in the collector map below and in the resource files.
      StringResource("string:setup_local_desc", "setup_local_desc", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33013, 80),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25811, 52)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_local_only: StringResource by lazy {
      StringResource("string:setup_local_only", "setup_local_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33094, 60),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25864, 48)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_nextcloud: StringResource by lazy {
      StringResource("string:setup_nextcloud", "setup_nextcloud", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33155, 55),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25913, 51)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_onedrive: StringResource by lazy {
      StringResource("string:setup_onedrive", "setup_onedrive", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33211, 54),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25965, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_title: StringResource by lazy {
      StringResource("string:setup_title", "setup_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33266, 47),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26012, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.terms_url: StringResource by lazy {
      StringResource("string:terms_url", "terms_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33314, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26056, 57)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.time_now: StringResource by lazy {
      StringResource("string:time_now", "time_now", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33376, 32),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26114, 28)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_hide: StringResource by lazy {
      StringResource("string:tray_hide", "tray_hide", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33409, 29),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26143, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_quit: StringResource by lazy {
      // The default and "ja" entries differ in length for most strings, so neither offset can be
      // derived from the other. Each language's offsets advance independently.
      StringResource("string:tray_quit", "tray_quit", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33439, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26169, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_show: StringResource by lazy {
      StringResource("string:tray_show", "tray_show", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33465, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26195, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_tooltip_unread: StringResource by lazy {
      StringResource("string:tray_tooltip_unread", "tray_tooltip_unread", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33491, 43),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26221, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_download: StringResource by lazy {
      StringResource("string:tray_update_download", "tray_update_download", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33607, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26325, 56)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_downloading: StringResource by lazy {
      // Offsets follow the order of entries in the file, not the order of these properties. Here
      // tray_update_downloading (26265 + 59 + 1 = 26325) comes right before tray_update_download,
      // although it is declared after it.
      StringResource("string:tray_update_downloading", "tray_update_downloading", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33535, 71),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26265, 59)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_failed: StringResource by lazy {
      StringResource("string:tray_update_failed", "tray_update_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33696, 78),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26382, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_restart: StringResource by lazy {
      StringResource("string:tray_update_restart", "tray_update_restart", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33775, 83),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26429, 63)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_verifying: StringResource by lazy {
      StringResource("string:tray_update_verifying", "tray_update_verifying", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33859, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26493, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_manual_only: StringResource by lazy {
      StringResource("string:update_available_manual_only", "update_available_manual_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33905, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26539, 64)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_notification: StringResource by lazy {
      StringResource("string:update_available_notification", "update_available_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33994, 105),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26604, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_check_for_update: StringResource by lazy {
      StringResource("string:update_check_for_update", "update_check_for_update", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34100, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26682, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_checking: StringResource by lazy {
      StringResource("string:update_checking", "update_checking", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34160, 51),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26738, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_installing: StringResource by lazy {
      StringResource("string:update_installing", "update_installing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34212, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26794, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_ready_notification: StringResource by lazy {
      StringResource("string:update_ready_notification", "update_ready_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34274, 101),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26840, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_up_to_date: StringResource by lazy {
      StringResource("string:update_up_to_date", "update_up_to_date", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34376, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26918, 41)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.website_url: StringResource by lazy {
      StringResource("string:website_url", "website_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 34422, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26960, 59)
      ))
    }

/**
 * The annotation requires callers to opt in to the internal resource API, as the property
 * declarations above do.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  map.put("setup_abort_connect_confirm_body", Res.string.setup_abort_connect_confirm_body)
  map.put("setup_abort_connect_confirm_title", Res.string.setup_abort_connect_confirm_title)
  map.put("setup_auth_failed", Res.string.setup_auth_failed)
  map.put("setup_choose_mode", Res.string.setup_choose_mode)
  map.put("setup_cloud_sync_section_desc", Res.string.setup_cloud_sync_section_desc)
  map.put("setup_cloud_sync_section_title", Res.string.setup_cloud_sync_section_title)
  map.put("setup_connecting", Res.string.setup_connecting)
  map.put("setup_dropbox", Res.string.setup_dropbox)
  map.put("setup_google_drive", Res.string.setup_google_drive)
  // Keys are written as literals and must stay identical to the property names and keys above. A
  // typo here registers a resource under a name nothing looks up.
  map.put("setup_local_desc", Res.string.setup_local_desc)
  map.put("setup_local_only", Res.string.setup_local_only)
  map.put("setup_nextcloud", Res.string.setup_nextcloud)
  map.put("setup_onedrive", Res.string.setup_onedrive)
  map.put("setup_title", Res.string.setup_title)
  map.put("terms_url", Res.string.terms_url)
  map.put("time_now", Res.string.time_now)
  map.put("tray_hide", Res.string.tray_hide)
  map.put("tray_quit", Res.string.tray_quit)
  map.put("tray_show", Res.string.tray_show)
  map.put("tray_tooltip_unread", Res.string.tray_tooltip_unread)
  map.put("tray_update_download", Res.string.tray_update_download)
  map.put("tray_update_downloading", Res.string.tray_update_downloading)
  map.put("tray_update_failed", Res.string.tray_update_failed)
  map.put("tray_update_restart", Res.string.tray_update_restart)
  map.put("tray_update_verifying", Res.string.tray_update_verifying)
  map.put("update_available_manual_only", Res.string.update_available_manual_only)
  map.put("update_available_notification", Res.string.update_available_notification)
  map.put("update_check_for_update", Res.string.update_check_for_update)
  map.put("update_checking", Res.string.update_checking)
  map.put("update_installing", Res.string.update_installing)
  map.put("update_ready_notification", Res.string.update_ready_notification)
  map.put("update_up_to_date", Res.string.update_up_to_date)
  map.put("website_url", Res.string.website_url)
}
