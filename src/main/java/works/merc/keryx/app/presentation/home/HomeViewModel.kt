/*
 * The state behind Home: the feed tree, the selected filter and row, the list mode and sort
 * order, the article list and search results with their read/star pins, the selected article and
 * reader content, new-article tracking, and the refresh, sync and feed-tree actions. The pieces
 * beside this file do the work; this class owns their state and joins them.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.domain.ActivityCenter
import works.merc.keryx.app.domain.ActivitySnapshot
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleRepository
import works.merc.keryx.app.domain.ArticleSearchResult
import works.merc.keryx.app.domain.FeedFetchProblem
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.IdRemaps
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.PendingLocalWrites
import works.merc.keryx.app.domain.RefreshCycleRunner
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.domain.TagRepository
import works.merc.keryx.app.domain.ArticleReaderRow
import works.merc.keryx.app.domain.toListRow
import works.merc.keryx.app.presentation.ManualSync
import works.merc.keryx.app.presentation.derived

/**
 * The Home screen's view model, a Koin single living as long as [scope]. Writes run one at a
 * time through a [SerialWriteQueue]; reads of the list and the reader are repository flows.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
@Suppress("LongParameterList", "TooManyFunctions")
class HomeViewModel(
    internal val articleRepository: ArticleRepository,
    private val feedRepository: FeedRepository,
    private val tagRepository: TagRepository,
    private val folderRepository: FolderRepository,
    internal val syncRepository: SyncRepository,
    private val scope: CoroutineScope,
    activity: ActivityCenter,
    private val clock: Clock,
    refreshRunner: RefreshCycleRunner,
    private val manualSync: ManualSync,
    pendingWrites: PendingLocalWrites,
    writeFailures: LocalWriteFailureReporter,
    private val idRemaps: IdRemaps,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /** One optimistic read or star write, settled by [ArticleWriteSettle]. */
    internal class ArticleWrite(val starred: Boolean, val ids: List<String>, val generation: Long)

    private val writes = SerialWriteQueue(scope, dispatcher, writeFailures, pendingWrites)
    private val readGenerations = ArticleWriteGenerations()
    private val starGenerations = ArticleWriteGenerations()

    // ---- Feed tree -------------------------------------------------------------------------

    /** The feeds, or null until they have loaded. */
    private val loadedFeeds: StateFlow<List<Feeds>?> = feedRepository.feeds.stateIn(scope, SharingStarted.Eagerly, null)
    val feeds: StateFlow<List<Feeds>> = loadedFeeds.derived { it.orEmpty() }

    /** [feeds], re-emitted only when the list's structure changes (not its fetch bookkeeping). */
    val structuralFeeds: StateFlow<List<Feeds>> = feeds.derived(StructuralFeedsComparator) { it }
    val folders: StateFlow<List<Folders>> = folderRepository.folders.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val tags: StateFlow<List<Tags>> = tagRepository.tags.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val feedTagMap: StateFlow<Map<String, Set<String>>> =
        tagRepository.feedTagIds.stateIn(scope, SharingStarted.Eagerly, emptyMap())
    val tagFolderLabels: StateFlow<TagFolderLabels> =
        combine(tags, folders, ::homeTagFolderLabels).stateIn(scope, SharingStarted.Eagerly, TagFolderLabels.EMPTY)

    private val expansion = FeedListExpansion()
    val collapsedFolderIds: StateFlow<Set<String>> = expansion.collapsedFolderIds
    val expandedTagIds: StateFlow<Set<String>> = expansion.expandedTagIds

    private val _selectedRowInstance = MutableStateFlow<FeedListRowSelection?>(FeedListRowSelection.All)
    val selectedRowInstance: StateFlow<FeedListRowSelection?> = _selectedRowInstance.asStateFlow()

    /** The feed, folder or tag of the selected row, for the rename and delete commands. */
    val selectionTarget: StateFlow<FeedListSelectionTarget?> =
        combine(selectedRowInstance, feeds, folders, tags) { row, feeds, folders, tags -> row.selectionTarget(feeds, folders, tags) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    val activity: StateFlow<ActivitySnapshot> = activity.activity

    // ---- Filter, list mode and sort order ------------------------------------------------

    private val _filterSelection = MutableStateFlow(FilterSelection(ArticleFilter.All))
    val filter: StateFlow<ArticleFilter> = _filterSelection.derived { it.filter }

    private val _unreadOnly = MutableStateFlow(false)
    private val _unreadOnlyStarred = MutableStateFlow(false)
    private val _starredMode = MutableStateFlow(false)
    private val _newestFirst = MutableStateFlow(true)
    val newestFirst: StateFlow<Boolean> = _newestFirst.asStateFlow()

    /** The list mode shown on the mode rail for the current filter. */
    val listMode: StateFlow<ArticleListMode> =
        combine(filter, _unreadOnly, _unreadOnlyStarred, _starredMode, ::articleListModeFor)
            .stateIn(scope, SharingStarted.Eagerly, ArticleListMode.All)

    private val narrowing: StateFlow<ListNarrowing> =
        combine(filter, _unreadOnly, _unreadOnlyStarred, _starredMode) { f, u, us, s -> scopeOf(f, u, us, s).narrowing }
            .stateIn(scope, SharingStarted.Eagerly, ListNarrowing(unreadOnly = false, starredOnly = false))

    /** The scope [filter] is listed under with these list-mode flags. */
    internal fun scopeOf(filter: ArticleFilter, unreadOnly: Boolean, unreadOnlyStarred: Boolean, starredMode: Boolean): ListScope {
        val mode = articleListModeFor(filter, unreadOnly, unreadOnlyStarred, starredMode)
        return ListScope(filter, ListNarrowing(mode == ArticleListMode.Unread, mode == ArticleListMode.Starred))
    }

    /** [filter] with its target id brought up to date through the published id re-keys. */
    internal fun validateFilterTarget(filter: ArticleFilter): ArticleFilter = idRemaps.current.value.filter(filter)

    /** Shows [filter]'s articles with [selection] as the highlighted feed-list row. */
    fun selectFilter(filter: ArticleFilter, selection: FeedListRowSelection?) {
        _selectedRowInstance.value = selection
        _filterSelection.update { FilterSelection(filter, it.generation + 1) }
        // The list that was left takes its pins along, the open article's read pin too.
        _readPins.value = emptyMap()
        _starPins.value = emptyMap()
    }

    fun selectFilter(filter: ArticleFilter) = selectFilter(filter, rowFor(filter))

    private fun rowFor(filter: ArticleFilter): FeedListRowSelection = when (filter) {
        ArticleFilter.All -> FeedListRowSelection.All
        ArticleFilter.Starred -> FeedListRowSelection.Starred
        is ArticleFilter.Folder -> FeedListRowSelection.Folder(filter.folderId)
        is ArticleFilter.Tag -> FeedListRowSelection.Tag(filter.tagId)
        is ArticleFilter.Feed -> FeedListRowSelection.FeedInFolderGroup(filter.feedId)
    }

    /** Switches the list mode; on the Starred filter only All and Unread apply. */
    fun setListMode(mode: ArticleListMode) {
        if (filter.value == ArticleFilter.Starred) {
            _unreadOnlyStarred.value = mode == ArticleListMode.Unread
        } else {
            _starredMode.value = mode == ArticleListMode.Starred
            if (mode != ArticleListMode.Starred) _unreadOnly.value = mode == ArticleListMode.Unread
        }
        clearPins()
    }

    fun setNewestFirst(newestFirst: Boolean) {
        _newestFirst.value = newestFirst
    }

    // ---- Article list --------------------------------------------------------------------

    /** Read pins (rows whose read state the user set; they stay listed under Unread) by id. */
    private val _readPins = MutableStateFlow<Map<String, ArticleListRow>>(emptyMap())

    /** Star pins (rows whose star the user set; they stay listed under Starred) by id. */
    private val _starPins = MutableStateFlow<Map<String, ArticleListRow>>(emptyMap())

    internal val _newArticleTracking = MutableStateFlow(NewArticleTracking())
    internal val _visibleRange = MutableStateFlow<VisibleRange?>(null)
    internal var trackedGeneration: Long = -1

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _searchBarVisible = MutableStateFlow(false)
    val searchBarVisible: StateFlow<Boolean> = _searchBarVisible.asStateFlow()
    private fun searchActiveFlow(): Flow<Boolean> = combine(_searchBarVisible, _searchQuery, ::isSearchActive)

    /** True while the search bar is shown with a query: the list shows search results. */
    val searchActive: StateFlow<Boolean> = searchActiveFlow().stateIn(scope, SharingStarted.Eagerly, false)

    private val _searchFocusRequests = MutableStateFlow(0)

    /** Bumped each time the search field should take focus. */
    val searchFocusRequests: StateFlow<Int> = _searchFocusRequests.asStateFlow()
    internal val _searchRefreshTrigger = MutableStateFlow(0)

    private val filteredArticles: Flow<Pair<ArticleFilter, List<ArticleListRow>>> =
        _filterSelection.flatMapLatest { selection ->
            val filter = validatedFilter(selection)
            val rows = articleRepository.watchArticles(filter)
                .onStart { FilteredArticlesGenerationReset(selection.generation, this@HomeViewModel)(this) }
                .onEach { FilteredArticlesRemap(this@HomeViewModel)(it) }
            FilteredArticlesPairFlow(rows, filter)
        }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    private val articlesSnapshot: StateFlow<ScopedRows<ArticleListRow>?> =
        combine(filteredArticles, narrowing, _newestFirst, _readPins, _starPins) { rows, narrowing, newest, readPins, starPins ->
            ArticlesSnapshotBuilder()(rows, narrowing, newest, readPins, starPins)
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The article list of the filter, narrowed and sorted, with pinned rows kept. */
    val articles: StateFlow<List<ArticleListRow>> = articlesSnapshot.derived { it?.rows.orEmpty() }

    /** What the article-list pane shows: waiting, the no-feeds notice, or the list. */
    val articleListBody: StateFlow<ArticleListBody> =
        combine(loadedFeeds, articlesSnapshot) { feeds, loaded -> ArticleListBodyProvider(feeds?.isNotEmpty(), loaded == null) }
            .stateIn(scope, SharingStarted.Eagerly, ArticleListBody.Pending)

    /** Unseen new articles beyond the visible range, for the new-articles pill. */
    val newArticleCount: StateFlow<Int> =
        combine(_newArticleTracking, articles, searchActiveFlow(), _visibleRange, _newestFirst) { tracking, list, searching, range, newest ->
            countNewArticles(tracking, list, searching, range, newest)
        }.stateIn(scope, SharingStarted.Eagerly, 0)

    /** Reports the ids of the first and last visible rows of the article list. */
    fun setVisibleRange(range: VisibleRange?) {
        _visibleRange.value = range
    }

    /** The rows with [ids] were seen: they no longer count as new. */
    fun markArticlesSeen(ids: List<String>) {
        _newArticleTracking.update { it.withVisible(ids.toSet()) }
    }

    /** Every new article counts as seen (the pill was used). */
    fun markAllNewArticlesSeen() {
        _newArticleTracking.update { it.allSeen() }
    }

    /** Starts tracking afresh: nothing is new, and rows inserted from now on will be. */
    internal suspend fun resetNewArticleTracking() {
        _newArticleTracking.value = NewArticleTracking(insertedAfterRowId = articleRepository.maxRowId())
        _visibleRange.value = null
    }

    // ---- Search --------------------------------------------------------------------------

    private val debouncedQuery = _searchQuery.debounce(SEARCH_QUERY_DEBOUNCE_MS)
    private val articleChangeSignal: Flow<Int> =
        filteredArticles.map { clock.nowMillis() }.debounce(SEARCH_ARTICLE_CHANGE_DEBOUNCE_MS)
            .runningFold(0, ArticleChangeCounter()::invoke)

    private val searchSnapshot: StateFlow<SearchSnapshot> =
        HomeViewModelSearchSnapshotFlow(
            combine(debouncedQuery, filter, _searchRefreshTrigger, articleChangeSignal, RawSearchResultsPairer()::invoke),
            this,
        ).stateIn(scope, SharingStarted.Eagerly, SearchSnapshot("", ArticleFilter.All, emptyList()))

    /** True while the results of the current query are still being looked up. */
    val searching: StateFlow<Boolean> =
        combine(_searchQuery, filter, searchSnapshot, ::isSearching).stateIn(scope, SharingStarted.Eagerly, false)

    private val searchScoped: StateFlow<ScopedSearchResults> =
        combine(searchSnapshot, narrowing, _readPins, _starPins, ::searchResultsSnapshot)
            .stateIn(scope, SharingStarted.Eagerly, ScopedSearchResults(emptyList(), ListScope(ArticleFilter.All, narrowing.value)))

    /** The search results in the list's sort order, with the pins applied. */
    val searchResults: StateFlow<List<ArticleSearchResult>> =
        combine(searchScoped, _newestFirst) { scoped, newest ->
            scoped.results.sortedWith(compareBy(ARTICLE_ORDER) { result: ArticleSearchResult -> result.article })
                .let { if (newest) it else it.asReversed() }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSearchBarVisible(visible: Boolean) {
        _searchBarVisible.value = visible
    }

    /** Shows the search bar and asks its field to take focus. */
    fun requestSearchFocus() {
        _searchBarVisible.value = true
        _searchFocusRequests.update { it + 1 }
    }

    // ---- Pager and selection -------------------------------------------------------------

    /** The articles the reader pages through: the search results while searching, else the list. */
    val pagerArticles: StateFlow<List<ArticleListRow>> =
        combine(searchActive, articles, searchResults) { searching, rows, results -> pagerArticles(searching, rows, results) }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _selectedArticleId = MutableStateFlow<String?>(null)
    val selectedArticleId: StateFlow<String?> = _selectedArticleId.asStateFlow()

    /** The read-state intents the user recorded, each with its sequence number. */
    private val readIntents = MutableStateFlow<Map<String, ReadIntent>>(emptyMap())
    private var intentSeq = 0L

    /** The intent sequence number when the current article was opened. */
    private var selectionSeq = 0L

    /** The selected article as stored, paired with the id it was looked up for. */
    private val selectedFull: StateFlow<Pair<String, Articles?>?> =
        // Looked up again on every change of the articles table, which re-emits the list.
        combine(_selectedArticleId, filteredArticles) { id, _ -> id }.mapLatest { id ->
            id?.let { it to withContext(dispatcher) { articleRepository.getArticle(it) } }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    val selectedArticle: StateFlow<Articles?> = selectedFull.derived { it?.second }

    val selectedArticleRow: StateFlow<ArticleListRow?> =
        combine(_selectedArticleId, selectedFull, pagerArticles) { id, full, rows ->
            resolveSelectedRow(id, full?.second, rows.firstOrNull { it.id == id })
        }.stateIn(scope, SharingStarted.Eagerly, null)

    val readerContent: StateFlow<ReaderContent> =
        combine(_selectedArticleId, selectedFull, selectedArticleRow) { id, full, row ->
            resolveReaderContent(id, full?.second, row, full?.first)
        }.stateIn(scope, SharingStarted.Eagerly, ReaderContent.None)

    /** Whether the reader's read toggle shows the open article as unread. */
    val selectedArticleShownUnread: StateFlow<Boolean> =
        combine(selectedArticle, _selectedArticleId, readIntents) { article, id, intents ->
            if (article == null || id == null) isShownUnread(null, id, pendingReadIntent(intents, id, selectionSeq))
            else isSelectedArticleShownUnread(article, id, selectionSeq, intents)
        }.stateIn(scope, SharingStarted.Eagerly, false)

    val selectedFeedName: StateFlow<String?> =
        combine(feeds, selectedArticle, SelectedFeedName()::invoke).stateIn(scope, SharingStarted.Eagerly, null)
    val selectedFeedFaviconUrl: StateFlow<String?> =
        combine(feeds, selectedArticle, SelectedFeedFaviconUrl()::invoke).stateIn(scope, SharingStarted.Eagerly, null)

    private val contentCache = ArticleContentCache(scope, dispatcher, load = { articleRepository.getArticle(it) })

    /** Reader rows of neighbouring articles, loaded through [requestArticleContent]. */
    val articleContents: StateFlow<Map<String, ArticleReaderRow>> = contentCache.rows

    /** Whether the shown list holds read rows that [hideRead] would drop. */
    val canHideRead: StateFlow<Boolean> =
        combine(narrowing, searchActive, articles, searchResults, selectedArticle) { narrowing, searching, rows, results, article ->
            canHideRead(narrowing.unreadOnly, searching, rows, results, article)
        }.stateIn(scope, SharingStarted.Eagerly, false)

    fun currentArticles(): List<ArticleListRow> = pagerArticles.value

    /** Opens [row] in the reader and marks it read (the previous article's open-read is settled first). */
    fun selectArticle(row: ArticleListRow) {
        if (row.id == _selectedArticleId.value) return
        markSelectedArticleOpenedRead()
        _selectedArticleId.value = row.id
        if (row.is_read == 0L) setRead(row, true)
        selectionSeq = intentSeq
    }

    fun selectNext() = selectStep(1)

    fun selectPrevious() = selectStep(-1)

    private fun selectStep(step: Int) {
        val rows = pagerArticles.value
        val index = rows.indexOfFirst { it.id == _selectedArticleId.value }
        val target = if (index < 0) rows.firstOrNull() else rows.getOrNull(index + step)
        target?.let(::selectArticle)
    }

    fun clearArticleSelection() {
        _selectedArticleId.value = null
    }

    /** Marks the open article read unless the user set its read state since opening it. */
    fun markSelectedArticleOpenedRead() {
        val id = _selectedArticleId.value ?: return
        if (pendingReadIntent(readIntents.value, id, selectionSeq) != null) return
        val row = selectedArticleRow.value ?: return
        if (row.is_read == 0L) setRead(row, true)
    }

    fun requestArticleContent(id: String) = contentCache.request(id)

    fun clearArticleContents() = contentCache.clear()

    // ---- Read and star -------------------------------------------------------------------

    fun setRead(row: ArticleListRow, read: Boolean) {
        val flag = if (read) 1L else 0L
        readIntents.update { it + (row.id to ReadIntent(++intentSeq, read)) }
        _readPins.update { it + (row.id to row.copy(is_read = flag)) }
        launchArticleWrite(starred = false, row) { SetReadAction(read, this, row).run() }
    }

    fun setStarred(row: ArticleListRow, starred: Boolean) {
        _starPins.update { it + (row.id to row.copy(is_starred = if (starred) 1L else 0L)) }
        launchArticleWrite(starred = true, row) {
            if (starred) articleRepository.markAsStarred(row.id) else articleRepository.markAsUnstarred(row.id)
        }
    }

    fun toggleReadSelected() {
        val row = selectedArticleRow.value ?: return
        setRead(row, selectedArticleShownUnread.value)
    }

    fun toggleStarSelected() {
        val row = selectedArticleRow.value ?: return
        setStarred(row, row.is_starred == 0L)
    }

    private fun launchArticleWrite(starred: Boolean, row: ArticleListRow, write: suspend () -> Unit) {
        val generations = if (starred) starGenerations else readGenerations
        val pending = ArticleWrite(starred, listOf(row.id), generations.stamp(listOf(row.id)))
        fun settle(landed: Boolean): () -> Unit = {
            scope.launch(dispatcher) { ArticleWriteSettle(landed, generations, pending.ids, this@HomeViewModel, pending)(this) }
        }
        writes.enqueue(write, afterWrite = settle(true), onFailure = settle(false))
    }

    /** The id [id] is known under now, after article re-keys seen by this view model. */
    internal fun currentArticleId(id: String): String = articleMoves.value[id] ?: id

    private val articleMoves = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Puts the pins of a failed write back to the stored flags, unless a later write superseded it. */
    internal suspend fun revertFailedArticleWrite(pending: ArticleWrite) {
        val generations = if (pending.starred) starGenerations else readGenerations
        val ids = pending.ids.map(::currentArticleId).filterTo(HashSet()) { generations.isLatest(it, pending.generation) }
        generations.release(ids, pending.generation)
        if (ids.isEmpty()) return
        val flags = articleRepository.aliveArticleFlags(ids.toList())
        if (pending.starred) {
            _starPins.update { pins -> pins.revertedPins(ids, flags) { pin, f -> pin.copy(is_starred = f.isStarred) } }
        } else {
            _readPins.update { pins -> pins.revertedPins(ids, flags) { pin, f -> pin.copy(is_read = f.isRead) } }
        }
    }

    /**
     * Drops the pins the stored flags have moved past (another device or a refresh changed them),
     * following article re-keys first.
     */
    internal fun retrimPinnedReadStates(selectedId: String? = _selectedArticleId.value) {
        scope.launch(dispatcher) {
            val pinned = _readPins.value.keys + _starPins.value.keys
            if (pinned.isEmpty()) return@launch
            // Pins held under an old id of an article re-keyed onto a listed row move to its new id.
            val listed = pagerArticles.value.map { it.id }.filterNot { it in pinned }
            val moved = articleRepository.articleRekeysOnto(listed).filterKeys { it in pinned }
            if (moved.isNotEmpty()) {
                articleMoves.update { moves -> moves.mapValues { (_, id) -> moved[id] ?: id } + moved }
                _selectedArticleId.update { id -> id?.let { moved[it] ?: it } }
                readGenerations.remap(moved)
                starGenerations.remap(moved)
                _readPins.update { it.withMovedKeys(moved) { pin -> pin.copy(id = moved.getValue(pin.id)) } }
                _starPins.update { it.withMovedKeys(moved) { pin -> pin.copy(id = moved.getValue(pin.id)) } }
            }
            val readSnapshot = _readPins.value
            val starSnapshot = _starPins.value
            if (readSnapshot.isEmpty() && starSnapshot.isEmpty()) return@launch
            val flags = articleRepository.aliveArticleFlags((readSnapshot.keys + starSnapshot.keys).toList())
            _readPins.update { reconciledReadPins(it, readSnapshot, flags, selectedId?.let(::currentArticleId)) }
            _starPins.update { reconciledUnstarredPins(it, starSnapshot, flags) }
        }
    }

    /** Drops the read pins, so read rows leave an Unread list; the open article's pin stays. */
    fun hideRead() {
        val selected = _selectedArticleId.value
        _readPins.update { pins -> pins.filterKeys { it == selected } }
    }

    private fun clearPins() {
        hideRead()
        _starPins.value = emptyMap()
    }

    /** Marks the shown articles read: all of the filter, or only the shown ids when the list is narrowed to a subset. */
    fun markAllRead() {
        val active = searchActive.value
        val loaded = articlesSnapshot.value
        val searched = searchScoped.value
        val ids = currentArticles().filter { it.is_read == 0L }.map { it.id }
        val flags = Triple(_unreadOnly.value, _unreadOnlyStarred.value, _starredMode.value)
        _readPins.update { pins -> pins + ids.mapNotNull { id -> pins[id]?.let { id to it.copy(is_read = 1L) } } }
        writes.enqueue({
            val shown = DisplayedScopeSelector()(active, loaded, searched) ?: return@enqueue
            // The list on screen must still be the one the flags describe; a stale scope marks nothing.
            if (MarkAllReadScopeMatch(this)(shown, filter.value, flags.first, flags.second, flags.third)) {
                MarkShownReadWrite(active || shown.narrowing.starredOnly, this, ids, active, shown.filter)()
            }
        })
    }

    // ---- Refresh and sync ----------------------------------------------------------------

    private val refreshController =
        HomeRefreshController(scope, dispatcher, refreshRunner, activity, { filter.value }, retrimPinnedReadStatesAction())
    val pullRefreshingFilters: StateFlow<Set<ArticleFilter>> = refreshController.pullRefreshingFilters
    val manualRefreshStatus: StateFlow<ManualRefreshStatus> = refreshController.manualRefreshStatus

    /** The lists a Refresh-All or a one-feed refresh was started for, until the refresh indicator hides. */
    private val refreshTargets = MutableStateFlow<Set<ArticleFilter>>(emptySet())

    /** The feeds a manual refresh is fetching now, for the spinners on their rows. */
    val refreshingFeedIds: StateFlow<Set<String>> =
        combine(this.activity, pullRefreshingFilters, refreshTargets, feeds, feedTagMap) { now, pulls, targets, feeds, tagMap ->
            if (!now.refreshIndicatorShown) emptySet() else (pulls + targets).flatMapTo(HashSet()) { feedIdsOf(it, feeds, tagMap) }
        }.combine(idRemaps.current) { ids, remap -> refreshingFeedIds(ids, remap) }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** The collapsed folders that hide a refreshing feed. */
    val refreshingFolderIds: StateFlow<Set<String>> =
        combine(feeds, refreshingFeedIds, collapsedFolderIds) { feeds, refreshing, collapsed -> collapsedFoldersRefreshing(feeds, refreshing, collapsed) }
            .stateIn(scope, SharingStarted.Eagerly, emptySet())

    val unreadCountsByFeed: StateFlow<Map<String, Long>> =
        articleRepository.unreadCountsByFeed.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** The fetch problem of each feed that has one, for the feed rows. */
    val feedProblems: StateFlow<Map<String, FeedFetchProblem>> =
        feedRepository.feedProblems.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private fun feedIdsOf(filter: ArticleFilter, feeds: List<Feeds>, tagMap: Map<String, Set<String>>): List<String> = when (filter) {
        ArticleFilter.All, ArticleFilter.Starred -> feeds.map { it.id }
        is ArticleFilter.Feed -> listOf(filter.feedId)
        is ArticleFilter.Folder -> feeds.filter { it.folder_id == filter.folderId }.map { it.id }
        is ArticleFilter.Tag -> feedsForTag(feeds, tagMap, filter.tagId).map { it.id }
    }

    fun refreshAll() {
        refreshTargets.update { it + ArticleFilter.All }
        refreshController.refreshAll()
    }

    fun pullToRefresh() = refreshController.pullToRefresh()

    fun refreshFeed(feed: Feeds) {
        refreshTargets.update { it + ArticleFilter.Feed(feed.id) }
        refreshController.refreshFeed(feed.id)
    }

    val canSyncNow: StateFlow<Boolean> = manualSync.canSyncNow
    val syncDisabledByAuth: StateFlow<Boolean> = manualSync.lastSyncAuthFailed
    val cloudConnected: StateFlow<Boolean> = manualSync.connectedType.derived { it != null }

    fun sync() = manualSync.syncNow()

    fun resetCloudData() {
        scope.launch(dispatcher) { ResetCloudDataAction(this@HomeViewModel).run() }
    }

    fun hasAnyFeed(): Boolean = feeds.value.isNotEmpty()

    // ---- Feed-tree edits and deleted items -----------------------------------------------

    private val deletedFeedFallback = DeletedItemFallback(
        scope, feeds, dispatcher, isLive = { id -> feedRepository.feeds.first().any { it.id == id } },
        currentRemap = { DeletedFeedRemap(idRemaps.current.value) }, catchUp = FeedFallbackIdRemapLoader(this), idOf = Feeds::id,
    )
    private val deletedFolderFallback = DeletedItemFallback(
        scope, folders, dispatcher, isLive = { id -> folderRepository.folders.first().any { it.id == id } },
        currentRemap = { DeletedFolderRemap(idRemaps.current.value) }, catchUp = FolderFallbackIdRemapLoader(this), idOf = Folders::id,
    )
    private val deletedTagFallback = DeletedItemFallback(
        scope, tags, dispatcher, isLive = { id -> tagRepository.tags.first().any { it.id == id } },
        currentRemap = { DeletedTagRemap(idRemaps.current.value) }, catchUp = TagFallbackIdRemapLoader(this), idOf = Tags::id,
    )
    private val idRemapping = IdRemapping(
        idRemaps, _filterSelection, _selectedRowInstance, expansion, refreshController,
        deletedFeedFallback, deletedTagFallback, deletedFolderFallback,
    )

    private val actions = FeedListActions(
        feedRepository, tagRepository, folderRepository, expansion, _selectedRowInstance,
        currentFilter = { filter.value }, selectFilter = ::selectFilter,
        launchWrite = { write, afterWrite -> writes.enqueue(write, afterWrite) },
        fallBackOnceHidden = FeedListFallbackAction(this), currentIdRemap = { idRemaps.current.value },
    )

    init {
        idRemapping.collectIn(scope)
        scope.launch {
            this@HomeViewModel.activity.map { it.refreshIndicatorShown }.distinctUntilChanged().filter { !it }.collect { refreshTargets.value = emptySet() }
        }
        scope.launch { manualSync.manualSyncEdges.collect(ManualSyncCollector<Unit>(this@HomeViewModel)) }
    }

    /** Reloads the published id re-keys and applies them to the state held here. */
    internal suspend fun loadIdRemapFromDb() {
        idRemaps.publishFromDb()
        idRemapping.catchUp()
    }

    /** Runs [onHidden] once the deleted [target] has left the feed list. */
    internal fun fallBackOnceHidden(target: DeletedTarget, onHidden: () -> Unit) = when (target) {
        is DeletedTarget.Feed -> deletedFeedFallback.fallBackOnceHidden(target.id, onHidden)
        is DeletedTarget.Folder -> deletedFolderFallback.fallBackOnceHidden(target.id, onHidden)
        is DeletedTarget.Tag -> deletedTagFallback.fallBackOnceHidden(target.id, onHidden)
    }

    fun createFolder(name: String, assignToFeedId: String? = null) = actions.createFolder(name, assignToFeedId)

    fun renameFolder(id: String, name: String) = actions.updateFolder(id, name)

    fun deleteFolder(id: String) = actions.deleteFolder(id)

    fun reorderFolders(draggedFolderId: String, targetFolderId: String?) = actions.reorderFolders(draggedFolderId, targetFolderId)

    fun toggleFolderExpanded(folderId: String) {
        expansion.toggleFolder(folderId)
    }

    fun createTag(name: String, color: String?, assignToFeedId: String? = null) = actions.createTag(name, color, assignToFeedId)

    fun renameTag(id: String, name: String) = actions.renameTag(id, name)

    fun setTagColor(id: String, color: String?) = actions.setTagColor(id, color)

    fun deleteTag(id: String) = actions.deleteTag(id)

    fun toggleTagExpanded(tagId: String) = actions.toggleTagExpanded(tagId)

    fun setFeedTag(feedId: String, tagId: String, attached: Boolean) = actions.setFeedTag(feedId, tagId, attached)

    /** Moves the feed into [targetFolderId] (null: no folder), before [beforeFeedId] or at the end. */
    fun moveFeed(feedId: String, targetFolderId: String?, beforeFeedId: String? = null) =
        actions.moveFeed(feedId, targetFolderId, beforeFeedId)

    fun moveFeedToFolder(feedId: String, folderId: String?) = actions.moveFeed(feedId, folderId, null)

    fun renameFeed(feedId: String, name: String) {
        writes.enqueue({ feedRepository.renameFeed(feedId, name.trim()) })
    }

    /** Unsubscribes; once the feed has left the list, a filter on it falls back to All. */
    fun unsubscribeFeed(feedId: String) {
        writes.enqueue({ feedRepository.unsubscribeFeed(feedId) }) {
            fallBackOnceHidden(DeletedTarget.Feed(feedId)) {
                if (filter.value == ArticleFilter.Feed(idRemaps.current.value.feed(feedId))) selectFilter(ArticleFilter.All)
            }
        }
    }

    /** A controller for the add-feed dialog, placing new feeds after the current selection. */
    fun addFeedController(): AddFeedController {
        val feeds = feeds.value
        val placement = newFeedPlacement(filter.value, selectedRowInstance.value ?: FeedListRowSelection.All, feeds)
        return AddFeedController(feedRepository, tagRepository, scope, placement, feeds)
    }
}

private const val SEARCH_QUERY_DEBOUNCE_MS = 250L

/** The list order: newest publication first, then newest insert, then the larger id. */
private val ARTICLE_ORDER: Comparator<ArticleListRow> =
    IdDescendingComparator(CreatedAtDescendingComparator(PublishedDescendingComparator))
