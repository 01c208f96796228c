/*
 * Declares a batch of localized string resources for the Compose resources library, each one a
 * lazily built StringResource that points at byte ranges in two compiled string files: a Japanese
 * one and an unqualified default. Each resource holds two ResourceItems, one tagged with the
 * Japanese language qualifier and one with an empty qualifier set, so the library can pick the
 * Japanese text for a Japanese locale and otherwise use the default item. Each item records the
 * file path, a byte offset and a byte length, and the text is read from that range. The collector
 * function at the end reads every property and puts it in a caller-supplied map under its key,
 * which also builds every lazy value.
 */
package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Common path prefix for both files. Every ResourceItem below builds its path as this prefix plus
 * "values/" or "values-ja/", so changing it moves all 66 items at once.
 */
private const val MD = "composeResources/works.merc.keryx.app.resources/"

/**
 * The delegate is Kotlin's default lazy, which is synchronized, so the StringResource is built
 * once on first access and the same instance is returned afterwards. Each property below follows
 * this pattern.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_abort_connect_confirm_body: StringResource by lazy {
      // The first argument is the key with a "string:" prefix and the second is the bare key,
      // which matches the property name. The two items differ only in qualifiers, path, offset and
      // length.
      StringResource("string:setup_abort_connect_confirm_body", "setup_abort_connect_confirm_body", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7771, 104),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24938, 96)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_abort_connect_confirm_title: StringResource by lazy {
      // In the Japanese file this entry comes right after setup_abort_connect_confirm_body (7771 +
      // 104 + 1 = 7876). In the default file it starts at 6684, far from the body's 24938. Each
      // file has its own order, so an offset in one file says nothing about the other file.
      StringResource("string:setup_abort_connect_confirm_title", "setup_abort_connect_confirm_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7876, 81),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6684, 65)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_auth_failed: StringResource by lazy {
      // The Japanese range is 125 bytes against 69 in the default file. Lengths are counted per
      // file and per language, so the same key can have very different sizes.
      StringResource("string:setup_auth_failed", "setup_auth_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7958, 125),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6750, 69)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_choose_mode: StringResource by lazy {
      StringResource("string:setup_choose_mode", "setup_choose_mode", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8084, 105),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6820, 93)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_cloud_sync_section_desc: StringResource by lazy {
      StringResource("string:setup_cloud_sync_section_desc", "setup_cloud_sync_section_desc", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8190, 205),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6914, 173)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_cloud_sync_section_title: StringResource by lazy {
      // In the default file this follows setup_abort_connect_confirm_body (24938 + 96 + 1 =
      // 25035), not setup_cloud_sync_section_desc. The desc entry ends at 6914 + 173 = 7087.
      StringResource("string:setup_cloud_sync_section_title", "setup_cloud_sync_section_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8396, 62),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25035, 54)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_connecting: StringResource by lazy {
      // Both ranges continue their file's chain. Japanese: 8396 + 62 + 1 = 8459. Default: 25035 +
      // 54 + 1 = 25090.
      StringResource("string:setup_connecting", "setup_connecting", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8459, 56),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25090, 44)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_dropbox: StringResource by lazy {
      StringResource("string:setup_dropbox", "setup_dropbox", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8516, 53),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25135, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_google_drive: StringResource by lazy {
      // Its Japanese entry does not follow setup_dropbox's, which would begin at 8516 + 53 + 1 =
      // 8570. It starts at 32083 instead, so alphabetical neighbours here need not be neighbours
      // in the file.
      StringResource("string:setup_google_drive", "setup_google_drive", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32083, 62),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25181, 58)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_local_desc: StringResource by lazy {
      // From here on the Japanese offsets chain again: 32083 + 62 + 1 = 32146.
      StringResource("string:setup_local_desc", "setup_local_desc", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32146, 80),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25240, 52)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_local_only: StringResource by lazy {
      StringResource("string:setup_local_only", "setup_local_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32227, 60),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25293, 48)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_nextcloud: StringResource by lazy {
      StringResource("string:setup_nextcloud", "setup_nextcloud", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32288, 55),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25342, 51)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_onedrive: StringResource by lazy {
      StringResource("string:setup_onedrive", "setup_onedrive", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32344, 54),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25394, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.setup_title: StringResource by lazy {
      // Adjacent in both files: Japanese 32344 + 54 + 1 = 32399, default 25394 + 46 + 1 = 25441.
      StringResource("string:setup_title", "setup_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32399, 47),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25441, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.terms_url: StringResource by lazy {
      // Only the file range is stored here; the text at that range is whatever the file holds at
      // 32447 or 25485.
      StringResource("string:terms_url", "terms_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32447, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25485, 57)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.time_now: StringResource by lazy {
      StringResource("string:time_now", "time_now", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32509, 32),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25543, 28)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_hide: StringResource by lazy {
      // Start of a run of adjacent entries in both files. Default: 25572 + 25 + 1 = 25598, where
      // tray_quit begins. Japanese: 32542 + 29 + 1 = 32572.
      StringResource("string:tray_hide", "tray_hide", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32542, 29),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25572, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_quit: StringResource by lazy {
      StringResource("string:tray_quit", "tray_quit", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32572, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25598, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_show: StringResource by lazy {
      // Default 25598 + 25 + 1 = 25624 and Japanese 32572 + 25 + 1 = 32598, so both follow
      // tray_quit directly.
      StringResource("string:tray_show", "tray_show", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32598, 25),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25624, 25)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_tooltip_unread: StringResource by lazy {
      // This range ends where tray_update_downloading begins (25650 + 43 + 1 = 25694). Each item
      // reads a fixed byte range, so if an entry's length in a file changes, every later offset in
      // that file has to shift with it. Otherwise the reads start mid-entry.
      StringResource("string:tray_tooltip_unread", "tray_tooltip_unread", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32624, 43),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25650, 43)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_download: StringResource by lazy {
      // The Japanese file has the same ordering as the default: tray_update_downloading ends right
      // before this entry (32668 + 71 + 1 = 32740).
      StringResource("string:tray_update_download", "tray_update_download", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32740, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25754, 56)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_downloading: StringResource by lazy {
      // Offsets follow the order of entries in the file, not the order of these properties. Here
      // tray_update_downloading (25694 + 59 + 1 = 25754) comes right before tray_update_download,
      // although it is declared after it.
      StringResource("string:tray_update_downloading", "tray_update_downloading", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32668, 71),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25694, 59)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_failed: StringResource by lazy {
      // Default 25811 = 25754 + 56 + 1, so this follows tray_update_download. Japanese 32829 =
      // 32740 + 88 + 1 follows the same way.
      StringResource("string:tray_update_failed", "tray_update_failed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32829, 78),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25811, 46)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_restart: StringResource by lazy {
      StringResource("string:tray_update_restart", "tray_update_restart", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32908, 83),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25858, 63)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.tray_update_verifying: StringResource by lazy {
      // Default 25922 = 25858 + 63 + 1, right after tray_update_restart. In both files the length
      // is 45.
      StringResource("string:tray_update_verifying", "tray_update_verifying", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 32992, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25922, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_manual_only: StringResource by lazy {
      StringResource("string:update_available_manual_only", "update_available_manual_only", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33038, 88),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25968, 64)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_available_notification: StringResource by lazy {
      StringResource("string:update_available_notification", "update_available_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33127, 105),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26033, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_check_for_update: StringResource by lazy {
      // The chain continues in both files. Default: 26033 + 77 + 1 = 26111. Japanese: 33127 + 105
      // + 1 = 33233.
      StringResource("string:update_check_for_update", "update_check_for_update", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33233, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26111, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_checking: StringResource by lazy {
      // Here the default range (55) is longer than the Japanese one (51). Neither file's length
      // predicts the other's.
      StringResource("string:update_checking", "update_checking", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33293, 51),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26167, 55)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_installing: StringResource by lazy {
      StringResource("string:update_installing", "update_installing", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33345, 61),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26223, 45)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_ready_notification: StringResource by lazy {
      StringResource("string:update_ready_notification", "update_ready_notification", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33407, 101),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26269, 77)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.update_up_to_date: StringResource by lazy {
      // Default 26347 = 26269 + 77 + 1, following update_ready_notification. Japanese 33509 =
      // 33407 + 101 + 1.
      StringResource("string:update_up_to_date", "update_up_to_date", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33509, 45),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26347, 41)
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.website_url: StringResource by lazy {
      // Default 26389 = 26347 + 41 + 1 and Japanese 33555 = 33509 + 45 + 1, so it directly follows
      // update_up_to_date in both files.
      StringResource("string:website_url", "website_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 33555, 59),
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26389, 59)
      ))
    }

/**
 * Marked with the opt-in marker itself rather than opting in, so any caller must opt in to
 * InternalResourceApi too. Each put reads a property, which builds that lazy StringResource if it
 * has not been built yet. Calling this once therefore builds all 33 resources. Because it uses
 * MutableMap.put, an existing entry under the same key in the passed map is replaced.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // Each map key is the same string as the resource's second constructor argument and its property
  // name. A mismatched key here would store the resource under a name different from its own key.
  map.put("setup_abort_connect_confirm_body", Res.string.setup_abort_connect_confirm_body)
  map.put("setup_abort_connect_confirm_title", Res.string.setup_abort_connect_confirm_title)
  map.put("setup_auth_failed", Res.string.setup_auth_failed)
  map.put("setup_choose_mode", Res.string.setup_choose_mode)
  map.put("setup_cloud_sync_section_desc", Res.string.setup_cloud_sync_section_desc)
  map.put("setup_cloud_sync_section_title", Res.string.setup_cloud_sync_section_title)
  map.put("setup_connecting", Res.string.setup_connecting)
  map.put("setup_dropbox", Res.string.setup_dropbox)
  map.put("setup_google_drive", Res.string.setup_google_drive)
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
  // The order of puts does not matter for the map. This pair is registered in name order, even
  // though tray_update_downloading comes first in both files.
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
  // Last of 33 puts, one per property above. A property added to this file without a matching put
  // stays usable directly but is absent from the map this function fills.
  map.put("website_url", Res.string.website_url)
}
