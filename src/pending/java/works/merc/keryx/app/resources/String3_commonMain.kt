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
internal val Res.string.setup_local_desc: StringResource by lazy {
      // The first argument is the id with its "string:" prefix; the second is the bare key. The
      // key must match the key used in the collector map below and in the resource files.
      StringResource("string:setup_local_desc", "setup_local_desc", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26132, 80),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20937, 52)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_local_only: StringResource by lazy {
      StringResource("string:setup_local_only", "setup_local_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26213, 60),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20990, 48)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_onedrive: StringResource by lazy {
      StringResource("string:setup_onedrive", "setup_onedrive", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26274, 54),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21039, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_title: StringResource by lazy {
      StringResource("string:setup_title", "setup_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26329, 47),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21086, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.terms_url: StringResource by lazy {
      StringResource("string:terms_url", "terms_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26377, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21130, 57)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.time_now: StringResource by lazy {
      StringResource("string:time_now", "time_now", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26439, 32),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21188, 28)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_hide: StringResource by lazy {
      StringResource("string:tray_hide", "tray_hide", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26472, 29),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21217, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_quit: StringResource by lazy {
      // The default and "ja" entries differ in length for most strings, so neither offset can be
      // derived from the other. Each language's offsets advance independently.
      StringResource("string:tray_quit", "tray_quit", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26502, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21243, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_show: StringResource by lazy {
      StringResource("string:tray_show", "tray_show", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26528, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21269, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_tooltip_unread: StringResource by lazy {
      StringResource("string:tray_tooltip_unread", "tray_tooltip_unread", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26554, 43),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21295, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_download: StringResource by lazy {
      StringResource("string:tray_update_download", "tray_update_download", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26670, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21399, 56)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_downloading: StringResource by lazy {
      // Offsets follow the order of entries in the file, not the order of these properties. Here
      // tray_update_downloading (21339 + 59 + 1 = 21399) comes right before tray_update_download,
      // although it is declared after it.
      StringResource("string:tray_update_downloading", "tray_update_downloading", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26598, 71),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21339, 59)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_failed: StringResource by lazy {
      StringResource("string:tray_update_failed", "tray_update_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26759, 78),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21456, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_restart: StringResource by lazy {
      StringResource("string:tray_update_restart", "tray_update_restart", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26838, 83),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21503, 63)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_verifying: StringResource by lazy {
      StringResource("string:tray_update_verifying", "tray_update_verifying", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26922, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21567, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_manual_only: StringResource by lazy {
      StringResource("string:update_available_manual_only", "update_available_manual_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 26968, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21613, 64)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_notification: StringResource by lazy {
      StringResource("string:update_available_notification", "update_available_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27057, 105),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21678, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_check_for_update: StringResource by lazy {
      StringResource("string:update_check_for_update", "update_check_for_update", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27163, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21756, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_checking: StringResource by lazy {
      StringResource("string:update_checking", "update_checking", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27223, 51),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21812, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_installing: StringResource by lazy {
      StringResource("string:update_installing", "update_installing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27275, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21868, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_ready_notification: StringResource by lazy {
      StringResource("string:update_ready_notification", "update_ready_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27337, 101),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21914, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_up_to_date: StringResource by lazy {
      StringResource("string:update_up_to_date", "update_up_to_date", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27439, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21992, 41)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.website_url: StringResource by lazy {
      StringResource("string:website_url", "website_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 27485, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22034, 59)
      ))
    }

/**
 * The annotation requires callers to opt in to the internal resource API, as the property
 * declarations above do.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // Keys are written as literals and must stay identical to the property names and keys above. A
  // typo here registers a resource under a name nothing looks up.
  map.put("setup_local_desc", Res.string.setup_local_desc)
  map.put("setup_local_only", Res.string.setup_local_only)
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
