package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.home.HomeViewModel

private val ModalDrawerWidth = 280.dp

/**
 * There are two dividers in the Row, so the available-width calculation subtracts this value
 * twice.
 */
private val ResizeDividerWidth = 8.dp

@Suppress("LongParameterList")
@Composable
private fun threePaneContent(
    scope: BoxWithConstraintsScope,
    feedWidthState: State<Double>,
    articleWidthState: State<Double>,
    homeViewModel: HomeViewModel,
    pane: HomePane,
    enabled: Boolean,
    dragOverlayState: FeedDragOverlayState,
    layoutModel: HomeLayoutViewModel,
    addFeedOpen: MutableState<Boolean>,
    addFeedUrl: MutableState<String>,
    addFeedTitle: MutableState<String>,
    density: Density,
    notificationModel: NotificationCenterViewModel,
    copier: ArticleUrlCopier,
    onArticleAction: (ArticleListRow) -> Unit,
    onDetailAction: (Articles) -> Unit,
    requester: FocusRequester,
    paneState: MutableState<HomePane>,
    textInputState: MutableState<HomeTextInput>,
    feedScrollState: MutableState<Int>,
    articleScrollState: MutableState<Int>,
) {
    // Width the two list panes may share; never negative.
    val availableWidth = (scope.maxWidth - ResizeDividerWidth * 2 - ModalDrawerWidth).coerceAtLeast(0.dp)
    // The two list panes share what is left after both dividers and the drawer width. With
    // maxWidth 1200.dp that is 1200 - 2 * 8 - 280 = 904.dp. The detail pane is not counted here.
    val (feedPaneWidth, articlePaneWidth) = triplePaneWidths(availableWidth, feedListWidth(feedWidthState).dp, articleListWidth(articleWidthState).dp)
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A list pane counts as active only when it is the current pane and enabled is true.
        FeedListPane(
            homeViewModel = homeViewModel,
            isActive = pane == HomePane.FeedList && enabled,
            dragOverlayState = dragOverlayState,
            onActivate = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.FeedList) } },
            modifier = Modifier.width(feedPaneWidth),
            onAddFeedRequest = remember(addFeedOpen, addFeedUrl, addFeedTitle) { { openAddFeed(addFeedOpen, addFeedUrl, addFeedTitle) } },
            onTextInput = remember { { input -> setTextInput(textInputState, input) } },
            listScrollIndex = feedListScroll(feedScrollState),
            initialArticlesScrollIndex = articleListScroll(articleScrollState),
        )
        // This divider changes only the feed list width, which is the pane to its left.
        ResizableDivider(
            onDrag = remember(layoutModel, feedWidthState, density) {
                { dragDelta ->
                    updateFeedListWidth(
                        model = layoutModel,
                        density = density,
                        state = feedWidthState,
                        dragDelta = dragDelta,
                    )
                }
            },
        )
        ArticleListPane(
            homeViewModel = homeViewModel,
            isActive = pane == HomePane.ArticleList && enabled,
            onActivate = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.ArticleList) } },
            modifier = Modifier.width(articlePaneWidth),
            notificationModel = notificationModel,
            onAddFeedRequest = remember(addFeedOpen, addFeedUrl, addFeedTitle) { { openAddFeed(addFeedOpen, addFeedUrl, addFeedTitle) } },
            onCopyArticleUrl = remember(copier) { { row -> copier.copy(row.url, row.id) } },
            onOpenArticleInBrowser = remember { { row -> openInBrowserIfAllowed(row.url) } },
            onArticleAction = onArticleAction,
        )
        // This divider changes only the article list width.
        ResizableDivider(
            onDrag = remember(layoutModel, articleWidthState, density) {
                { dragDelta ->
                    updateArticleListWidth(
                        model = layoutModel,
                        density = density,
                        state = articleWidthState,
                        dragDelta = dragDelta,
                    )
                }
            },
        )
        // weight(1f) gives the detail pane whatever the Row has left after the two fixed-width
        // list panes and both dividers.
        ArticleDetailPane(
            homeViewModel = homeViewModel,
            modifier = Modifier.weight(1f),
            onActivate = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.ArticleDetail) } },
            copyPulse = copier.pulse,
            onCopyArticleUrl = remember(copier) { { article -> copier.copy(article.url, article.id) } },
            onOpenArticleInBrowser = remember { { article -> openInBrowserIfAllowed(article.url) } },
            onArticleAction = onDetailAction,
        )
    }
}

private fun updateFeedListWidth(
    model: HomeLayoutViewModel,
    density: Density,
    state: State<Double>,
    dragDelta: Float,
) {
    // The divider reports its drag in pixels, but the stored width is in dp. The delta is
    // converted before it is added. At density 2.0, a 10 px drag adds 5 dp. A negative delta
    // shrinks the pane.
    model.setFeedListPaneWidth(feedListWidth(state) + with(density) { dragDelta.toDp() }.value)
}

private fun updateArticleListWidth(
    model: HomeLayoutViewModel,
    density: Density,
    state: State<Double>,
    dragDelta: Float,
) {
    // Same pixel-to-dp conversion as the feed pane. This divider only resizes the article list;
    // the detail pane absorbs the change through its weight.
    model.setArticleListPaneWidth(articleListWidth(state) + with(density) { dragDelta.toDp() }.value)
}

@Suppress("LongParameterList")
@Composable
private fun drawerContent(
    drawerState: DrawerState,
    scope: BoxWithConstraintsScope,
    homeViewModel: HomeViewModel,
    pane: HomePane,
    enabled: Boolean,
    dragOverlayState: FeedDragOverlayState,
    addFeedOpen: MutableState<Boolean>,
    addFeedUrl: MutableState<String>,
    addFeedTitle: MutableState<String>,
    layoutModel: HomeLayoutViewModel,
    coroutineScope: CoroutineScope,
    requester: FocusRequester,
    paneState: MutableState<HomePane>,
    textInputState: MutableState<HomeTextInput>,
    feedScrollState: MutableState<Int>,
    articleScrollState: MutableState<Int>,
) {
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.width(drawerSheetWidth(scope.maxWidth)),
    ) {
        // this is the sheet's content scope, passed on so the drawer content can lay out inside
        // the sheet.
        drawerSheetContent(
            homeViewModel = homeViewModel,
            pane = pane,
            enabled = enabled,
            dragOverlayState = dragOverlayState,
            addFeedOpen = addFeedOpen,
            addFeedUrl = addFeedUrl,
            addFeedTitle = addFeedTitle,
            layoutModel = layoutModel,
            coroutineScope = coroutineScope,
            drawerState = drawerState,
            requester = requester,
            paneState = paneState,
            textInputState = textInputState,
            feedScrollState = feedScrollState,
            articleScrollState = articleScrollState,
            drawerSheetScope = this,
        )
    }
}
