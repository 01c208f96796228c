/*
 * Renders the article reader pane: a toolbar of article actions sits above a reader area. On
 * touch-primary devices with swipe navigation, that area is a carousel of neighbouring articles
 * moved by a swipe controller; otherwise it is one HTML document. ArticleDetailPane collects the
 * view model's state flows, builds the paging data, and hands plain values and callbacks to
 * ArticleDetailPaneContent, which can also be driven directly with supplied state.
 * ArticleDetailPaneContent builds the HTML theme and strings, keeps the pager aligned with the
 * selected article id, and either delegates to the carousel or builds one document through
 * singleReaderDocument and readerDocument. When the pane leaves composition, the selected article
 * is marked read and the selection is cleared.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleReaderRow
import works.merc.keryx.app.domain.displayTitle
import works.merc.keryx.app.domain.readerBody
import works.merc.keryx.app.domain.toListRow
import works.merc.keryx.app.domain.toReaderRow
import works.merc.keryx.app.platform.WindowDragArea
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.articleMetaText
import works.merc.keryx.app.presentation.article.ArticleHtmlTheme
import works.merc.keryx.app.presentation.article.articleNoContentHtml
import works.merc.keryx.app.presentation.article.articlePlaceholderHtml
import works.merc.keryx.app.presentation.article.wrapArticleHtml
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.ReaderContent
import works.merc.keryx.app.presentation.home.listRow
import works.merc.keryx.app.presentation.home.readerContents
import works.merc.keryx.app.presentation.home.readerPages
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.presentation.home.canOpenInBrowser
import works.merc.keryx.app.presentation.home.canShareArticleUrl
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_copy_url
import works.merc.keryx.app.resources.article_mark_as_read
import works.merc.keryx.app.resources.article_mark_as_unread
import works.merc.keryx.app.resources.article_no_content
import works.merc.keryx.app.resources.article_no_title
import works.merc.keryx.app.resources.article_open_in_browser
import works.merc.keryx.app.resources.article_share
import works.merc.keryx.app.resources.article_star
import works.merc.keryx.app.resources.article_state_read
import works.merc.keryx.app.resources.article_state_unread
import works.merc.keryx.app.resources.article_unstar
import works.merc.keryx.app.resources.article_url_copied
import works.merc.keryx.app.resources.common_back
import works.merc.keryx.app.resources.home_no_article_selected
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.KeryxPaneTopBar
import works.merc.keryx.app.ui.common.ToolbarIconGroup
import works.merc.keryx.app.ui.common.TooltipIconButton

/**
 * Tag placed on the reader area, the box that carries the swipe offset and the accessibility
 * actions, so UI tests can find it.
 */
const val ARTICLE_READER_TEST_TAG = "article-reader"

/**
 * How long the copy button keeps its copied label and check icon, counted from the moment
 * showCopied turns true.
 */
private const val COPIED_FEEDBACK_MS = 1500L

/**
 * Stateful entry point that reads everything from HomeViewModel and forwards it to
 * ArticleDetailPaneContent. A null onShare hides the share button, a null onNavigateUp hides the
 * back button, and swipe paging is only built when swipeNavigation is given on a touch-primary
 * device.
 */
@Composable
@Suppress("LongParameterList")
fun ArticleDetailPane(
    vm: HomeViewModel,
    modifier: Modifier = Modifier,
    onActivated: () -> Unit = {},
    copyPulse: Int = 0,
    onCopyUrl: (ArticleListRow) -> Unit = {},
    onOpenInBrowser: (ArticleListRow) -> Unit = openArticleRowInBrowser,
    onShare: ((ArticleListRow) -> Unit)? = null,
    onNavigateUp: (() -> Unit)? = null,
    swipeNavigation: ArticleSwipeNavigation? = null,
    isTouchPrimary: Boolean = isTouchPrimary(),
) {
    val content by vm.readerContent.collectAsState()

    val selected by vm.selectedArticleRow.collectAsState()
    val shownUnread by vm.selectedArticleShownUnread.collectAsState()
    val feedName by vm.selectedFeedName.collectAsState()
    val feedFavicon by vm.selectedFeedFaviconUrl.collectAsState()
    // On touch-primary devices the feed name goes into the in-document byline, so feeds are keyed
    // by id and rebuilt only when the feed list changes. Elsewhere the toolbar shows the feed
    // name, so the map stays empty.
    val feedsById =
        if (isTouchPrimary) {
            val feedRows by vm.structuralFeeds.collectAsState()
            remember(feedRows) { feedRows.associateBy { it.id } }
        } else {
            emptyMap()
        }
    // Paging data exists only for touch input with swipe navigation. A null value makes the
    // content fall back to the single-document reader. The remembered object is rebuilt whenever
    // the pager list, the cached contents, the selection or the fully loaded article changes.
    val readerPaging =
        if (swipeNavigation != null && isTouchPrimary) {
            val pagerArticles by vm.pagerArticles.collectAsState()
            val pagerContents by vm.articleContents.collectAsState()
            // The article currently loaded in full, passed to readerContents alongside the cached
            // contents. It is null while the content is header-only or none.
            val openFullContent = (content as? ReaderContent.Full)?.article
            remember(
                pagerArticles,
                pagerContents,
                selected,
                openFullContent,
            ) {
                // The carousel asks the view model for a neighbour's content through
                // requestContent, and a page that settles becomes the selected article through
                // onPageSettled.
                ArticleReaderPaging(
                    pages = readerPages(pagerArticles, selected),
                    contents = readerContents(pagerContents, openFullContent),
                    requestContent = vm::requestArticleContent,
                    onPageSettled = vm::selectArticle,
                )
            }
        } else {
            null
        }
    // Runs when the pane leaves composition or vm changes. The null check runs before
    // clearArticleSelection, so it sees the selection as it was when the pane closed, and only a
    // pane that still had an article open marks it read.
    DisposableEffect(vm) {
        onDispose {
            if (vm.selectedArticleId.value != null) {
                vm.markSelectedArticleOpenedRead()
            }
            vm.clearArticleSelection()
        }
    }
    // The neighbours' contents loaded for paging are dropped with the pane.
    DisposableEffect(vm) { ArticleDetailPaneDisposable(vm) }
    // Both lambdas are remembered per view model, so the toolbar receives the same callback
    // instances across recompositions.
    val onToggleStar = remember(vm) { { vm.toggleStarSelected() } }
    val onToggleRead = remember(vm) { { vm.toggleReadSelected() } }

    ArticleDetailPaneContent(
        readerContent = content,
        selectedRow = selected,
        feedName = feedName,
        feedFaviconUrl = feedFavicon,
        feedsById = feedsById,
        modifier = modifier,
        shownUnread = shownUnread,
        onActivated = onActivated,
        copyPulse = copyPulse,
        onCopyUrl = onCopyUrl,
        onOpenInBrowser = onOpenInBrowser,
        onShare = onShare,
        onToggleStar = onToggleStar,
        onToggleRead = onToggleRead,
        onNavigateUp = onNavigateUp,
        swipeNavigation = swipeNavigation,
        readerPaging = readerPaging,
        isTouchPrimary = isTouchPrimary,
    )
}

/**
 * Stateless body of the pane. By default the selected row comes from readerContent, and
 * shownUnread is true only for a row whose is_read is 0. The reader slot receives the HTML, the
 * plain body, the article URL and whether the page is the active one; the default shows them in
 * ArticleWebView.
 */
@Suppress("LongParameterList")
@Composable
fun ArticleDetailPaneContent(
    readerContent: ReaderContent,
    selectedRow: ArticleListRow? = readerContent.listRow(),
    feedName: String? = null,
    feedFaviconUrl: String? = null,
    feedsById: Map<String, Feeds> = emptyMap(),
    modifier: Modifier = Modifier,
    shownUnread: Boolean = selectedRow != null && selectedRow.is_read == 0L,
    onActivated: () -> Unit = {},
    copyPulse: Int = 0,
    onCopyUrl: (ArticleListRow) -> Unit = {},
    onOpenInBrowser: (ArticleListRow) -> Unit = openArticleRowInBrowser,
    onShare: ((ArticleListRow) -> Unit)? = null,
    onToggleStar: () -> Unit = {},
    onToggleRead: () -> Unit = {},
    onNavigateUp: (() -> Unit)? = null,
    swipeNavigation: ArticleSwipeNavigation? = null,
    readerPaging: ArticleReaderPaging? = null,
    isTouchPrimary: Boolean = isTouchPrimary(),
    reader: @Composable (String, String, String?, Boolean) -> Unit = { html, body, articleUrl, active ->
        ArticleWebView(html = html, body = body, articleUrl = articleUrl, active = active)
    },
) {
    // Copied feedback flag. The effect below restarts on every change of the flag and resets it
    // after the delay. A second pulse that arrives while the flag is already true does not restart
    // the timer. For example, pulses at 0 ms and 1000 ms still end the feedback at 1500 ms.
    var showCopied by remember { mutableStateOf(false) }
    LaunchedEffect(showCopied) {
        if (showCopied) {
            delay(COPIED_FEEDBACK_MS)
            showCopied = false
        }
    }
    // Only pulses that arrive after this pane was composed show the copied feedback.
    val pulseAtEntry = remember { copyPulse }
    // This effect also runs on first composition, with copyPulse equal to the entry value. For
    // example, entry value 3 does nothing, and a later 4 shows the feedback.
    LaunchedEffect(copyPulse) {
        if (copyPulse != pulseAtEntry) showCopied = true
    }

    val noArticleSelected = stringResource(Res.string.home_no_article_selected)
    val noContentText = stringResource(Res.string.article_no_content)
    val noTitleText = stringResource(Res.string.article_no_title)
    val colorScheme = MaterialTheme.colorScheme
    val fontScale = LocalDensity.current.fontScale
    // Only the four colours and the font scale that the HTML theme uses are keys, so other theme
    // changes do not rebuild the document. The colours are converted to ARGB ints for the HTML
    // templates.
    val theme =
        remember(
            colorScheme.surface,
            colorScheme.onSurface,
            colorScheme.primary,
            colorScheme.onSurfaceVariant,
            fontScale,
        ) {
            ArticleHtmlTheme(
                background = colorScheme.surface.toArgb(),
                text = colorScheme.onSurface.toArgb(),
                accent = colorScheme.primary.toArgb(),
                muted = colorScheme.onSurfaceVariant.toArgb(),
                fontScale = fontScale,
            )
        }
    val articleOpenInBrowser = stringResource(Res.string.article_open_in_browser)
    // Bundles the localized fallback texts for the carousel. It is rebuilt only when one of them
    // changes, for example after a locale change.
    val readerStrings =
        remember(noTitleText, noContentText, articleOpenInBrowser) {
            ReaderStrings(
                noTitleText = noTitleText,
                noContentText = noContentText,
                openInBrowserTooltip = articleOpenInBrowser,
            )
        }

    // The byline goes into the HTML only on touch-primary devices, mirroring the toolbar, which
    // drops the feed name there.
    val bylineFeeds = if (isTouchPrimary) feedsById else emptyMap()
    // Swiping needs touch input, navigation callbacks and a current article; without a selection
    // there is nothing to move away from.
    val swipeEnabled = isTouchPrimary && swipeNavigation != null && selectedRow != null
    val currentId = selectedRow?.id
    val pages = readerPaging?.pages.orEmpty()
    // Computed once, on first composition, and clamped at zero when the current id is missing.
    // With pages [a, b, c], selecting b gives 1, and an unknown id gives -1, which becomes 0.
    // Later selection changes reach the pager through ArticleReaderPagerSync, not through this
    // value.
    val initialPage = remember { pages.indexOfFirst { it.id == currentId }.coerceAtLeast(0) }
    // The page count lambda reads pages on every call, so the pager follows the latest list.
    // Without paging the list is empty and the pager has no pages.
    val pagerState = rememberPagerState(initialPage) { pages.size }
    // Without swipe navigation, both predicates always answer false, so neither direction is
    // offered.
    val swipeNext = swipeNavigation?.canSelectNext ?: { false }
    val swipePrevious = swipeNavigation?.canSelectPrevious ?: { false }
    val swipeController = rememberArticleSwipeController(pagerState, swipeNext, swipePrevious)
    // Receives the pager, the page list, the current id and the swipe controller. onPageSettled is
    // null when there is no paging data.
    ArticleReaderPagerSync(
        pagerState = pagerState,
        pages = pages,
        currentId = currentId,
        swipeController = swipeController,
        onPageSettled = readerPaging?.onPageSettled,
    )

    // paneActivation(onActivated) is applied to the whole pane, toolbar included.
    Column(
        modifier =
            modifier
                .background(colorScheme.surface)
                .fillMaxSize()
                .paneActivation(onActivated),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WindowDragArea(Modifier.fillMaxWidth()) {
            // On touch-primary devices the feed name is passed as null, so the toolbar has no
            // title. Each action reads selectedRow when it is clicked and does nothing without an
            // article. The share lambda is built only when a handler exists, so a null handler
            // removes the button.
            ArticleDetailToolbar(
                article = selectedRow,
                feedName = if (isTouchPrimary) null else feedName,
                feedFaviconUrl = feedFaviconUrl,
                showCopied = showCopied,
                onToggleStar = onToggleStar,
                unread = shownUnread,
                onToggleRead = onToggleRead,
                onCopyUrl = { selectedRow?.let(onCopyUrl) },
                onOpenInBrowser = { selectedRow?.let(onOpenInBrowser) },
                onShare = onShare?.let { handler -> { selectedRow?.let(handler) } },
                onNavigateUp = onNavigateUp,
            )
        }
        // Applies bottom safe-drawing insets, then clips, because the reader inside is shifted by
        // the swipe offset and must not draw over the toolbar or beyond the pane. The measured
        // width is fed to the swipe controller, and the gesture modifier is attached only when
        // swipeEnabled.
        val detailContentModifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .clipToBounds()
                .onSizeChanged { swipeController.widthPx = it.width.toFloat() }
                .let { m -> if (swipeEnabled) m.articleSwipeNavigation(swipeController) else m }
        Box(
            modifier = detailContentModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // The controller's horizontal offset in pixels, rounded for layout. For example, 37.6
            // shifts the reader 38 px right and -12.4 shifts it 12 px left.
            val swipeOffset = swipeController.offset.value
            val articleReaderModifier =
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(swipeOffset.roundToInt(), 0) }
                    .testTag(ARTICLE_READER_TEST_TAG)
                    .semantics {
                        // A blank or missing title leaves the content description unset. The
                        // polite live region lets accessibility services announce a new article
                        // without interrupting speech in progress.
                        if (selectedRow != null) {
                            selectedRow.title?.takeIf(String::isNotBlank)?.let { contentDescription = it }
                        }
                        liveRegion = LiveRegionMode.Polite
                    }
            // Evaluated during composition, so the accessibility actions reflect whether a
            // neighbour exists at that moment.
            val canNextNow = swipeEnabled && swipeNext()
            val canPrevNow = swipeEnabled && swipePrevious()
            // Adds next and previous actions for accessibility users who cannot swipe. Missing
            // callbacks become no-ops, and the enabled flag gates them.
            val swipeMenuModifier =
                articleReaderModifier
                    .articleSwipeAccessibilityActions(
                        enabled = swipeEnabled,
                        canSelectNext = canNextNow,
                        canSelectPrevious = canPrevNow,
                        onSelectNext = swipeNavigation?.onSelectNext ?: {},
                        onSelectPrevious = swipeNavigation?.onSelectPrevious ?: {},
                    )
            Box(modifier = swipeMenuModifier) {
                // The carousel is used only when paging data, a selection and touch input all
                // exist. The pager keys pages by article id and falls back to the index for an
                // index beyond the list; it has one extra page composed on each side and no user
                // scrolling of its own.
                if (readerPaging != null && selectedRow != null && isTouchPrimary) {
                    // The pager only tracks pages; the swipe controller moves it and the carousel draws them.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        beyondViewportPageCount = 1,
                        userScrollEnabled = false,
                        key = { index -> pages.getOrNull(index)?.id ?: index },
                    ) { }
                    // Width is passed as a lambda, so the carousel reads the controller's latest
                    // measured width rather than the value at composition time.
                    ArticleWebViewCarousel(
                        pagerState,
                        pages,
                        readerPaging.contents,
                        currentId,
                        bylineFeeds,
                        readerPaging.requestContent,
                        { swipeController.widthPx },
                        theme,
                        readerStrings,
                        reader,
                    )
                } else {
                    // The feed id comes from the content's own row. An empty map on non-touch
                    // devices yields a null name and a null favicon, so no byline is drawn.
                    val (bylineName, bylineFavicon) = bylineFeeds.readerByline(readerContent.listRow()?.feed_id)
                    // Every input of the document is a key, so the HTML is regenerated only when
                    // the theme, the content, the byline or a localized text changes.
                    val document =
                        remember(
                            theme,
                            readerContent,
                            bylineName,
                            bylineFavicon,
                            noTitleText,
                            noArticleSelected,
                            noContentText,
                            articleOpenInBrowser,
                        ) {
                            singleReaderDocument(
                                theme = theme,
                                content = readerContent,
                                feedName = bylineName,
                                feedFaviconUrl = bylineFavicon,
                                noTitleText = noTitleText,
                                placeholderText = noArticleSelected,
                                noContentText = noContentText,
                                openInBrowserTooltip = articleOpenInBrowser,
                            )
                        }
                    // The single document is always the active page.
                    reader(document.html, document.body, document.articleUrl, true)
                }
            }
        }
    }
}

/**
 * Toolbar with star, read state, open, copy and optional share actions. Star and read need only an
 * article. Open, copy and share each need the URL to pass their own predicate.
 */
@Suppress("LongParameterList")
@Composable
private fun ArticleDetailToolbar(
    article: ArticleListRow?,
    feedName: String?,
    feedFaviconUrl: String?,
    showCopied: Boolean,
    onToggleStar: () -> Unit,
    unread: Boolean,
    onToggleRead: () -> Unit,
    onCopyUrl: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onShare: (() -> Unit)?,
    onNavigateUp: (() -> Unit)? = null,
) {
    val hasArticle = article != null
    // Only the value 1 counts as starred; any other value shows the outline star and the star
    // label.
    val isStarred = article != null && article.is_starred == 1L
    // The three URL predicates are separate, so an article may be copyable but not openable or
    // shareable, and each button is enabled on its own.
    val canCopy = article != null && hasUsableUrl(article.url)
    val canOpen = article != null && canOpenInBrowser(article.url)
    val canShare = article != null && canShareArticleUrl(article.url)
    val backLabel = stringResource(Res.string.common_back)
    // The title slot exists only when a feed name was given. It gets 4 dp of start padding when a
    // back button precedes it.
    val leading: (@Composable () -> Unit)? =
        if (feedName != null) {
            {
                Row(
                    modifier = Modifier.padding(start = if (onNavigateUp != null) 4.dp else 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FeedAvatar(
                        title = feedName,
                        faviconUrl = feedFaviconUrl,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Weight gives the name the remaining row width, so a long feed name ends in
                    // an ellipsis instead of pushing the avatar out.
                    Text(
                        text = feedName,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        } else {
            null
        }
    // The back button appears only when a navigation callback exists; it uses the same label for
    // its tooltip and icon description.
    val navigationIcon: (@Composable () -> Unit)? =
        if (onNavigateUp != null) {
            {
                TooltipIconButton(tooltip = backLabel, onClick = onNavigateUp) {
                    KeryxIcon(KeryxIcons.arrowBack, backLabel)
                }
            }
        } else {
            null
        }
    KeryxPaneTopBar(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        title = leading,
        navigationIcon = navigationIcon,
    ) {
        ToolbarIconGroup {
            val starLabel =
                stringResource(
                    if (isStarred) Res.string.article_unstar else Res.string.article_star,
                )
            // Disabled without an article. The label flips between star and unstar, and the icon
            // tint uses StarredColor only when the article is starred.
            TooltipIconButton(
                tooltip = starLabel,
                onClick = onToggleStar,
                enabled = hasArticle,
            ) {
                KeryxIcon(
                    if (isStarred) KeryxIcons.star else KeryxIcons.starBorder,
                    starLabel,
                    tint = if (isStarred) StarredColor else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val readLabel =
                stringResource(
                    if (unread) Res.string.article_mark_as_read else Res.string.article_mark_as_unread,
                )
            // The spoken state describes the current read status, while the label names the
            // action, so a screen reader hears both.
            val readState =
                stringResource(
                    if (unread) Res.string.article_state_unread else Res.string.article_state_read,
                )
            TooltipIconButton(
                tooltip = readLabel,
                onClick = onToggleRead,
                modifier = Modifier.semantics { stateDescription = readState },
                enabled = hasArticle,
            ) {
                KeryxIcon(
                    if (unread) KeryxIcons.circleFilled else KeryxIcons.circle,
                    readLabel,
                    tint = if (unread) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                )
            }
            val openLabel = stringResource(Res.string.article_open_in_browser)
            TooltipIconButton(
                tooltip = openLabel,
                onClick = onOpenInBrowser,
                enabled = canOpen,
            ) {
                KeryxIcon(KeryxIcons.publicOutlined, openLabel)
            }
            // While the copied feedback is active, the label and icon switch to the confirmation
            // until COPIED_FEEDBACK_MS has elapsed.
            val copyLabel = stringResource(if (showCopied) Res.string.article_url_copied else Res.string.article_copy_url)
            TooltipIconButton(
                tooltip = copyLabel,
                onClick = onCopyUrl,
                enabled = canCopy,
            ) {
                KeryxIcon(if (showCopied) KeryxIcons.checkOutlined else KeryxIcons.contentCopy, copyLabel)
            }
            // No share button is composed at all when the caller gave no share handler.
            if (onShare != null) {
                val shareLabel = stringResource(Res.string.article_share)
                TooltipIconButton(
                    tooltip = shareLabel,
                    onClick = onShare,
                    enabled = canShare,
                ) {
                    KeryxIcon(KeryxIcons.share, shareLabel)
                }
            }
        }
    }
}

/**
 * Builds one reader document from a list row and an optional full article. Full article values win
 * for URL, title and date, and the author comes only from the full article. For example, a full
 * title of "  " with row title "News" still shows noTitleText, because the blank full title is
 * chosen first. The no-content page is used only when the full article is loaded but its body is
 * blank. A header-only row (full null) is wrapped with an empty body instead. The favicon is
 * dropped when there is no feed name.
 */
@Suppress("LongParameterList")
internal fun readerDocument(
    theme: ArticleHtmlTheme,
    row: ArticleListRow,
    full: ArticleReaderRow?,
    feedName: String?,
    feedFaviconUrl: String?,
    noTitleText: String,
    noContentText: String,
    openInBrowserTooltip: String,
): ReaderDocument {
    val url = full?.url ?: row.url
    val title = (full?.title ?: row.title).ifBlank { noTitleText }
    val meta = articleMetaText(full?.author, full?.published_at ?: row.published_at, feedName)
    val favicon = if (feedName == null) null else feedFaviconUrl
    val body = full?.readerBody()
    val html =
        if (full != null && body.isNullOrBlank()) {
            articleNoContentHtml(theme, title, meta, noContentText, url, openInBrowserTooltip, favicon)
        } else {
            wrapArticleHtml(theme, title, meta, body.orEmpty(), url, url, openInBrowserTooltip, favicon)
        }
    return ReaderDocument(
        html = html,
        body = body.orEmpty(),
        articleUrl = url,
    )
}

/**
 * Maps each ReaderContent case to a document. None gives the placeholder page with an empty body
 * and no URL. Header uses the row alone. Full converts the article both to a list row and to a
 * reader row, so readerDocument can prefer the full values.
 */
private fun singleReaderDocument(
    theme: ArticleHtmlTheme,
    content: ReaderContent,
    feedName: String?,
    feedFaviconUrl: String?,
    noTitleText: String,
    placeholderText: String,
    noContentText: String,
    openInBrowserTooltip: String,
): ReaderDocument =
    when (content) {
        ReaderContent.None ->
            ReaderDocument(
                html = articlePlaceholderHtml(theme, placeholderText),
                body = "",
                articleUrl = null,
            )

        is ReaderContent.Header ->
            readerDocument(
                theme = theme,
                row = content.row,
                full = null,
                feedName = feedName,
                feedFaviconUrl = feedFaviconUrl,
                noTitleText = noTitleText,
                noContentText = noContentText,
                openInBrowserTooltip = openInBrowserTooltip,
            )

        is ReaderContent.Full ->
            readerDocument(
                theme = theme,
                row = content.article.toListRow(),
                full = content.article.toReaderRow(),
                feedName = feedName,
                feedFaviconUrl = feedFaviconUrl,
                noTitleText = noTitleText,
                noContentText = noContentText,
                openInBrowserTooltip = openInBrowserTooltip,
            )
    }

/**
 * Looks up the byline for a feed id. A null id or an id missing from the map gives a null name and
 * a null favicon.
 */
fun Map<String, Feeds>.readerByline(feedId: String?): ReaderByline {
    val feed = feedId?.let { get(it) }
    return ReaderByline(
        feedName = feed?.displayTitle(),
        faviconUrl = feed?.favicon_url,
    )
}
