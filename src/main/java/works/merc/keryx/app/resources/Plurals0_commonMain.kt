/*
 * Declares each plural string resource as a lazily built PluralStringResource and registers all of
 * them in a name-keyed map. Every resource has two ResourceItem variants pointing into shared cvr
 * files: one qualified for Japanese, and one unqualified that the library falls back to for other
 * locales. The public Res.plurals extension properties delegate to private lazies.
 * _collectCommonMainPlurals0Resources reads each property, which forces construction, when the
 * all-plurals table is first built.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root prefix joined before every cvr path below. It matches the prefix that Res.readBytes and
 * Res.getUri add, so "${MD}values/strings.commonMain.cvr" resolves to
 * composeResources/works.merc.keryx.app.resources/values/strings.commonMain.cvr.
 */
private const val MD: String = "composeResources/works.merc.keryx.app.resources/"

/**
 * Built only on the first access of Res.plurals.feed_new_articles; the same instance is returned
 * on every later read.
 */
private val feedNewArticlesDelegate: Lazy<PluralStringResource> = lazy { 
  // The arguments are the prefixed id, the plain key used in the collector map, and the set of
  // variants. Each variant's two numbers locate this entry inside its own cvr file, so they are
  // only valid for that exact file.
  PluralStringResource(
    "plurals:feed_new_articles", "feed_new_articles", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 10, 80),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 85)
    )
  )
}

/**
 * Extension on the Res.plurals object type, so callers write Res.plurals.feed_new_articles.
 * Delegating with by to a Lazy makes the getter return that Lazy's value.
 */
public val Res.plurals.feed_new_articles: PluralStringResource by feedNewArticlesDelegate

private val homeAddFeedArticleCountDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:home_add_feed_article_count", "home_add_feed_article_count", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 91, 62),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96, 83)
    )
  )
}

public val Res.plurals.home_add_feed_article_count: PluralStringResource by homeAddFeedArticleCountDelegate

private val homeAddFeedPartialDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:home_add_feed_partial", "home_add_feed_partial", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 154, 96),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 180, 121)
    )
  )
}

public val Res.plurals.home_add_feed_partial: PluralStringResource by homeAddFeedPartialDelegate

private val homeNewArticlesDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:home_new_articles", "home_new_articles", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 251, 52),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 302, 85)
    )
  )
}

public val Res.plurals.home_new_articles: PluralStringResource by homeNewArticlesDelegate

private val homeOpenFeedListWithNotificationsDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:home_open_feed_list_with_notifications", "home_open_feed_list_with_notifications",
    setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 304, 117),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 388, 150)
    )
  )
}

public val Res.plurals.home_open_feed_list_with_notifications: PluralStringResource by
        homeOpenFeedListWithNotificationsDelegate

private val settingsImportFailedDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:settings_import_failed", "settings_import_failed", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 422, 89),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 539, 106)
    )
  )
}

public val Res.plurals.settings_import_failed: PluralStringResource by settingsImportFailedDelegate

private val settingsImportSuccessDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:settings_import_success", "settings_import_success", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 512, 98),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 646, 87)
    )
  )
}

public val Res.plurals.settings_import_success: PluralStringResource by settingsImportSuccessDelegate

private val timeDaysAgoDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:time_days_ago", "time_days_ago", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7234, 44),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 734, 69)
    )
  )
}

public val Res.plurals.time_days_ago: PluralStringResource by timeDaysAgoDelegate

private val timeHoursAgoDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:time_hours_ago", "time_hours_ago", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7279, 49),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6095, 74)
    )
  )
}

public val Res.plurals.time_hours_ago: PluralStringResource by timeHoursAgoDelegate

private val timeMinutesAgoDelegate: Lazy<PluralStringResource> = lazy { 
  PluralStringResource(
    "plurals:time_minutes_ago", "time_minutes_ago", setOf(
      ResourceItem(setOf(LanguageQualifier("ja")), "${MD}values-ja/strings.commonMain.cvr", 7329, 47),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6170, 80)
    )
  )
}

public val Res.plurals.time_minutes_ago: PluralStringResource by timeMinutesAgoDelegate

@InternalResourceApi
internal fun _collectCommonMainPlurals0Resources(map: MutableMap<String, PluralStringResource>) {
  // put replaces any earlier value for the same key, so a key listed twice would keep only its
  // last resource; every key here is distinct.
  map.put("feed_new_articles", Res.plurals.feed_new_articles)
  map.put("home_add_feed_article_count", Res.plurals.home_add_feed_article_count)
  map.put("home_add_feed_partial", Res.plurals.home_add_feed_partial)
  map.put("home_new_articles", Res.plurals.home_new_articles)
  map.put("home_open_feed_list_with_notifications", Res.plurals.home_open_feed_list_with_notifications)
  map.put("settings_import_failed", Res.plurals.settings_import_failed)
  map.put("settings_import_success", Res.plurals.settings_import_success)
  map.put("time_days_ago", Res.plurals.time_days_ago)
  map.put("time_hours_ago", Res.plurals.time_hours_ago)
  map.put("time_minutes_ago", Res.plurals.time_minutes_ago)
}
