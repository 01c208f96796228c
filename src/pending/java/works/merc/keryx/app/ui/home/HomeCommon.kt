/*
 * Shared home-screen helpers: rename/delete shortcut resolution, composition locals, guarded
 * browser opening, inline-edit target tracking, list scrolling and pointer handling. An
 * inline-edit target is built from a feed-list selection by toInlineEditTarget, then kept current
 * with remappedBy when an IdRemap arrives, or checked with resolvedIn against freshly loaded
 * feeds, folders and tags, which returns null once the entity is gone. scrollToIndexIfNeeded and
 * autoScrollVelocityPxPerSec are pure scroll helpers for list state and drag gestures. The
 * composables at the end switch between touch and pointer behaviour through isTouchPrimary.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput

import org.jetbrains.compose.resources.stringResource

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.IdRemap
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.platform.NativeMenuShortcut
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.FeedListSelectionTarget
import works.merc.keryx.app.presentation.home.canOpenInBrowser
import works.merc.keryx.app.presentation.home.renameHomeKey
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_collapse
import works.merc.keryx.app.resources.home_expand
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Order matters: Enter is tried before F2, and renameKey returns the first candidate whose
 * toHomeKey result equals the platform's rename key.
 */
private val renameKeyCandidates = listOf(Key.Enter, Key.F2)

/** The first rename key candidate that maps to the platform's rename home key. */
internal fun renameKey(isMacOs: Boolean = works.merc.keryx.app.platform.isMacOs()): Key {
    val renameKey = renameHomeKey(isMacOs)
    // No matching candidate throws, and renameNativeShortcut calls this while top-level properties
    // are initialized, so a mismatch fails on first access to this file's properties.
    return renameKeyCandidates.firstOrNull { toHomeKey(it) == renameKey }
        ?: error("No Compose Key maps to rename HomeKey $renameKey")
}

/**
 * Resolved once with the running platform's isMacOs default, not per call.
 */
val renameNativeShortcut = NativeMenuShortcut(renameKey())
val deleteNativeShortcut = NativeMenuShortcut(Key.Delete)

/** Whether the entity list's row selection is currently shown. Defaults to true. */
internal val LocalRowSelectionVisible = staticCompositionLocalOf { true }

/** Whether the keyboard has been engaged this session. Defaults to false. */
internal val LocalKeyboardEngaged = staticCompositionLocalOf { false }

/** Snackbar host for the home screen; null when none is provided. */
internal val LocalSnackbarHostState = staticCompositionLocalOf<SnackbarHostState?> { null }

/** Opens [url] in the browser when it is present and allowed to be opened there. */
internal fun openInBrowserIfAllowed(url: String?) {
    // A null url and a url rejected by canOpenInBrowser both do nothing, with no feedback to the
    // caller.
    if (url == null) return
    if (canOpenInBrowser(url)) BrowserOpener.open(url)
}

/**
 * One shared lambda instance for article rows; rows with a null url do nothing.
 */
internal val openArticleRowInBrowser: (ArticleListRow) -> Unit = { openInBrowserIfAllowed(it.url) }

// Warm amber (#FFC107); a fixed identity color, not an M3 role.
internal val StarredColor = Color(0xFFFFC107)

/**
 * Null when no InlineEditState is provided, so readers must handle its absence.
 */
internal val LocalInlineEditState = staticCompositionLocalOf<InlineEditState?> { null }

/**
 * Returns `this` itself when no id changes, and a new target otherwise; Folder and Tag remap only
 * their own id.
 */
internal fun InlineEditTarget.remappedBy(remap: IdRemap): InlineEditTarget =
    when (this) {
        is InlineEditTarget.Folder -> remap.folder(id).let { newId ->
            if (newId != id) InlineEditTarget.Folder(newId) else this
        }
        is InlineEditTarget.Tag -> remap.tag(id).let { newId ->
            if (newId != id) InlineEditTarget.Tag(newId) else this
        }
        is InlineEditTarget.Feed -> {
            val newId = remap.feed(id)
            // An untagged feed stays untagged; only a present tagId goes through remap.tag.
            val newTagId = tagId?.let(remap::tag)
            // Either change gives a new target, e.g. feed 5→9 with tag 2 unchanged yields Feed(9,
            // 2).
            if (newId != id || newTagId != tagId) InlineEditTarget.Feed(newId, newTagId) else this
        }
    }

/** Find `this` target in a post-load state list and return it with the entity's current id, or null once it is gone. */
internal fun InlineEditTarget.resolvedIn(
    feeds: List<Feeds>,
    folders: List<Folders>,
    tags: List<Tags>,
    remap: IdRemap,
): InlineEditTarget? = when (this) {
    is InlineEditTarget.Folder -> {
        // Both sides are compared after remapping, so a target with an outdated id still matches a
        // list entity holding the id that both remap to; the result carries the list entity's id.
        val remappedId = remap.folder(id)
        folders
            .firstOrNull { remap.folder(it.id) == remappedId }
            ?.let { if (it.id != id) InlineEditTarget.Folder(it.id) else this }
    }
    is InlineEditTarget.Tag -> {
        val remappedId = remap.tag(id)
        tags
            .firstOrNull { remap.tag(it.id) == remappedId }
            ?.let { if (it.id != id) InlineEditTarget.Tag(it.id) else this }
    }
    is InlineEditTarget.Feed -> {
        // The feed is matched first; a missing feed gives null no matter what the tag is.
        val remappedId = remap.feed(id)
        feeds
            .firstOrNull { remap.feed(it.id) == remappedId }
            ?.id
            ?.let { newId ->
                if (tagId != null) {
                    // A tagged feed resolves only if its tag is also still listed; a deleted tag
                    // gives null even when the feed remains.
                    val remappedTagId = remap.tag(tagId)
                    tags
                        .firstOrNull { remap.tag(it.id) == remappedTagId }
                        ?.let { tag ->
                            val newTagId = tag.id
                            if (newTagId != tagId || newId != id) {
                                InlineEditTarget.Feed(newId, newTagId)
                            } else this
                        }
                } else if (newId != id) {
                    InlineEditTarget.Feed(newId)
                } else this
            }
    }
}

/** The screen-local inline-edit target this selection flags, scoped to `rowInstance`; entity identifies, rowInstance disambiguates. */
internal fun FeedListSelectionTarget.toInlineEditTarget(rowInstance: FeedListRowSelection): InlineEditTarget =
    when (this) {
        is FeedListSelectionTarget.Feed -> InlineEditTarget.Feed(
            id = feed.id,
            tagId = (rowInstance as? FeedListRowSelection.FeedInTag)
                ?.takeIf { it.feedId == feed.id }?.tagId,
        )
        is FeedListSelectionTarget.Folder -> InlineEditTarget.Folder(folder.id)
        is FeedListSelectionTarget.Tag -> InlineEditTarget.Tag(tag.id)
    }

/**
 * Scroll only when [index] isn't fully visible: animate to it when it is off
 * screen, or by the overshoot past the clipped edge when it is partly visible.
 */
internal suspend fun LazyListState.scrollToIndexIfNeeded(index: Int) {
    // Read once so visibility and all offsets come from one layout snapshot.
    val layoutInfo = this.layoutInfo
    val info = layoutInfo.visibleItemsInfo.find { it.index == index }
    if (info == null) {
        // Items not laid out are scrolled to with animateScrollToItem, which places them at the
        // viewport start.
        animateScrollToItem(index)
        return
    }
    val top = layoutInfo.viewportStartOffset
    val bottom = layoutInfo.viewportEndOffset
    val start = info.offset
    val end = info.offset + info.size
    when {
        // Top clipping is checked first, so an item clipped at both edges aligns its top. E.g.
        // viewport 0..800: offset -30 scrolls by -30; offset 750, size 100 gives end 850 and
        // scrolls by 50.
        start < top -> animateScrollBy((start - top).toFloat())
        end > bottom -> animateScrollBy((end - bottom).toFloat())
    }
}

/**
 * Auto-scroll velocity for a vertical container while dragging.
 *
 * Scrolling happens only inside the top/bottom edge zones ([edgeZonePx]),
 * ramping linearly to [maxSpeedPxPerSec] at the viewport edge (negative
 * towards the top). A container thinner than twice [edgeZonePx] uses
 * half-height zones. Returns 0 for an empty viewport or zone, or when the
 * pointer is outside both zones.
 */
internal fun autoScrollVelocityPxPerSec(
    pointerY: Float,
    viewportTop: Float,
    viewportBottom: Float,
    edgeZonePx: Float,
    maxSpeedPxPerSec: Float,
): Float {
    val viewport = viewportBottom - viewportTop
    // An empty or inverted viewport, or a non-positive zone, means no scrolling.
    if (viewport <= 0f || edgeZonePx <= 0f) return 0f
    // Thin viewports split in half, e.g. an 80px viewport with a 60px zone uses 40px zones so the
    // two zones never overlap.
    val zone = edgeZonePx.coerceAtMost(viewport / 2f)
    val intoTop = pointerY - viewportTop
    val intoBottom = viewportBottom - pointerY
    return when {
        // E.g. viewport 100..500, zone 60, max 1000: pointer at 130 is 30px in, giving -1000 ×
        // 30/60 = -500; a pointer above the viewport clamps to the full -1000.
        intoTop < zone -> -maxSpeedPxPerSec * ((zone - intoTop) / zone).coerceIn(0f, 1f)
        intoBottom < zone -> maxSpeedPxPerSec * ((zone - intoBottom) / zone).coerceIn(0f, 1f)
        else -> 0f
    }
}

/**
 * Whether pull-to-refresh is offered on the home list: only on touch, not
 * while searching, and not when there are no feeds.
 */
internal fun pullRefreshAvailable(
    isTouchPrimary: Boolean,
    searchActive: Boolean,
    hasNoFeeds: Boolean,
): Boolean = isTouchPrimary && !searchActive && !hasNoFeeds

/**
 * Calls [onActivated] on a tap anywhere in the pane. On touch-primary
 * platforms the modifier is left unchanged.
 */
@Composable
internal fun Modifier.paneActivation(
    onActivated: () -> Unit,
    isTouchPrimary: Boolean = works.merc.keryx.app.platform.isTouchPrimary(),
): Modifier {
    // Touch platforms get no tap detector, so taps reach the pane's children as usual.
    if (isTouchPrimary) return this
    // Keeping the latest lambda in state lets the pointerInput block, keyed on Unit, keep running
    // across recompositions and still call the current callback.
    val activate = rememberUpdatedState(onActivated)
    return pointerInput(
        Unit,
        remember(activate) {
            PointerInputEventHandler {
                detectTapGestures(onTap = { activate.value() })
            }
        },
    )
}

/**
 * The expand/collapse chevron for a tree row. On touch it gets a
 * touch-target-sized hit region around the slot; otherwise the bare slot is
 * clickable.
 */
@Composable
internal fun ExpandCollapseChevron(
    expanded: Boolean,
    onToggle: () -> Unit,
    isTouchPrimary: Boolean = works.merc.keryx.app.platform.isTouchPrimary(),
) {
    // The click label names the action a tap performs, so an expanded row reads as collapse.
    val label = stringResource(if (expanded) Res.string.home_collapse else Res.string.home_expand)
    val icon = if (expanded) KeryxIcons.expandMore else KeryxIcons.chevronRight
    if (isTouchPrimary) {
        // The clickable box is TOUCH_TARGET_MIN_SIZE, and the icon stays at slot size, centred
        // inside it.
        Box(
            modifier = Modifier
                .layoutAs(EXPAND_CHEVRON_SLOT, EXPAND_CHEVRON_SLOT)
                .size(TOUCH_TARGET_MIN_SIZE)
                .clickable(onClickLabel = label, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description; the clickable's onClickLabel supplies the
            // accessible action text.
            KeryxIcon(icon, null, Modifier.size(EXPAND_CHEVRON_SLOT))
        }
    } else {
        // On pointer platforms the clickable area is exactly the icon's slot size.
        KeryxIcon(
            icon,
            null,
            Modifier
                .size(EXPAND_CHEVRON_SLOT)
                .clickable(onClickLabel = label, onClick = onToggle),
        )
    }
}
