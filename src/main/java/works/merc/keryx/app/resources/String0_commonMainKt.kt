/*
 * Defines one StringResource per text key as an extension property on Res.string. Each resource
 * points at a byte range in a Japanese strings.commonMain.cvr file and a byte range in a default
 * one, both under the MD prefix. A resource is built the first time its property is read. When a
 * string is looked up, the resource library uses the item whose LanguageQualifier matches the
 * current locale and falls back to the item with an empty qualifier set.
 * _collectCommonMainString0Resources copies every property into a map supplied by the caller,
 * keyed by its plain key, and reading each property there runs every lazy block. The file-level
 * opt-in is needed because ResourceItem and the StringResource constructor are marked
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem below. With it, the Japanese path becomes
 * composeResources/works.merc.keryx.app.resources/values-ja/strings.commonMain.cvr, and the
 * default path is the same with values/ in place of values-ja/. The constant is private, so
 * renaming it affects only this file.
 */
private const val MD: String = "composeResources/works.merc.keryx.app.resources/"
/**
 * The lazy delegate builds this value once, on first read. Its default mode synchronizes, so
 * concurrent first reads still create a single instance. The third and fourth ResourceItem
 * arguments are a byte offset and a byte length inside the .cvr file. The Japanese item reads 45
 * bytes from 636, which is bytes 636 through 680 (636 + 45 − 1). The default item reads 41 bytes
 * from 809, through 849. If an offset or length does not match the file, the lookup returns the
 * wrong bytes, not a missing key.
 */
public val Res.string.accessibility_checked: StringResource by lazy {
      // The first argument is the id, which in every entry here is "string:" followed by the key.
      // The second is the bare key that _collectCommonMainString0Resources uses as its map key, so
      // keep both in step when renaming. The item qualified with LanguageQualifier("ja") is chosen
      // when the locale language is Japanese. The item with an empty qualifier set serves every
      // other locale.
      StringResource("string:accessibility_checked", "accessibility_checked", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 636, 45),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 809, 41),
      ))
}

/**
 * The Japanese bytes 682 through 724 (43 bytes) start one byte after the checked entry ends at
 * 680. The default bytes 851 through 897 (47 bytes) likewise follow 849 with one byte between.
 * Most neighbouring ranges below keep that same one-byte spacing.
 */
public val Res.string.accessibility_unchecked: StringResource by lazy {
      StringResource("string:accessibility_unchecked", "accessibility_unchecked", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 682, 43),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 851, 47),
      ))
}

/**
 * This entry sits far along both files: Japanese bytes 7377 through 7448 (72 bytes) and default
 * bytes 6251 through 6310 (60 bytes). Both lie past the ranges of every other entry declared here,
 * so offsets do not follow declaration order.
 */
public val Res.string.action_open_cloud_management: StringResource by lazy {
      StringResource("string:action_open_cloud_management", "action_open_cloud_management", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7377, 72),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6251, 60),
      ))
}

/**
 * Both items are 24 bytes: Japanese 726 through 749 and default 899 through 922. The length counts
 * file bytes, not characters.
 */
public val Res.string.app_name: StringResource by lazy {
      StringResource("string:app_name", "app_name", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 726, 24),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 899, 24),
      ))
}

/**
 * Japanese 751 through 831 (81 bytes); default 924 through 996 (73 bytes). As in most entries
 * below, the Japanese record is the longer one.
 */
public val Res.string.apple_add_feed_partial_result: StringResource by lazy {
      StringResource("string:apple_add_feed_partial_result", "apple_add_feed_partial_result", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 751, 81),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 924, 73),
      ))
}

/**
 * Japanese 833 through 884 (52 bytes); default 998 through 1037 (40 bytes).
 */
public val Res.string.apple_clear_text: StringResource by lazy {
      StringResource("string:apple_clear_text", "apple_clear_text", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 833, 52),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 998, 40),
      ))
}

/**
 * Japanese 886 through 961 (76 bytes); default 1039 through 1102 (64 bytes).
 */
public val Res.string.apple_menu_check_for_updates: StringResource by lazy {
      StringResource("string:apple_menu_check_for_updates", "apple_menu_check_for_updates", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 886, 76),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1039, 64),
      ))
}

/**
 * Japanese 963 + 93 − 1 = 1055, so bytes 963 through 1055. Default 1104 + 85 − 1 = 1188, so bytes
 * 1104 through 1188.
 */
public val Res.string.apple_settings_auto_check_updates: StringResource by lazy {
      StringResource("string:apple_settings_auto_check_updates", "apple_settings_auto_check_updates", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 963, 93),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1104, 85),
      ))
}

/**
 * Both records are 35 bytes: Japanese 1057 through 1091, default 1190 through 1224.
 */
public val Res.string.apple_settings_done: StringResource by lazy {
      StringResource("string:apple_settings_done", "apple_settings_done", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1057, 35),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1190, 35),
      ))
}

/**
 * Here the default record is the longer one: 37 bytes at 1226 through 1262, against 33 Japanese
 * bytes at 1093 through 1125.
 */
public val Res.string.apple_tag_color_amber: StringResource by lazy {
      StringResource("string:apple_tag_color_amber", "apple_tag_color_amber", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1093, 33),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1226, 37),
      ))
}

/**
 * Japanese 1127 through 1158 (32 bytes); default 1264 through 1299 (36 bytes), again longer in the
 * default file.
 */
public val Res.string.apple_tag_color_blue: StringResource by lazy {
      StringResource("string:apple_tag_color_blue", "apple_tag_color_blue", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1127, 32),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1264, 36),
      ))
}

/**
 * Japanese 1160 through 1192 (33 bytes); default 1301 through 1337 (37 bytes).
 */
public val Res.string.apple_tag_color_green: StringResource by lazy {
      StringResource("string:apple_tag_color_green", "apple_tag_color_green", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1160, 33),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1301, 37),
      ))
}

/**
 * Japanese 1194 through 1227 (34 bytes); default 1339 through 1376 (38 bytes).
 */
public val Res.string.apple_tag_color_indigo: StringResource by lazy {
      StringResource("string:apple_tag_color_indigo", "apple_tag_color_indigo", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1194, 34),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1339, 38),
      ))
}

/**
 * Both records are 40 bytes: Japanese 1229 through 1268, default 1378 through 1417.
 */
public val Res.string.apple_tag_color_none: StringResource by lazy {
      StringResource("string:apple_tag_color_none", "apple_tag_color_none", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1229, 40),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1378, 40),
      ))
}

/**
 * The Japanese record, 1270 through 1315 (46 bytes), is longer than the default, 1419 through 1456
 * (38 bytes).
 */
public val Res.string.apple_tag_color_orange: StringResource by lazy {
      StringResource("string:apple_tag_color_orange", "apple_tag_color_orange", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1270, 46),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1419, 38),
      ))
}

/**
 * Japanese 1317 through 1356 (40 bytes); default 1458 through 1493 (36 bytes).
 */
public val Res.string.apple_tag_color_pink: StringResource by lazy {
      StringResource("string:apple_tag_color_pink", "apple_tag_color_pink", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1317, 40),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1458, 36),
      ))
}

/**
 * Japanese 1358 through 1391 (34 bytes); default 1495 through 1532 (38 bytes).
 */
public val Res.string.apple_tag_color_purple: StringResource by lazy {
      StringResource("string:apple_tag_color_purple", "apple_tag_color_purple", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1358, 34),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1495, 38),
      ))
}

/**
 * Both records are 31 bytes: Japanese 1393 through 1423, default 1534 through 1564.
 */
public val Res.string.apple_tag_color_red: StringResource by lazy {
      StringResource("string:apple_tag_color_red", "apple_tag_color_red", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1393, 31),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1534, 31),
      ))
}

/**
 * Japanese 1425 + 157 − 1 = 1581, so bytes 1425 through 1581. Default bytes are 1566 through 1666
 * (101 bytes).
 */
public val Res.string.apple_update_check_failed_offline: StringResource by lazy {
      StringResource("string:apple_update_check_failed_offline", "apple_update_check_failed_offline", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1425, 157),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1566, 101),
      ))
}

/**
 * Japanese 1583 through 1689 (107 bytes); default 1668 through 1746 (79 bytes). Each file numbers
 * its bytes on its own, so overlapping numbers across the two languages mean nothing.
 */
public val Res.string.apple_update_check_failed_title: StringResource by lazy {
      StringResource("string:apple_update_check_failed_title", "apple_update_check_failed_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1583, 107),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1668, 79),
      ))
}

/**
 * Japanese 1691 through 1907 (217 bytes); default 1748 through 1880 (133 bytes).
 */
public val Res.string.apple_update_check_failed_unavailable: StringResource by lazy {
      StringResource("string:apple_update_check_failed_unavailable", "apple_update_check_failed_unavailable", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1691, 217),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1748, 133),
      ))
}

/**
 * From this entry on, the default offset is lower than the Japanese one. Default bytes are 1882
 * through 1917 (36 bytes) and Japanese bytes are 1909 through 1956 (48 bytes).
 */
public val Res.string.article_copy_url: StringResource by lazy {
      StringResource("string:article_copy_url", "article_copy_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1909, 48),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1882, 36),
      ))
}

/**
 * Japanese 1958 through 2055 (98 bytes); default 1919 through 1988 (70 bytes).
 */
public val Res.string.article_embed_open: StringResource by lazy {
      StringResource("string:article_embed_open", "article_embed_open", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 1958, 98),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1919, 70),
      ))
}

/**
 * Japanese 2057 through 2104 (48 bytes); default 1990 through 2033 (44 bytes).
 */
public val Res.string.article_mark_as_read: StringResource by lazy {
      StringResource("string:article_mark_as_read", "article_mark_as_read", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2057, 48),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1990, 44),
      ))
}

/**
 * Both records are 50 bytes: Japanese 2106 through 2155, default 2035 through 2084.
 */
public val Res.string.article_mark_as_unread: StringResource by lazy {
      StringResource("string:article_mark_as_unread", "article_mark_as_unread", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2106, 50),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2035, 50),
      ))
}

/**
 * Both records are 36 bytes: Japanese 2157 through 2192, default 2086 through 2121.
 */
public val Res.string.article_next: StringResource by lazy {
      StringResource("string:article_next", "article_next", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2157, 36),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2086, 36),
      ))
}

/**
 * Japanese 2194 through 2251 (58 bytes); default 2123 through 2164 (42 bytes).
 */
public val Res.string.article_no_content: StringResource by lazy {
      StringResource("string:article_no_content", "article_no_content", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2194, 58),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2123, 42),
      ))
}

/**
 * Japanese 2253 through 2300 (48 bytes); default 2166 through 2201 (36 bytes).
 */
public val Res.string.article_no_title: StringResource by lazy {
      StringResource("string:article_no_title", "article_no_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2253, 48),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2166, 36),
      ))
}

/**
 * Japanese 2302 through 2364 (63 bytes); default 2203 through 2253 (51 bytes).
 */
public val Res.string.article_open_in_browser: StringResource by lazy {
      StringResource("string:article_open_in_browser", "article_open_in_browser", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2302, 63),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2203, 51),
      ))
}

/**
 * The default record, 2255 through 2298, is 44 bytes and longer than the Japanese record, 2366
 * through 2401, at 36 bytes.
 */
public val Res.string.article_prev: StringResource by lazy {
      StringResource("string:article_prev", "article_prev", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2366, 36),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2255, 44),
      ))
}

/**
 * Japanese 2403 through 2554 (152 bytes); default 2300 through 2439 (140 bytes).
 */
public val Res.string.article_reader_simple_notice: StringResource by lazy {
      StringResource("string:article_reader_simple_notice", "article_reader_simple_notice", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2403, 152),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2300, 140),
      ))
}

/**
 * In both files these bytes come after article_share_chooser_title's. The Japanese record, 2612
 * through 2640, follows 2610, and the default record, 2497 through 2525, follows 2495. File order
 * and declaration order therefore differ here. Both lengths are 29 bytes.
 */
public val Res.string.article_share: StringResource by lazy {
      StringResource("string:article_share", "article_share", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2612, 29),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2497, 29),
      ))
}

/**
 * Japanese 2556 through 2610 and default 2441 through 2495, 55 bytes each. Both records sit right
 * after article_reader_simple_notice's.
 */
public val Res.string.article_share_chooser_title: StringResource by lazy {
      StringResource("string:article_share_chooser_title", "article_share_chooser_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2556, 55),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2441, 55),
      ))
}

/**
 * Japanese 2642 through 2673 (32 bytes); default 2527 through 2554 (28 bytes).
 */
public val Res.string.article_star: StringResource by lazy {
      StringResource("string:article_star", "article_star", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2642, 32),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2527, 28),
      ))
}

/**
 * Both records are 34 bytes: Japanese 2675 through 2708, default 2556 through 2589.
 */
public val Res.string.article_state_read: StringResource by lazy {
      StringResource("string:article_state_read", "article_state_read", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2675, 34),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2556, 34),
      ))
}

/**
 * Japanese 2710 through 2758 (49 bytes); default 2591 through 2631 (41 bytes).
 */
public val Res.string.article_state_starred: StringResource by lazy {
      StringResource("string:article_state_starred", "article_state_starred", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2710, 49),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2591, 41),
      ))
}

/**
 * Both records are 36 bytes: Japanese 2760 through 2795, default 2633 through 2668.
 */
public val Res.string.article_state_unread: StringResource by lazy {
      StringResource("string:article_state_unread", "article_state_unread", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2760, 36),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2633, 36),
      ))
}

/**
 * Japanese 2797 through 2842 (46 bytes); default 2670 through 2699 (30 bytes).
 */
public val Res.string.article_unstar: StringResource by lazy {
      StringResource("string:article_unstar", "article_unstar", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2797, 46),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2670, 30),
      ))
}

/**
 * Japanese 2844 through 2909 (66 bytes); default 2701 through 2742 (42 bytes).
 */
public val Res.string.article_url_copied: StringResource by lazy {
      StringResource("string:article_url_copied", "article_url_copied", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2844, 66),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2701, 42),
      ))
}

/**
 * Both records are 28 bytes: Japanese 2911 through 2938, default 2744 through 2771.
 */
public val Res.string.common_abort: StringResource by lazy {
      StringResource("string:common_abort", "common_abort", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2911, 28),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2744, 28),
      ))
}

/**
 * Both records are 27 bytes: Japanese 2940 through 2966, default 2773 through 2799.
 */
public val Res.string.common_back: StringResource by lazy {
      StringResource("string:common_back", "common_back", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2940, 27),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2773, 27),
      ))
}

/**
 * Japanese 2968 through 3008 (41 bytes); default 2801 through 2829 (29 bytes).
 */
public val Res.string.common_cancel: StringResource by lazy {
      StringResource("string:common_cancel", "common_cancel", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 2968, 41),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2801, 29),
      ))
}

/**
 * Japanese 3010 through 3040 (31 bytes); default 2831 through 2857 (27 bytes).
 */
public val Res.string.common_copy: StringResource by lazy {
      StringResource("string:common_copy", "common_copy", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3010, 31),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2831, 27),
      ))
}

/**
 * Both records are 29 bytes: Japanese 3042 through 3070, default 2859 through 2887.
 */
public val Res.string.common_delete: StringResource by lazy {
      StringResource("string:common_delete", "common_delete", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3042, 29),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2859, 29),
      ))
}

/**
 * Both records are 21 bytes: Japanese 3072 through 3092, default 2889 through 2909.
 */
public val Res.string.common_ok: StringResource by lazy {
      StringResource("string:common_ok", "common_ok", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3072, 21),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2889, 21),
      ))
}

/**
 * Both records are 27 bytes: Japanese 3094 through 3120, default 2911 through 2937.
 */
public val Res.string.common_save: StringResource by lazy {
      StringResource("string:common_save", "common_save", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3094, 27),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2911, 27),
      ))
}

/**
 * Both records are 45 bytes: Japanese 3122 through 3166, default 2939 through 2983.
 */
public val Res.string.contact_email: StringResource by lazy {
      StringResource("string:contact_email", "contact_email", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3122, 45),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2939, 45),
      ))
}

/**
 * Japanese 3168 through 3403 (236 bytes); default 2985 through 3136 (152 bytes).
 */
public val Res.string.database_too_new_message: StringResource by lazy {
      StringResource("string:database_too_new_message", "database_too_new_message", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3168, 236),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2985, 152),
      ))
}

/**
 * Japanese 3405 through 3474 (70 bytes); default 3138 through 3195 (58 bytes).
 */
public val Res.string.database_too_new_title: StringResource by lazy {
      StringResource("string:database_too_new_title", "database_too_new_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3405, 70),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3138, 58),
      ))
}

/**
 * Japanese 3476 through 3575 (100 bytes); default 3197 through 3268 (72 bytes).
 */
public val Res.string.error_cloud_auth: StringResource by lazy {
      StringResource("string:error_cloud_auth", "error_cloud_auth", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3476, 100),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3197, 72),
      ))
}

/**
 * These are the longest records in this file. Japanese 3577 + 365 − 1 = 3941, and default 3270 +
 * 289 − 1 = 3558.
 */
public val Res.string.error_cloud_data_incompatible: StringResource by lazy {
      StringResource("string:error_cloud_data_incompatible", "error_cloud_data_incompatible", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3577, 365),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3270, 289),
      ))
}

/**
 * Japanese 3943 through 4061 (119 bytes); default 3560 through 3634 (75 bytes).
 */
public val Res.string.error_cloud_storage: StringResource by lazy {
      StringResource("string:error_cloud_storage", "error_cloud_storage", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 3943, 119),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3560, 75),
      ))
}

/**
 * Japanese 4063 through 4142 (80 bytes); default 3636 through 3691 (56 bytes).
 */
public val Res.string.error_feed_fetch: StringResource by lazy {
      StringResource("string:error_feed_fetch", "error_feed_fetch", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4063, 80),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3636, 56),
      ))
}

/**
 * Japanese 4144 through 4214 (71 bytes); default 3693 through 3731 (39 bytes).
 */
public val Res.string.error_feed_gone: StringResource by lazy {
      StringResource("string:error_feed_gone", "error_feed_gone", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4144, 71),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3693, 39),
      ))
}

/**
 * Japanese 4216 through 4303 (88 bytes); default 3733 through 3780 (48 bytes).
 */
public val Res.string.error_feed_not_found: StringResource by lazy {
      StringResource("string:error_feed_not_found", "error_feed_not_found", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4216, 88),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3733, 48),
      ))
}

/**
 * Japanese 4305 through 4400 (96 bytes); default 3782 through 3849 (68 bytes).
 */
public val Res.string.error_feed_parse: StringResource by lazy {
      StringResource("string:error_feed_parse", "error_feed_parse", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4305, 96),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3782, 68),
      ))
}

/**
 * Japanese 4402 through 4499 (98 bytes); default 3851 through 3912 (62 bytes).
 */
public val Res.string.error_feed_timeout: StringResource by lazy {
      StringResource("string:error_feed_timeout", "error_feed_timeout", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4402, 98),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3851, 62),
      ))
}

/**
 * Japanese 4501 through 4561 (61 bytes); default 3914 through 3958 (45 bytes).
 */
public val Res.string.error_generic: StringResource by lazy {
      StringResource("string:error_generic", "error_generic", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4501, 61),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3914, 45),
      ))
}

/**
 * Japanese 4563 through 4802 (240 bytes); default 3960 through 4111 (152 bytes).
 */
public val Res.string.error_schema_version: StringResource by lazy {
      StringResource("string:error_schema_version", "error_schema_version", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4563, 240),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3960, 152),
      ))
}

/**
 * Japanese 4804 through 4894 (91 bytes); default 4113 through 4187 (75 bytes).
 */
public val Res.string.error_sync_conflict: StringResource by lazy {
      StringResource("string:error_sync_conflict", "error_sync_conflict", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4804, 91),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4113, 75),
      ))
}

/**
 * Japanese 4896 through 4967 (72 bytes); default 4189 through 4228 (40 bytes).
 */
public val Res.string.error_update: StringResource by lazy {
      StringResource("string:error_update", "error_update", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4896, 72),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4189, 40),
      ))
}

/**
 * Japanese 4969 through 5157 (189 bytes); default 4230 through 4362 (133 bytes).
 */
public val Res.string.feed_gone_message: StringResource by lazy {
      StringResource("string:feed_gone_message", "feed_gone_message", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 4969, 189),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4230, 133),
      ))
}

/**
 * Japanese 5159 through 5238 (80 bytes); default 4364 through 4435 (72 bytes).
 */
public val Res.string.feed_url_changed: StringResource by lazy {
      StringResource("string:feed_url_changed", "feed_url_changed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5159, 80),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4364, 72),
      ))
}

/**
 * Japanese 5240 through 5287 (48 bytes); default 4437 through 4476 (40 bytes).
 */
public val Res.string.file_filter_opml: StringResource by lazy {
      StringResource("string:file_filter_opml", "file_filter_opml", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5240, 48),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4437, 40),
      ))
}

/**
 * Japanese 5289 through 5410 (122 bytes); default 4478 through 4559 (82 bytes).
 */
public val Res.string.file_overwrite_message: StringResource by lazy {
      StringResource("string:file_overwrite_message", "file_overwrite_message", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5289, 122),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4478, 82),
      ))
}

/**
 * Japanese 5412 through 5461 (50 bytes); default 4561 through 4602 (42 bytes).
 */
public val Res.string.file_overwrite_replace: StringResource by lazy {
      StringResource("string:file_overwrite_replace", "file_overwrite_replace", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5412, 50),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4561, 42),
      ))
}

/**
 * Both records are 52 bytes: Japanese 5463 through 5514, default 4604 through 4655.
 */
public val Res.string.file_overwrite_title: StringResource by lazy {
      StringResource("string:file_overwrite_title", "file_overwrite_title", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5463, 52),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4604, 52),
      ))
}

/**
 * This is declared first among the home keys, yet in both files its bytes come after
 * home_add_tag's. Japanese bytes are 6368 through 6391 (24 bytes) and default bytes are 5381
 * through 5400 (20 bytes).
 */
public val Res.string.home_add: StringResource by lazy {
      StringResource("string:home_add", "home_add", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6368, 24),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5381, 20),
      ))
}

/**
 * This entry is also out of declaration order. Japanese 6221 through 6269 (49 bytes) and default
 * 5274 through 5306 (33 bytes) follow home_add_feed_type_rss.
 */
public val Res.string.home_add_feed: StringResource by lazy {
      StringResource("string:home_add_feed", "home_add_feed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6221, 49),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5274, 33),
      ))
}

/**
 * Japanese 5516 through 5566 (51 bytes) and default 4657 through 4699 (43 bytes) follow
 * file_overwrite_title directly.
 */
public val Res.string.home_add_feed_clear_all: StringResource by lazy {
      StringResource("string:home_add_feed_clear_all", "home_add_feed_clear_all", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5516, 51),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4657, 43),
      ))
}

/**
 * The default record, 4701 through 4741, is 41 bytes and longer than the Japanese record, 5568
 * through 5604, at 37 bytes.
 */
public val Res.string.home_add_feed_confirm: StringResource by lazy {
      StringResource("string:home_add_feed_confirm", "home_add_feed_confirm", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5568, 37),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4701, 41),
      ))
}

/**
 * Japanese 5606 through 5667 (62 bytes); default 4743 through 4788 (46 bytes).
 */
public val Res.string.home_add_feed_hint: StringResource by lazy {
      StringResource("string:home_add_feed_hint", "home_add_feed_hint", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5606, 62),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4743, 46),
      ))
}

/**
 * Japanese 5669 through 5761 (93 bytes); default 4790 through 4846 (57 bytes).
 */
public val Res.string.home_add_feed_links_found: StringResource by lazy {
      StringResource("string:home_add_feed_links_found", "home_add_feed_links_found", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5669, 93),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4790, 57),
      ))
}

/**
 * Both records are 53 bytes: Japanese 5763 through 5815, default 4848 through 4900.
 */
public val Res.string.home_add_feed_loading_preview: StringResource by lazy {
      StringResource("string:home_add_feed_loading_preview", "home_add_feed_loading_preview", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5763, 53),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4848, 53),
      ))
}

/**
 * The default record, 4902 through 4960 (59 bytes), is longer than the Japanese record, 5817
 * through 5871 (55 bytes).
 */
public val Res.string.home_add_feed_loading_subscribe: StringResource by lazy {
      StringResource("string:home_add_feed_loading_subscribe", "home_add_feed_loading_subscribe", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5817, 55),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4902, 59),
      ))
}

/**
 * Japanese 5873 through 5924 (52 bytes); default 4962 through 5009 (48 bytes).
 */
public val Res.string.home_add_feed_select_all: StringResource by lazy {
      StringResource("string:home_add_feed_select_all", "home_add_feed_select_all", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5873, 52),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 4962, 48),
      ))
}

/**
 * Japanese 5926 through 6027 (102 bytes); default 5011 through 5088 (78 bytes).
 */
public val Res.string.home_add_feed_select_links: StringResource by lazy {
      StringResource("string:home_add_feed_select_links", "home_add_feed_select_links", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 5926, 102),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5011, 78),
      ))
}

/**
 * Japanese 6029 through 6096 (68 bytes); default 5090 through 5153 (64 bytes).
 */
public val Res.string.home_add_feed_selected_count: StringResource by lazy {
      StringResource("string:home_add_feed_selected_count", "home_add_feed_selected_count", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6029, 68),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5090, 64),
      ))
}

/**
 * Japanese 6098 through 6144 (47 bytes); default 5155 through 5197 (43 bytes).
 */
public val Res.string.home_add_feed_subscribe: StringResource by lazy {
      StringResource("string:home_add_feed_subscribe", "home_add_feed_subscribe", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6098, 47),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5155, 43),
      ))
}

/**
 * Both records are 39 bytes: Japanese 6146 through 6184, default 5199 through 5237.
 */
public val Res.string.home_add_feed_type_atom: StringResource by lazy {
      StringResource("string:home_add_feed_type_atom", "home_add_feed_type_atom", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6146, 39),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5199, 39),
      ))
}

/**
 * Both records are 34 bytes: Japanese 6186 through 6219, default 5239 through 5272. In each file,
 * home_add_feed's record starts one byte after this one ends.
 */
public val Res.string.home_add_feed_type_rss: StringResource by lazy {
      StringResource("string:home_add_feed_type_rss", "home_add_feed_type_rss", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6186, 34),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5239, 34),
      ))
}

/**
 * Japanese 6271 through 6325 (55 bytes); default 5308 through 5346 (39 bytes).
 */
public val Res.string.home_add_folder: StringResource by lazy {
      StringResource("string:home_add_folder", "home_add_folder", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6271, 55),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5308, 39),
      ))
}

/**
 * Japanese 6327 through 6366 (40 bytes); default 5348 through 5379 (32 bytes). In both files,
 * home_add's records come right after these.
 */
public val Res.string.home_add_tag: StringResource by lazy {
      StringResource("string:home_add_tag", "home_add_tag", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6327, 40),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5348, 32),
      ))
}

/**
 * Japanese 6393 through 6446 (54 bytes); default 5402 through 5435 (34 bytes).
 */
public val Res.string.home_all_feeds: StringResource by lazy {
      StringResource("string:home_all_feeds", "home_all_feeds", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6393, 54),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5402, 34),
      ))
}

/**
 * Japanese 6448 through 6542 (95 bytes); default 5437 through 5523 (87 bytes).
 */
public val Res.string.home_already_subscribed: StringResource by lazy {
      StringResource("string:home_already_subscribed", "home_already_subscribed", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6448, 95),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5437, 87),
      ))
}

/**
 * Japanese 6544 through 6587 (44 bytes); default 5525 through 5564 (40 bytes).
 */
public val Res.string.home_assign_tags: StringResource by lazy {
      StringResource("string:home_assign_tags", "home_assign_tags", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6544, 44),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5525, 40),
      ))
}

/**
 * Both records are 50 bytes: Japanese 6589 through 6638, default 5566 through 5615.
 */
public val Res.string.home_change_tag_color_menu: StringResource by lazy {
      StringResource("string:home_change_tag_color_menu", "home_change_tag_color_menu", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6589, 50),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5566, 50),
      ))
}

/**
 * Japanese 6640 through 6680 (41 bytes); default 5617 through 5649 (33 bytes).
 */
public val Res.string.home_collapse: StringResource by lazy {
      StringResource("string:home_collapse", "home_collapse", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6640, 41),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5617, 33),
      ))
}

/**
 * Japanese 6682 through 6747 (66 bytes); default 5651 through 5696 (46 bytes).
 */
public val Res.string.home_copy_feed_url: StringResource by lazy {
      StringResource("string:home_copy_feed_url", "home_copy_feed_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6682, 66),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5651, 46),
      ))
}

/**
 * Japanese 6749 through 6810 (62 bytes); default 5698 through 5743 (46 bytes).
 */
public val Res.string.home_copy_site_url: StringResource by lazy {
      StringResource("string:home_copy_site_url", "home_copy_site_url", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6749, 62),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5698, 46),
      ))
}

/**
 * Japanese 6812 through 7029 (218 bytes); default 5745 through 5910 (166 bytes).
 */
public val Res.string.home_delete_folder_confirm: StringResource by lazy {
      StringResource("string:home_delete_folder_confirm", "home_delete_folder_confirm", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 6812, 218),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5745, 166),
      ))
}

/**
 * Both records are 39 bytes: Japanese 7031 through 7069, default 5912 through 5950.
 */
public val Res.string.home_delete_folder_menu: StringResource by lazy {
      StringResource("string:home_delete_folder_menu", "home_delete_folder_menu", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7031, 39),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5912, 39),
      ))
}

/**
 * Japanese 7071 through 7157 (87 bytes); default 5952 through 6018 (67 bytes).
 */
public val Res.string.home_delete_tag_confirm: StringResource by lazy {
      StringResource("string:home_delete_tag_confirm", "home_delete_tag_confirm", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7071, 87),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5952, 67),
      ))
}

/**
 * Both records are 36 bytes: Japanese 7159 through 7194, default 6020 through 6055.
 */
public val Res.string.home_delete_tag_menu: StringResource by lazy {
      StringResource("string:home_delete_tag_menu", "home_delete_tag_menu", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7159, 36),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6020, 36),
      ))
}

/**
 * This is the last property declared, with 37 bytes in each file: Japanese 7196 through 7232 and
 * default 6057 through 6093. Apart from action_open_cloud_management's, these are the highest
 * ranges here.
 */
public val Res.string.home_edit_folder_menu: StringResource by lazy {
      StringResource("string:home_edit_folder_menu", "home_edit_folder_menu", setOf(
        ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7196, 37),
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6057, 37),
      ))
}

/**
 * Fills the caller's map with all 95 string resources declared above, each keyed by the bare key
 * that its StringResource carries as its second argument. Reading each property runs its lazy
 * block, so after one call every resource in this file has been built. Because the function
 * carries InternalResourceApi, its callers must opt in as well. put replaces any value already
 * stored under the same key, so when several calls write into one map, the last one wins for a
 * shared key.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // The insertion order follows the alphabetical order of the properties above. Only a map that
  // keeps insertion order will preserve it.
  map.put("accessibility_checked", Res.string.accessibility_checked)
  map.put("accessibility_unchecked", Res.string.accessibility_unchecked)
  map.put("action_open_cloud_management", Res.string.action_open_cloud_management)
  map.put("app_name", Res.string.app_name)
  map.put("apple_add_feed_partial_result", Res.string.apple_add_feed_partial_result)
  map.put("apple_clear_text", Res.string.apple_clear_text)
  map.put("apple_menu_check_for_updates", Res.string.apple_menu_check_for_updates)
  map.put("apple_settings_auto_check_updates", Res.string.apple_settings_auto_check_updates)
  map.put("apple_settings_done", Res.string.apple_settings_done)
  map.put("apple_tag_color_amber", Res.string.apple_tag_color_amber)
  map.put("apple_tag_color_blue", Res.string.apple_tag_color_blue)
  map.put("apple_tag_color_green", Res.string.apple_tag_color_green)
  map.put("apple_tag_color_indigo", Res.string.apple_tag_color_indigo)
  map.put("apple_tag_color_none", Res.string.apple_tag_color_none)
  map.put("apple_tag_color_orange", Res.string.apple_tag_color_orange)
  map.put("apple_tag_color_pink", Res.string.apple_tag_color_pink)
  map.put("apple_tag_color_purple", Res.string.apple_tag_color_purple)
  map.put("apple_tag_color_red", Res.string.apple_tag_color_red)
  map.put("apple_update_check_failed_offline", Res.string.apple_update_check_failed_offline)
  map.put("apple_update_check_failed_title", Res.string.apple_update_check_failed_title)
  map.put("apple_update_check_failed_unavailable", Res.string.apple_update_check_failed_unavailable)
  map.put("article_copy_url", Res.string.article_copy_url)
  map.put("article_embed_open", Res.string.article_embed_open)
  map.put("article_mark_as_read", Res.string.article_mark_as_read)
  map.put("article_mark_as_unread", Res.string.article_mark_as_unread)
  map.put("article_next", Res.string.article_next)
  map.put("article_no_content", Res.string.article_no_content)
  map.put("article_no_title", Res.string.article_no_title)
  map.put("article_open_in_browser", Res.string.article_open_in_browser)
  map.put("article_prev", Res.string.article_prev)
  map.put("article_reader_simple_notice", Res.string.article_reader_simple_notice)
  map.put("article_share", Res.string.article_share)
  map.put("article_share_chooser_title", Res.string.article_share_chooser_title)
  map.put("article_star", Res.string.article_star)
  map.put("article_state_read", Res.string.article_state_read)
  map.put("article_state_starred", Res.string.article_state_starred)
  map.put("article_state_unread", Res.string.article_state_unread)
  map.put("article_unstar", Res.string.article_unstar)
  map.put("article_url_copied", Res.string.article_url_copied)
  map.put("common_abort", Res.string.common_abort)
  map.put("common_back", Res.string.common_back)
  map.put("common_cancel", Res.string.common_cancel)
  map.put("common_copy", Res.string.common_copy)
  map.put("common_delete", Res.string.common_delete)
  map.put("common_ok", Res.string.common_ok)
  map.put("common_save", Res.string.common_save)
  // Each key string here must equal both the property name and the second StringResource argument.
  // A mismatch stores the resource under a key that differs from the one it carries.
  map.put("contact_email", Res.string.contact_email)
  map.put("database_too_new_message", Res.string.database_too_new_message)
  map.put("database_too_new_title", Res.string.database_too_new_title)
  map.put("error_cloud_auth", Res.string.error_cloud_auth)
  map.put("error_cloud_data_incompatible", Res.string.error_cloud_data_incompatible)
  map.put("error_cloud_storage", Res.string.error_cloud_storage)
  map.put("error_feed_fetch", Res.string.error_feed_fetch)
  map.put("error_feed_gone", Res.string.error_feed_gone)
  map.put("error_feed_not_found", Res.string.error_feed_not_found)
  map.put("error_feed_parse", Res.string.error_feed_parse)
  map.put("error_feed_timeout", Res.string.error_feed_timeout)
  map.put("error_generic", Res.string.error_generic)
  map.put("error_schema_version", Res.string.error_schema_version)
  map.put("error_sync_conflict", Res.string.error_sync_conflict)
  map.put("error_update", Res.string.error_update)
  map.put("feed_gone_message", Res.string.feed_gone_message)
  map.put("feed_url_changed", Res.string.feed_url_changed)
  map.put("file_filter_opml", Res.string.file_filter_opml)
  map.put("file_overwrite_message", Res.string.file_overwrite_message)
  map.put("file_overwrite_replace", Res.string.file_overwrite_replace)
  map.put("file_overwrite_title", Res.string.file_overwrite_title)
  map.put("home_add", Res.string.home_add)
  map.put("home_add_feed", Res.string.home_add_feed)
  map.put("home_add_feed_clear_all", Res.string.home_add_feed_clear_all)
  map.put("home_add_feed_confirm", Res.string.home_add_feed_confirm)
  map.put("home_add_feed_hint", Res.string.home_add_feed_hint)
  map.put("home_add_feed_links_found", Res.string.home_add_feed_links_found)
  map.put("home_add_feed_loading_preview", Res.string.home_add_feed_loading_preview)
  map.put("home_add_feed_loading_subscribe", Res.string.home_add_feed_loading_subscribe)
  map.put("home_add_feed_select_all", Res.string.home_add_feed_select_all)
  map.put("home_add_feed_select_links", Res.string.home_add_feed_select_links)
  map.put("home_add_feed_selected_count", Res.string.home_add_feed_selected_count)
  map.put("home_add_feed_subscribe", Res.string.home_add_feed_subscribe)
  map.put("home_add_feed_type_atom", Res.string.home_add_feed_type_atom)
  map.put("home_add_feed_type_rss", Res.string.home_add_feed_type_rss)
  map.put("home_add_folder", Res.string.home_add_folder)
  map.put("home_add_tag", Res.string.home_add_tag)
  map.put("home_all_feeds", Res.string.home_all_feeds)
  map.put("home_already_subscribed", Res.string.home_already_subscribed)
  map.put("home_assign_tags", Res.string.home_assign_tags)
  map.put("home_change_tag_color_menu", Res.string.home_change_tag_color_menu)
  map.put("home_collapse", Res.string.home_collapse)
  map.put("home_copy_feed_url", Res.string.home_copy_feed_url)
  map.put("home_copy_site_url", Res.string.home_copy_site_url)
  map.put("home_delete_folder_confirm", Res.string.home_delete_folder_confirm)
  map.put("home_delete_folder_menu", Res.string.home_delete_folder_menu)
  map.put("home_delete_tag_confirm", Res.string.home_delete_tag_confirm)
  map.put("home_delete_tag_menu", Res.string.home_delete_tag_menu)
  // This is the last entry. A property added above also needs its own put here, or the map will
  // lack it even though the property itself still resolves.
  map.put("home_edit_folder_menu", Res.string.home_edit_folder_menu)
}
