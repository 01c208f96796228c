/*
 * Declares lazily built StringResource accessors, each pairing a Japanese (ja) variant with an
 * unqualified default, and registers all of them by name in a map the caller supplies. Every
 * accessor points into the same two .cvr files under the MD prefix, giving its own byte offset and
 * length in each, so the Compose resources library can read just that slice for the language it
 * picks. The collect function reads every accessor, which forces each lazy value into existence
 * before storing it under its plain key. The only state is what the lazy delegates cache: one
 * StringResource per accessor once it has been read.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Prefix shared by every path below. As a const it is inlined into each template, so
 * "${MD}values/strings.commonMain.cvr" becomes the full path under composeResources. Changing it
 * moves every entry at once, and the result must still name the folder where the .cvr files are
 * packaged, or every item here would point at a missing file.
 */
private const val MD = "composeResources/works.merc.keryx.app.resources/"

/**
 * Every accessor has the same shape: an id with the string: prefix, a key equal to the property
 * name, and a set of two ResourceItems. The ja item matches a Japanese locale, and the
 * empty-qualifier item is the fallback the library uses when no qualified item fits. The two
 * numbers are the offset and size that ResourceItem takes: here the ja text starts at 8605 and
 * spans 41 bytes, and the default starts at 7123 and spans 33.
 */
public val Res.string.home_edit_tag: StringResource by lazy { StringResource("string:home_edit_tag", "home_edit_tag", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8605, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7123, 33))) }

/**
 * In the pairs traced here, slices sit back to back with one byte between them. In ja, 8570 plus
 * 34 is 8604, one below home_edit_tag's 8605. In the default file, 7088 plus 34 is 7122, one below
 * 7123.
 */
public val Res.string.home_edit_tag_menu: StringResource by lazy { StringResource("string:home_edit_tag_menu", "home_edit_tag_menu", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8570, 34), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7088, 34))) }

/**
 * Because the property is delegated to lazy, the StringResource and its item set are built on
 * first read and the same instance is returned afterwards. Lazy's default synchronized mode runs
 * the initializer once, even when the first reads happen at the same time.
 */
public val Res.string.home_expand: StringResource by lazy { StringResource("string:home_expand", "home_expand", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8647, 35), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7157, 27))) }

/**
 * The ja slice is 55 bytes and the default is 39, so each item must keep its own size. Giving one
 * item the other's length would cut its text short or read past it.
 */
public val Res.string.home_feed_error: StringResource by lazy { StringResource("string:home_feed_error", "home_feed_error", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8683, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7185, 39))) }

/**
 * Here the ja text takes 130 bytes and the default takes 78. If a translation changes length,
 * every later offset in that .cvr file moves with it, so all entries that follow must still agree
 * with the file's contents.
 */
public val Res.string.home_feed_gone: StringResource by lazy { StringResource("string:home_feed_gone", "home_feed_gone", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8739, 130), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7225, 78))) }

/**
 * The default is longer than the ja text here, 44 bytes against 40, so neither language can be
 * assumed to be the larger one when sizes are checked.
 */
public val Res.string.home_feed_refreshing: StringResource by lazy { StringResource("string:home_feed_refreshing", "home_feed_refreshing", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8870, 40), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7304, 44))) }

/**
 * The id and the key carry the same name, and the id adds the string: prefix. Both must stay in
 * step with the string the collect function uses as this entry's map key.
 */
public val Res.string.home_folder_name_duplicate: StringResource by lazy { StringResource("string:home_folder_name_duplicate", "home_folder_name_duplicate", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 8911, 102), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7349, 86))) }

/**
 * Offsets follow the file's layout, not the order of declarations here. home_folders at 9014 plus
 * 40 leads to home_list_mode_all at 9055, while home_list_mode, declared before it, sits later at
 * 9183.
 */
public val Res.string.home_folders: StringResource by lazy { StringResource("string:home_folders", "home_folders", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9014, 40), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7436, 32))) }

/**
 * Both files use 46 bytes for this entry. In ja, 9183 plus 46 is 9229, one below
 * home_mark_all_read at 9230.
 */
public val Res.string.home_list_mode: StringResource by lazy { StringResource("string:home_list_mode", "home_list_mode", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9183, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7581, 46))) }

public val Res.string.home_list_mode_all: StringResource by lazy { StringResource("string:home_list_mode_all", "home_list_mode_all", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9055, 38), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7469, 30))) }

/**
 * The ja item comes first in every set, but the library picks a variant by matching qualifiers
 * against the current environment, not by its place in the set. The empty set is the fallback.
 */
public val Res.string.home_list_mode_starred: StringResource by lazy { StringResource("string:home_list_mode_starred", "home_list_mode_starred", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9094, 50), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7500, 42))) }

/**
 * Both variants are 37 bytes long, yet each item still names its own file and offset: 9145 in the
 * ja file and 7543 in the default one.
 */
public val Res.string.home_list_mode_unread: StringResource by lazy { StringResource("string:home_list_mode_unread", "home_list_mode_unread", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9145, 37), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7543, 37))) }

/**
 * The unqualified item also serves every language other than ja. A locale with no item of its own
 * therefore reads the 50-byte default slice at 7628.
 */
public val Res.string.home_mark_all_read: StringResource by lazy { StringResource("string:home_mark_all_read", "home_mark_all_read", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9230, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7628, 50))) }

/**
 * home_mark_all_read starts at 9230 and takes 58 bytes, ending before 9288. This ja slice starts
 * at 9289, which fits the one-byte spacing.
 */
public val Res.string.home_menu_delete_folder: StringResource by lazy { StringResource("string:home_menu_delete_folder", "home_menu_delete_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9289, 63), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7679, 51))) }

/**
 * Building the StringResource reads no file: the offsets are only stored here. The bytes are
 * fetched later, when the resource is turned into text.
 */
public val Res.string.home_menu_delete_tag: StringResource by lazy { StringResource("string:home_menu_delete_tag", "home_menu_delete_tag", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9353, 48), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7731, 44))) }

/**
 * The ja text needs 67 bytes against 51 in the default. In the default file, 7731 plus 44 from
 * home_menu_delete_tag is 7775, one below 7776.
 */
public val Res.string.home_menu_rename_folder: StringResource by lazy { StringResource("string:home_menu_rename_folder", "home_menu_rename_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9402, 67), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7776, 51))) }

public val Res.string.home_menu_rename_tag: StringResource by lazy { StringResource("string:home_menu_rename_tag", "home_menu_rename_tag", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9470, 52), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7828, 44))) }

/**
 * home_menu_rename_tag starts at 9470 and takes 52 bytes, up to 9522, so this ja slice begins at
 * 9523. In the default file, 7828 plus 44 is 7872, one below 7873.
 */
public val Res.string.home_move_down: StringResource by lazy { StringResource("string:home_move_down", "home_move_down", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9523, 38), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7873, 34))) }

public val Res.string.home_move_to_folder: StringResource by lazy { StringResource("string:home_move_to_folder", "home_move_to_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9562, 59), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7908, 47))) }

/**
 * home_move_to_folder starts at 9562 and takes 59 bytes, up to 9621, so home_move_up begins at
 * 9622 in ja. The default 7908 plus 47 gives 7955, one below 7956.
 */
public val Res.string.home_move_up: StringResource by lazy { StringResource("string:home_move_up", "home_move_up", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9622, 36), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7956, 32))) }

/**
 * In the file, the hint text comes before this one: home_new_folder_hint at 9659 plus 64 ends
 * before 9723, so home_new_folder starts at 9724, even though it is declared first here.
 */
public val Res.string.home_new_folder: StringResource by lazy { StringResource("string:home_new_folder", "home_new_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9724, 59), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8042, 43))) }

/**
 * The same swap holds in the default file: 7989 plus 52 is 8041, and home_new_folder begins at
 * 8042.
 */
public val Res.string.home_new_folder_hint: StringResource by lazy { StringResource("string:home_new_folder_hint", "home_new_folder_hint", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9659, 64), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7989, 52))) }

/**
 * The tag pair follows the same pattern: home_new_tag_hint at 9784 plus 49 is 9833, so
 * home_new_tag sits at 9834, and the default 8086 plus 45 leads to 8132.
 */
public val Res.string.home_new_tag: StringResource by lazy { StringResource("string:home_new_tag", "home_new_tag", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9834, 44), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8132, 36))) }

public val Res.string.home_new_tag_hint: StringResource by lazy { StringResource("string:home_new_tag_hint", "home_new_tag_hint", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9784, 49), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8086, 45))) }

/**
 * The ja slice is 76 bytes and the default is 56. home_new_tag at 9834 plus 44 is 9878, one below
 * 9879.
 */
public val Res.string.home_no_article_selected: StringResource by lazy { StringResource("string:home_no_article_selected", "home_no_article_selected", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9879, 76), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8169, 56))) }

public val Res.string.home_no_articles: StringResource by lazy { StringResource("string:home_no_articles", "home_no_articles", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 9956, 56), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8226, 40))) }

/**
 * The ja text here, 77 bytes, is more than twice the 37-byte default, so sizes carry no fixed
 * ratio between languages.
 */
public val Res.string.home_no_feeds: StringResource by lazy { StringResource("string:home_no_feeds", "home_no_feeds", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10013, 77), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8267, 37))) }

public val Res.string.home_no_folder: StringResource by lazy { StringResource("string:home_no_folder", "home_no_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10091, 50), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8305, 34))) }

public val Res.string.home_no_new_articles: StringResource by lazy { StringResource("string:home_no_new_articles", "home_no_new_articles", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10142, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8340, 48))) }

/**
 * This is 104 bytes in ja against 64 in the default. home_no_new_articles at 10142 plus 68 is
 * 10210, one below 10211.
 */
public val Res.string.home_no_starred_articles: StringResource by lazy { StringResource("string:home_no_starred_articles", "home_no_starred_articles", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10211, 104), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8389, 64))) }

/**
 * Unlike most entries, the ja text is shorter, 34 against 46. It sits after the alert entry: 10316
 * plus 76 is 10392, so it starts at 10393.
 */
public val Res.string.home_notifications: StringResource by lazy { StringResource("string:home_notifications", "home_notifications", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10393, 34), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8539, 46))) }

/**
 * This entry is declared after home_notifications but comes first in both files: its default slice
 * at 8454 plus 84 reaches 8538, and home_notifications follows at 8539.
 */
public val Res.string.home_notifications_alert_accessible_name: StringResource by lazy { StringResource("string:home_notifications_alert_accessible_name", "home_notifications_alert_accessible_name", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10316, 76), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8454, 84))) }

public val Res.string.home_open_feed_list: StringResource by lazy { StringResource("string:home_open_feed_list", "home_open_feed_list", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10428, 63), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8586, 47))) }

public val Res.string.home_open_site: StringResource by lazy { StringResource("string:home_open_site", "home_open_site", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10492, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8634, 34))) }

/**
 * home_refresh is declared before its _failed and _this_list siblings but sits after
 * home_refreshing in the file: 10654 plus 51 is 10705, so it starts at 10706. In the default file,
 * 8776 plus 63 leads to 8840.
 */
public val Res.string.home_refresh: StringResource by lazy { StringResource("string:home_refresh", "home_refresh", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10706, 28), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8840, 32))) }

/**
 * home_open_site at 10492 plus 46 is 10538, so this ja slice begins at 10539. In the default file,
 * 8634 plus 34 gives 8668, one below 8669.
 */
public val Res.string.home_refresh_failed: StringResource by lazy { StringResource("string:home_refresh_failed", "home_refresh_failed", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10539, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8669, 51))) }

public val Res.string.home_refresh_this_list: StringResource by lazy { StringResource("string:home_refresh_this_list", "home_refresh_this_list", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10595, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8721, 54))) }

/**
 * The default slice, 63 bytes, is longer than the ja one, 51 bytes. The two sizes are independent,
 * and each must match its own file.
 */
public val Res.string.home_refreshing: StringResource by lazy { StringResource("string:home_refreshing", "home_refreshing", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10654, 51), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8776, 63))) }

public val Res.string.home_rename_feed: StringResource by lazy { StringResource("string:home_rename_feed", "home_rename_feed", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10735, 52), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8873, 32))) }

/**
 * home_search comes last among the search entries in both files: home_search_try_all_feeds at
 * 11059 plus 161 is 11220, and in the default file 9121 plus 89 is 9210.
 */
public val Res.string.home_search: StringResource by lazy { StringResource("string:home_search", "home_search", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11221, 39), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9211, 39))) }

public val Res.string.home_search_clear: StringResource by lazy { StringResource("string:home_search_clear", "home_search_clear", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10788, 37), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8906, 33))) }

/**
 * The ja slice is 78 bytes against 58 in the default. home_search_clear at 10788 plus 37 is 10825,
 * one below 10826.
 */
public val Res.string.home_search_no_results: StringResource by lazy { StringResource("string:home_search_no_results", "home_search_no_results", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10826, 78), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8940, 58))) }

public val Res.string.home_search_placeholder: StringResource by lazy { StringResource("string:home_search_placeholder", "home_search_placeholder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10905, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 8999, 55))) }

/**
 * The ja slice at 10961 is 97 bytes, and the default at 9055 is 65. The next search entry starts
 * at 11059 and 9121, one past each end.
 */
public val Res.string.home_search_too_short: StringResource by lazy { StringResource("string:home_search_too_short", "home_search_too_short", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10961, 97), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9055, 65))) }

/**
 * This is one of the longer entries in this set: 161 bytes in ja and 89 in the default.
 */
public val Res.string.home_search_try_all_feeds: StringResource by lazy { StringResource("string:home_search_try_all_feeds", "home_search_try_all_feeds", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11059, 161), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9121, 89))) }

public val Res.string.home_show_all_articles: StringResource by lazy { StringResource("string:home_show_all_articles", "home_show_all_articles", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11261, 66), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9251, 54))) }

/**
 * Both files use 40 bytes for this entry. home_show_all_articles at 11261 plus 66 is 11327, one
 * below 11328.
 */
public val Res.string.home_sort_newest: StringResource by lazy { StringResource("string:home_sort_newest", "home_sort_newest", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11328, 40), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9306, 40))) }

/**
 * The ja text, 36 bytes, is shorter than the 40-byte default. The sort section entry then follows
 * at 11406 because 11369 plus 36 is 11405.
 */
public val Res.string.home_sort_oldest: StringResource by lazy { StringResource("string:home_sort_oldest", "home_sort_oldest", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11369, 36), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9347, 40))) }

public val Res.string.home_sort_section: StringResource by lazy { StringResource("string:home_sort_section", "home_sort_section", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11406, 37), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9388, 41))) }

public val Res.string.home_starred: StringResource by lazy { StringResource("string:home_starred", "home_starred", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11444, 40), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9430, 32))) }

/**
 * Within the sync group the file order is auth_failed, then syncing, then sync: 11485 plus 153 is
 * 11638, syncing at 11639 plus 36 is 11675, and home_sync starts at 11676.
 */
public val Res.string.home_sync: StringResource by lazy { StringResource("string:home_sync", "home_sync", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11676, 25), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9586, 25))) }

/**
 * The ja text takes 153 bytes, almost twice the 85-byte default. In the default file this slice
 * starts at 9463, right after home_starred at 9430 plus 32 plus one.
 */
public val Res.string.home_sync_auth_failed: StringResource by lazy { StringResource("string:home_sync_auth_failed", "home_sync_auth_failed", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11485, 153), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9463, 85))) }

public val Res.string.home_syncing: StringResource by lazy { StringResource("string:home_syncing", "home_syncing", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11639, 36), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9549, 36))) }

/**
 * This is another entry where the default, 30 bytes, outgrows the ja text, 26 bytes. home_sync at
 * 11676 plus 25 is 11701, one below 11702.
 */
public val Res.string.home_tag_color: StringResource by lazy { StringResource("string:home_tag_color", "home_tag_color", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11702, 26), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9612, 30))) }

public val Res.string.home_tag_name_duplicate: StringResource by lazy { StringResource("string:home_tag_name_duplicate", "home_tag_name_duplicate", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11729, 87), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9643, 79))) }

/**
 * Both variants are 25 bytes. In ja, 11729 plus 87 from the duplicate-name entry is 11816, one
 * below 11817.
 */
public val Res.string.home_tags: StringResource by lazy { StringResource("string:home_tags", "home_tags", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11817, 25), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9723, 25))) }

public val Res.string.home_unsubscribe_body: StringResource by lazy { StringResource("string:home_unsubscribe_body", "home_unsubscribe_body", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11843, 105), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9749, 81))) }

public val Res.string.home_unsubscribe_menu: StringResource by lazy { StringResource("string:home_unsubscribe_menu", "home_unsubscribe_menu", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11949, 49), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9831, 45))) }

/**
 * This ja slice ends before 12089, and menu_article_copy_url begins at 12090, so the menu_ entries
 * continue the same ja file without a break.
 */
public val Res.string.home_unsubscribe_title: StringResource by lazy { StringResource("string:home_unsubscribe_title", "home_unsubscribe_title", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 11999, 90), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9877, 70))) }

/**
 * menu_article is declared first in its group but sits after its sub-entries: in ja, 12286 plus 44
 * is 12330, and in the default file, 10104 plus 40 is 10144.
 */
public val Res.string.menu_article: StringResource by lazy { StringResource("string:menu_article", "menu_article", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12331, 28), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10145, 32))) }

/**
 * The menu_ accessors use the same two .cvr files and the same MD prefix as the home_ ones. A
 * single file therefore holds both groups, and their offsets must not overlap.
 */
public val Res.string.menu_article_copy_url: StringResource by lazy { StringResource("string:menu_article_copy_url", "menu_article_copy_url", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12090, 53), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9948, 41))) }

public val Res.string.menu_article_open_in_browser: StringResource by lazy { StringResource("string:menu_article_open_in_browser", "menu_article_open_in_browser", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12144, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 9990, 56))) }

public val Res.string.menu_article_toggle_read: StringResource by lazy { StringResource("string:menu_article_toggle_read", "menu_article_toggle_read", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12213, 72), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10047, 56))) }

public val Res.string.menu_article_toggle_star: StringResource by lazy { StringResource("string:menu_article_toggle_star", "menu_article_toggle_star", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12286, 44), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10104, 40))) }

/**
 * This entry is 54 bytes in both files. menu_article at 12331 plus 28 is 12359, one below 12360.
 */
public val Res.string.menu_copy_link_address: StringResource by lazy { StringResource("string:menu_copy_link_address", "menu_copy_link_address", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12360, 54), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10178, 54))) }

/**
 * The group header follows its items in the file: menu_feed_sync_now at 12465 plus 46 is 12511, so
 * menu_feed sits at 12512.
 */
public val Res.string.menu_feed: StringResource by lazy { StringResource("string:menu_feed", "menu_feed", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12512, 33), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10318, 25))) }

public val Res.string.menu_feed_refresh_all: StringResource by lazy { StringResource("string:menu_feed_refresh_all", "menu_feed_refresh_all", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12415, 49), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10233, 45))) }

public val Res.string.menu_feed_sync_now: StringResource by lazy { StringResource("string:menu_feed_sync_now", "menu_feed_sync_now", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12465, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10279, 38))) }

/**
 * menu_file again comes after its sub-entries: menu_file_quit at 12923 plus 42 is 12965, and the
 * default 10625 plus 38 is 10663.
 */
public val Res.string.menu_file: StringResource by lazy { StringResource("string:menu_file", "menu_file", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12966, 33), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10664, 25))) }

public val Res.string.menu_file_add_feed: StringResource by lazy { StringResource("string:menu_file_add_feed", "menu_file_add_feed", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12546, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10344, 42))) }

public val Res.string.menu_file_add_folder: StringResource by lazy { StringResource("string:menu_file_add_folder", "menu_file_add_folder", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12605, 64), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10387, 48))) }

public val Res.string.menu_file_add_tag: StringResource by lazy { StringResource("string:menu_file_add_tag", "menu_file_add_tag", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12670, 49), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10436, 41))) }

/**
 * The ja slice is 66 bytes against 46 in the default. menu_file_add_tag at 12670 plus 49 is 12719,
 * one below 12720.
 */
public val Res.string.menu_file_close_window: StringResource by lazy { StringResource("string:menu_file_close_window", "menu_file_close_window", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12720, 66), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10478, 46))) }

public val Res.string.menu_file_export_opml: StringResource by lazy { StringResource("string:menu_file_export_opml", "menu_file_export_opml", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12787, 69), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10525, 49))) }

public val Res.string.menu_file_import_opml: StringResource by lazy { StringResource("string:menu_file_import_opml", "menu_file_import_opml", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12857, 65), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10575, 49))) }

public val Res.string.menu_file_quit: StringResource by lazy { StringResource("string:menu_file_quit", "menu_file_quit", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 12923, 42), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10625, 38))) }

/**
 * menu_help starts at 13189 because menu_help_website at 13127 plus 61 is 13188. In the default
 * file, 10785 plus 41 leads to 10827.
 */
public val Res.string.menu_help: StringResource by lazy { StringResource("string:menu_help", "menu_help", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13189, 29), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10827, 25))) }

public val Res.string.menu_help_about: StringResource by lazy { StringResource("string:menu_help_about", "menu_help_about", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13000, 47), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10690, 39))) }

public val Res.string.menu_help_project_page: StringResource by lazy { StringResource("string:menu_help_project_page", "menu_help_project_page", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13048, 78), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10730, 54))) }

public val Res.string.menu_help_website: StringResource by lazy { StringResource("string:menu_help_website", "menu_help_website", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13127, 61), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10785, 41))) }

public val Res.string.menu_open_link: StringResource by lazy { StringResource("string:menu_open_link", "menu_open_link", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13219, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10853, 34))) }

/**
 * menu_open_link at 13219 plus 46 is 13265, so menu_settings begins at 13266. The default slice,
 * 37 bytes, is longer than the ja one, 33 bytes.
 */
public val Res.string.menu_settings: StringResource by lazy { StringResource("string:menu_settings", "menu_settings", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13266, 33), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10888, 37))) }

/**
 * menu_view follows all of its sub-entries: menu_view_toggle_sort at 13728 plus 61 is 13789. In
 * the default file, 11298 plus 53 is 11351.
 */
public val Res.string.menu_view: StringResource by lazy { StringResource("string:menu_view", "menu_view", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13790, 25), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11352, 25))) }

public val Res.string.menu_view_hide_read: StringResource by lazy { StringResource("string:menu_view_hide_read", "menu_view_hide_read", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13300, 59), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10926, 51))) }

public val Res.string.menu_view_list_mode_all: StringResource by lazy { StringResource("string:menu_view_list_mode_all", "menu_view_list_mode_all", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13360, 67), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10978, 55))) }

public val Res.string.menu_view_list_mode_starred: StringResource by lazy { StringResource("string:menu_view_list_mode_starred", "menu_view_list_mode_starred", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13428, 71), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11034, 59))) }

public val Res.string.menu_view_list_mode_unread: StringResource by lazy { StringResource("string:menu_view_list_mode_unread", "menu_view_list_mode_unread", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13500, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11094, 58))) }

public val Res.string.menu_view_mark_all_read: StringResource by lazy { StringResource("string:menu_view_mark_all_read", "menu_view_mark_all_read", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13559, 63), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11153, 55))) }

/**
 * Both files use 36 bytes. menu_view_mark_all_read at 13559 plus 63 is 13622, one below 13623.
 */
public val Res.string.menu_view_search: StringResource by lazy { StringResource("string:menu_view_search", "menu_view_search", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13623, 36), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11209, 36))) }

public val Res.string.menu_view_show_menu_bar: StringResource by lazy { StringResource("string:menu_view_show_menu_bar", "menu_view_show_menu_bar", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13660, 67), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11246, 51))) }

public val Res.string.menu_view_toggle_sort: StringResource by lazy { StringResource("string:menu_view_toggle_sort", "menu_view_toggle_sort", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13728, 61), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11298, 53))) }

/**
 * Both variants are 41 bytes. menu_view at 13790 plus 25 is 13815, so this ja slice begins at
 * 13816. In the default file, 11352 plus 25 leads to 11378.
 */
public val Res.string.name_with_ordinal: StringResource by lazy { StringResource("string:name_with_ordinal", "name_with_ordinal", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13816, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11378, 41))) }

/**
 * The ja slice at 13858 is 135 bytes and the default at 11420 is 95. The next entries start at
 * 13994 and 11516.
 */
public val Res.string.nextcloud_login_waiting: StringResource by lazy { StringResource("string:nextcloud_login_waiting", "nextcloud_login_waiting", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13858, 135), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11420, 95))) }

public val Res.string.nextcloud_server_checking: StringResource by lazy { StringResource("string:nextcloud_server_checking", "nextcloud_server_checking", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 13994, 85), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11516, 65))) }

public val Res.string.nextcloud_server_continue: StringResource by lazy { StringResource("string:nextcloud_server_continue", "nextcloud_server_continue", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 14080, 45), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11582, 45))) }

public val Res.string.nextcloud_server_hint: StringResource by lazy { StringResource("string:nextcloud_server_hint", "nextcloud_server_hint", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 14126, 105), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11628, 81))) }

/**
 * This is one of the largest slices here: 762 bytes in ja and 498 in the default. Any edit to this
 * text shifts every later offset in its file.
 */
public val Res.string.nextcloud_server_scope: StringResource by lazy { StringResource("string:nextcloud_server_scope", "nextcloud_server_scope", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 14232, 762), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 11710, 498))) }

/**
 * The offsets confirm the spacing after the large slice: 14232 plus 762 is 14994, so this starts
 * at 14995, and in the default file 11710 plus 498 is 12208, so it starts at 12209.
 */
public val Res.string.nextcloud_server_title: StringResource by lazy { StringResource("string:nextcloud_server_title", "nextcloud_server_title", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 14995, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 12209, 58))) }

/**
 * This slice has the highest offsets in this set: in ja, 15911 plus 317 reaches 16228, and in the
 * default file, 12877 plus 237 reaches 13114. It starts right after its own detail entry.
 */
public val Res.string.notification_app_translocated: StringResource by lazy { StringResource("string:notification_app_translocated", "notification_app_translocated", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 15911, 317), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 12877, 237))) }

/**
 * The detail text, 856 bytes in ja and 608 in the default, comes before its shorter parent entry
 * in both files: 15054 plus 856 is 15910, and 12268 plus 608 is 12876.
 */
public val Res.string.notification_app_translocated_detail: StringResource by lazy { StringResource("string:notification_app_translocated_detail", "notification_app_translocated_detail", setOf(ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 15054, 856), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 12268, 608))) }

/**
 * Fills the caller's map with all 100 accessors above, each keyed by the same name its
 * StringResource carries as its key. Reading each property here runs its lazy initializer, so
 * after one call every resource in the set has been built. The function neither clears nor checks
 * the map: existing entries stay, and a key already present is replaced. The InternalResourceApi
 * marker makes callers opt in, and internal keeps the function within its module.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // Each key repeats its accessor's second constructor argument. If the two differ, the resource
  // is stored under a name that a lookup by its own key will not find.
  map.put("home_edit_tag", Res.string.home_edit_tag)
  map.put("home_edit_tag_menu", Res.string.home_edit_tag_menu)
  map.put("home_expand", Res.string.home_expand)
  // Passing the map in lets callers merge several such sets into one map. This function adds only
  // its own keys and relies on the other sets not reusing them.
  map.put("home_feed_error", Res.string.home_feed_error)
  map.put("home_feed_gone", Res.string.home_feed_gone)
  map.put("home_feed_refreshing", Res.string.home_feed_refreshing)
  map.put("home_folder_name_duplicate", Res.string.home_folder_name_duplicate)
  map.put("home_folders", Res.string.home_folders)
  map.put("home_list_mode", Res.string.home_list_mode)
  map.put("home_list_mode_all", Res.string.home_list_mode_all)
  map.put("home_list_mode_starred", Res.string.home_list_mode_starred)
  map.put("home_list_mode_unread", Res.string.home_list_mode_unread)
  // home_mark_all_read and menu_view_mark_all_read, added later, are separate keys with separate
  // accessors. Each is stored and looked up on its own.
  map.put("home_mark_all_read", Res.string.home_mark_all_read)
  map.put("home_menu_delete_folder", Res.string.home_menu_delete_folder)
  map.put("home_menu_delete_tag", Res.string.home_menu_delete_tag)
  map.put("home_menu_rename_folder", Res.string.home_menu_rename_folder)
  map.put("home_menu_rename_tag", Res.string.home_menu_rename_tag)
  map.put("home_move_down", Res.string.home_move_down)
  map.put("home_move_to_folder", Res.string.home_move_to_folder)
  map.put("home_move_up", Res.string.home_move_up)
  map.put("home_new_folder", Res.string.home_new_folder)
  map.put("home_new_folder_hint", Res.string.home_new_folder_hint)
  map.put("home_new_tag", Res.string.home_new_tag)
  map.put("home_new_tag_hint", Res.string.home_new_tag_hint)
  // Every key in this function appears exactly once, so the order of the puts does not change
  // which value a key maps to.
  map.put("home_no_article_selected", Res.string.home_no_article_selected)
  map.put("home_no_articles", Res.string.home_no_articles)
  map.put("home_no_feeds", Res.string.home_no_feeds)
  map.put("home_no_folder", Res.string.home_no_folder)
  map.put("home_no_new_articles", Res.string.home_no_new_articles)
  map.put("home_no_starred_articles", Res.string.home_no_starred_articles)
  // A map keyed by exact strings sees no link between home_notifications and the longer key on the
  // next line. Each is stored as its own entry.
  map.put("home_notifications", Res.string.home_notifications)
  map.put("home_notifications_alert_accessible_name", Res.string.home_notifications_alert_accessible_name)
  map.put("home_open_feed_list", Res.string.home_open_feed_list)
  map.put("home_open_site", Res.string.home_open_site)
  // put returns the previous value for the key, and that value is ignored here. A second
  // registration of the same name would therefore replace the first with no signal.
  map.put("home_refresh", Res.string.home_refresh)
  map.put("home_refresh_failed", Res.string.home_refresh_failed)
  map.put("home_refresh_this_list", Res.string.home_refresh_this_list)
  map.put("home_refreshing", Res.string.home_refreshing)
  map.put("home_rename_feed", Res.string.home_rename_feed)
  map.put("home_search", Res.string.home_search)
  map.put("home_search_clear", Res.string.home_search_clear)
  map.put("home_search_no_results", Res.string.home_search_no_results)
  map.put("home_search_placeholder", Res.string.home_search_placeholder)
  map.put("home_search_too_short", Res.string.home_search_too_short)
  map.put("home_search_try_all_feeds", Res.string.home_search_try_all_feeds)
  map.put("home_show_all_articles", Res.string.home_show_all_articles)
  map.put("home_sort_newest", Res.string.home_sort_newest)
  map.put("home_sort_oldest", Res.string.home_sort_oldest)
  map.put("home_sort_section", Res.string.home_sort_section)
  // The value stored is the cached lazy instance, so this entry is the same object that
  // Res.string.home_starred returns anywhere else.
  map.put("home_starred", Res.string.home_starred)
  map.put("home_sync", Res.string.home_sync)
  map.put("home_sync_auth_failed", Res.string.home_sync_auth_failed)
  map.put("home_syncing", Res.string.home_syncing)
  map.put("home_tag_color", Res.string.home_tag_color)
  map.put("home_tag_name_duplicate", Res.string.home_tag_name_duplicate)
  map.put("home_tags", Res.string.home_tags)
  map.put("home_unsubscribe_body", Res.string.home_unsubscribe_body)
  map.put("home_unsubscribe_menu", Res.string.home_unsubscribe_menu)
  map.put("home_unsubscribe_title", Res.string.home_unsubscribe_title)
  // Keys starting with menu_ go into the same map as the home_ ones, so names from both groups
  // share one key space and must stay unique.
  map.put("menu_article", Res.string.menu_article)
  map.put("menu_article_copy_url", Res.string.menu_article_copy_url)
  map.put("menu_article_open_in_browser", Res.string.menu_article_open_in_browser)
  map.put("menu_article_toggle_read", Res.string.menu_article_toggle_read)
  map.put("menu_article_toggle_star", Res.string.menu_article_toggle_star)
  map.put("menu_copy_link_address", Res.string.menu_copy_link_address)
  map.put("menu_feed", Res.string.menu_feed)
  map.put("menu_feed_refresh_all", Res.string.menu_feed_refresh_all)
  map.put("menu_feed_sync_now", Res.string.menu_feed_sync_now)
  map.put("menu_file", Res.string.menu_file)
  map.put("menu_file_add_feed", Res.string.menu_file_add_feed)
  map.put("menu_file_add_folder", Res.string.menu_file_add_folder)
  map.put("menu_file_add_tag", Res.string.menu_file_add_tag)
  map.put("menu_file_close_window", Res.string.menu_file_close_window)
  map.put("menu_file_export_opml", Res.string.menu_file_export_opml)
  map.put("menu_file_import_opml", Res.string.menu_file_import_opml)
  // Storing an entry reads no .cvr bytes. Only the offsets and paths held by the StringResource go
  // into the map.
  map.put("menu_file_quit", Res.string.menu_file_quit)
  map.put("menu_help", Res.string.menu_help)
  map.put("menu_help_about", Res.string.menu_help_about)
  map.put("menu_help_project_page", Res.string.menu_help_project_page)
  map.put("menu_help_website", Res.string.menu_help_website)
  map.put("menu_open_link", Res.string.menu_open_link)
  map.put("menu_settings", Res.string.menu_settings)
  map.put("menu_view", Res.string.menu_view)
  map.put("menu_view_hide_read", Res.string.menu_view_hide_read)
  map.put("menu_view_list_mode_all", Res.string.menu_view_list_mode_all)
  map.put("menu_view_list_mode_starred", Res.string.menu_view_list_mode_starred)
  map.put("menu_view_list_mode_unread", Res.string.menu_view_list_mode_unread)
  map.put("menu_view_mark_all_read", Res.string.menu_view_mark_all_read)
  map.put("menu_view_search", Res.string.menu_view_search)
  map.put("menu_view_show_menu_bar", Res.string.menu_view_show_menu_bar)
  map.put("menu_view_toggle_sort", Res.string.menu_view_toggle_sort)
  // A lookup by this key gives back the StringResource itself, not its text. Producing a string
  // still goes through the library, which chooses between the ja item and the default.
  map.put("name_with_ordinal", Res.string.name_with_ordinal)
  // The map stores the key exactly as written here, with no prefix, while the StringResource's id
  // keeps its string: prefix.
  map.put("nextcloud_login_waiting", Res.string.nextcloud_login_waiting)
  map.put("nextcloud_server_checking", Res.string.nextcloud_server_checking)
  map.put("nextcloud_server_continue", Res.string.nextcloud_server_continue)
  map.put("nextcloud_server_hint", Res.string.nextcloud_server_hint)
  map.put("nextcloud_server_scope", Res.string.nextcloud_server_scope)
  map.put("nextcloud_server_title", Res.string.nextcloud_server_title)
  map.put("notification_app_translocated", Res.string.notification_app_translocated)
  // Last entry. When the function returns, the map holds these 100 keys along with any entries it
  // held before.
  map.put("notification_app_translocated_detail", Res.string.notification_app_translocated_detail)
}
