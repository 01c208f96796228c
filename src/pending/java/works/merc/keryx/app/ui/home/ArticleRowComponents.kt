/*
 * Builds one article list row: its text metrics and localized strings, its native context menu
 * entries and its accessibility state text, which ArticleRow combines into a Compose row. Metrics
 * and strings are computed inside composition and remembered against their inputs, so the same
 * objects are reused across recompositions. When the row's context menu opens, ArticleRow stores
 * whether that open selected the row, and the menu builder reads this flag to choose the read or
 * unread label and toggle. The click, swipe, context menu, surface and ripple-pulse handling all
 * share one interaction source.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import kotlinx.datetime.TimeZone

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.platform.NativeMenuEntry
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.NativeMenuSeparator
import works.merc.keryx.app.platform.NativeMenuShortcut
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.platform.nativeContextMenu
import works.merc.keryx.app.presentation.formatTimestamp
import works.merc.keryx.app.presentation.home.ArticleSwipeAction
import works.merc.keryx.app.presentation.home.articleReadAfterContextMenuOpen
import works.merc.keryx.app.presentation.home.canOpenInBrowser
import works.merc.keryx.app.presentation.home.canShareArticleUrl
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_copy_url
import works.merc.keryx.app.resources.article_mark_as_read
import works.merc.keryx.app.resources.article_mark_as_unread
import works.merc.keryx.app.resources.article_no_title
import works.merc.keryx.app.resources.article_open_in_browser
import works.merc.keryx.app.resources.article_share
import works.merc.keryx.app.resources.article_star
import works.merc.keryx.app.resources.article_state_starred
import works.merc.keryx.app.resources.article_state_unread
import works.merc.keryx.app.resources.article_unstar
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

@Composable
internal fun rememberArticleRowMetrics(): ArticleRowMetrics {
    // Density converts the sp line heights to dp, and it is a remember key, so a density or
    // font-scale change rebuilds the metrics.
    val mergeRowDensity = LocalDensity.current
    val title = MaterialTheme.typography.bodyMedium.lineHeight
    val meta = MaterialTheme.typography.labelSmall.lineHeight
    return remember(mergeRowDensity, title, meta) {
        // Two title lines, a small gap and one metadata line.
        val titleHeight = with(mergeRowDensity) { title.toDp() } * 2
        val metaHeight = with(mergeRowDensity) { meta.toDp() }
        // The 2dp gap is the same as the top padding on the metadata Row in ArticleRow.
        val textHeight = titleHeight + 2.dp + metaHeight
        ArticleRowMetrics(
            textHeight,
            textHeight * 0.6f,
        )
    }
}

@Composable
internal fun rememberArticleRowStrings(): ArticleRowStrings {
    // stringResource is composable, so every label is resolved here rather than inside remember.
    val actionMarkAsRead = stringResource(Res.string.article_mark_as_read)
    val actionMarkAsUnread = stringResource(Res.string.article_mark_as_unread)
    val actionStar = stringResource(Res.string.article_star)
    val actionUnstar = stringResource(Res.string.article_unstar)
    val actionCopyUrl = stringResource(Res.string.article_copy_url)
    val actionOpenInBrowser = stringResource(Res.string.article_open_in_browser)
    val actionShare = stringResource(Res.string.article_share)
    val fallbackTitle = stringResource(Res.string.article_no_title)
    val stateUnread = stringResource(Res.string.article_state_unread)
    val stateStarred = stringResource(Res.string.article_state_starred)
    // All ten strings are keys, so a new ArticleRowStrings is built only when some label text
    // changes.
    return remember(
        actionMarkAsRead,
        actionMarkAsUnread,
        actionStar,
        actionUnstar,
        actionCopyUrl,
        actionOpenInBrowser,
        actionShare,
        fallbackTitle,
        stateUnread,
        stateStarred,
    ) {
        ArticleRowStrings(
            markAsRead = actionMarkAsRead,
            markAsUnread = actionMarkAsUnread,
            star = actionStar,
            unstar = actionUnstar,
            copyUrl = actionCopyUrl,
            openInBrowser = actionOpenInBrowser,
            share = actionShare,
            noTitleFallback = fallbackTitle,
            zone = TimeZone.currentSystemDefault(),
            stateUnread = stateUnread,
            stateStarred = stateStarred,
        )
    }
}

/**
 * This is a plain function rather than a composable, so the context menu's entries lambda can call
 * it outside composition.
 */
internal fun articleRowMenuEntries(
    article: ArticleListRow,
    selectedByOpen: Boolean,
    strings: ArticleRowStrings,
    onSetRead: (Boolean) -> Unit,
    onSetStarred: (Boolean) -> Unit,
    onCopyUrl: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onShare: (() -> Unit)? = null,
): List<NativeMenuEntry> {
    // The read flag comes from the stored is_read together with selectedByOpen, so the label and
    // its toggle follow that derived value rather than the raw column.
    val isReadAfterContextMenuOpen = articleReadAfterContextMenuOpen(article.is_read == 1L, selectedByOpen)
    // Only a stored value of exactly 1 counts as starred; any other value shows the Star label.
    val rowIsStarred = article.is_starred == 1L
    val rowHasUrl = hasUsableUrl(article.url)
    val rowCanOpenInBrowser = canOpenInBrowser(article.url)
    val rowCanShare = canShareArticleUrl(article.url)
    // listOfNotNull drops the share item when onShare is null, so the menu has five entries (star,
    // read, separator, open, copy) or six with share.
    return listOfNotNull(
        NativeMenuItem(
            label = if (rowIsStarred) strings.unstar else strings.star,
            shortcut = NativeMenuShortcut(Key.S, command = true, shift = true),
            onClick = { onSetStarred(!rowIsStarred) },
        ),
        NativeMenuItem(
            label = if (isReadAfterContextMenuOpen) strings.markAsUnread else strings.markAsRead,
            shortcut = NativeMenuShortcut(Key.U, command = true, shift = true),
            onClick = { onSetRead(!isReadAfterContextMenuOpen) },
        ),
        NativeMenuSeparator,
        NativeMenuItem(
            label = strings.openInBrowser,
            enabled = rowCanOpenInBrowser,
            shortcut = NativeMenuShortcut(Key.O, command = true, shift = true),
            onClick = onOpenInBrowser,
        ),
        NativeMenuItem(
            label = strings.copyUrl,
            enabled = rowHasUrl,
            shortcut = NativeMenuShortcut(Key.C, command = true, shift = true),
            onClick = onCopyUrl,
        ),
        onShare?.let {
            // it is the non-null onShare, and unlike the other items this one has no keyboard
            // shortcut.
            NativeMenuItem(
                label = strings.share,
                enabled = rowCanShare,
                onClick = it,
            )
        },
    )
}

// Activates an already selected row, otherwise selects it; returns whether opening the menu selected the row.
internal fun articleRowContextMenuOpen(
    selected: Boolean,
    select: () -> Unit,
    activate: () -> Unit,
): Boolean {
    // Example: on an unselected row select runs and the result is true; on a selected row activate
    // runs and the result is false.
    if (selected) activate() else select()
    return !selected
}

internal fun articleRowStateDescription(
    unread: Boolean,
    starred: Boolean,
    unreadLabel: String,
    starredLabel: String,
): String? = buildList {
    // Labels are kept in order, unread first; with both flags set the result is "unreadLabel,
    // starredLabel", and with neither the empty string becomes null.
    if (unread) add(unreadLabel)
    if (starred) add(starredLabel)
}.joinToString(separator = ", ").takeIf { it.isNotEmpty() }

@Composable
internal fun ArticleRow(
    article: ArticleListRow,
    feedTitle: String,
    feedFavicon: String?,
    selected: Boolean,
    focused: Boolean,
    rowHeight: Dp,
    faviconSize: Dp,
    onClick: () -> Unit,
    onSetRead: (Boolean) -> Unit,
    onSetStarred: (Boolean) -> Unit,
    onCopyUrl: () -> Unit,
    onOpenInBrowser: () -> Unit,
    swipeLockout: VerticalGestureLockout,
    onSwipeAction: (ArticleSwipeAction) -> Unit,
    onShare: (() -> Unit)? = null,
    onActivate: () -> Unit = {},
    titleOverride: AnnotatedString? = null,
    strings: ArticleRowStrings = rememberArticleRowStrings(),
    ripplePulse: Int = 0,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    isTouchPrimary: Boolean = isTouchPrimary(),
) {
    // Unread only when is_read is exactly 0; this single flag drives the dot, the bold title, the
    // swipe read state and the state text.
    val isUnread = article.is_read == 0L
    // The holder is remembered, so the flag written in onOpen survives recomposition and is still
    // there when the entries lambda reads it.
    val contextMenuOpenSelection = remember { ContextMenuOpenSelection() }
    val noTitleFallback = strings.noTitleFallback
    // Keyed on the article id, so the tag string is rebuilt only when the row shows a different
    // article.
    val rowTestTag = remember(article.id) { "article-${article.id}" }
    // The pulse uses the same interaction source as listRowClickable and listRowSurface, so its
    // ripple appears on the row's own surface.
    PulseRippleEffect(
        pulse = ripplePulse,
        interactionSource = interactionSource,
    )
    // The state description is computed only when touch is the primary input; otherwise it is null
    // and the semantics modifier is skipped.
    val stateDescription = if (isTouchPrimary) {
        articleRowStateDescription(
            unread = isUnread,
            starred = article.is_starred == 1L,
            unreadLabel = strings.stateUnread,
            starredLabel = strings.stateStarred,
        )
    } else {
        null
    }
    // Gesture, click, menu and surface modifiers come before padding, so they and the background
    // cover the whole padded area.
    Row(
        modifier = Modifier
            .testTag(rowTestTag)
            .then(if (stateDescription != null) Modifier.semantics { this.stateDescription = stateDescription } else Modifier)
            .fillMaxWidth()
            .articleRowSwipe(
                isTouchPrimary,
                !isUnread,
                article.is_starred == 1L,
                strings,
                swipeLockout,
                onSwipeAction,
            )
            .listRowClickable(interactionSource, selected, onClick)
            .nativeContextMenu(items = { articleRowMenuEntries(article, contextMenuOpenSelection.selectedByOpen, strings, onSetRead, onSetStarred, onCopyUrl, onOpenInBrowser, onShare) }, onOpen = { contextMenuOpenSelection.selectedByOpen = articleRowContextMenuOpen(selected, onClick, onActivate) })
            .listRowSurface(
                containerColor = selectionBackground(selected, focused),
                kind = ListRowKind.ListItem,
                interactionSource = interactionSource,
                outline = listRowOutline(ListRowKind.ListItem, selected, focused),
            )
            .heightIn(min = listRowMinHeight())
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .heightIn(min = rowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is an 8dp-wide indicator column of full rowHeight; the star sits at the top and the
        // unread dot in the centre, so both can appear at once.
        Box(
            modifier = Modifier
                .width(8.dp)
                .height(rowHeight),
        ) {
            if (article.is_starred == 1L) {
                // requiredSize lets the 14dp star overflow the 8dp column instead of shrinking to
                // it.
                KeryxIcon(
                    icon = KeryxIcons.star,
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(14.dp)
                        .align(Alignment.TopCenter),
                    tint = starredColor,
                )
            }
            if (isUnread) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .align(Alignment.Center)
                        .background(
                            selectionContentColorOrNull(selected, focused) ?: MaterialTheme.colorScheme.primary,
                            CircleShape,
                        ),
                )
            }
        }
        // A null or blank favicon gets a spacer with the same size, shape and background, so
        // titles line up across rows.
        if (!feedFavicon.isNullOrBlank()) {
            AsyncImage(
                model = feedFavicon,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(faviconSize)
                    .clip(faviconShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                error = painterResource(KeryxIcons.publicFilled),
                contentScale = ContentScale.Crop,
            )
        } else {
            Spacer(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(faviconSize)
                    .clip(faviconShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
            )
        }
        val contentColor = selectionContentColorOrNull(selected, focused)
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = titleOverride ?: AnnotatedString(article.title.ifBlank { noTitleFallback }),
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor?.let { color ->
                    if (isUnread) color else color.copy(alpha = 0.85f)
                } ?: if (isUnread) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = if (isUnread) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Metadata always uses 70% alpha, whichever base color applies.
            val metaColor = contentColor?.copy(alpha = 0.7f)
                ?: MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = feedTitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = metaColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    modifier = Modifier.padding(start = 8.dp),
                    text = remember(strings.zone, article.published_at) {
                        article.published_at.formatTimestamp(strings.zone)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = metaColor,
                    maxLines = 1,
                )
            }
        }
    }
}
