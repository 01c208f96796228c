/*
 * Drives the add-feed dialog: the typed URL is previewed after a short pause (one feed, the feed
 * links of an HTML page, or why it failed); links can be picked; submit subscribes the previewed
 * feed or every picked link and places each new feed where the Home selection says.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import works.merc.keryx.app.core.KeryxException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.AddFeedPreview
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.TagRepository

/** How long typing must pause before the URL is previewed. */
private const val PREVIEW_DELAY_MS = 500L

/**
 * State and actions of one add-feed dialog. New feeds go into the placement's folder, after the
 * selected feed (or first in the folder), and get the selected tag. [feeds] is the feed list the
 * placement was derived from.
 */
class AddFeedController internal constructor(
    private val feedRepository: FeedRepository,
    private val tagRepository: TagRepository,
    private val scope: CoroutineScope,
    private val placement: NewFeedPlacement,
    private val feeds: List<Feeds>,
) {
    private val _url = MutableStateFlow("")
    val url: StateFlow<String> = _url.asStateFlow()

    private val _preview = MutableStateFlow<AddFeedPreview?>(null)

    /** The preview of [url], or null while it is not known. */
    val preview: StateFlow<AddFeedPreview?> = _preview.asStateFlow()

    private val _previewing = MutableStateFlow(false)
    val previewing: StateFlow<Boolean> = _previewing.asStateFlow()

    private val _selectedCandidates = MutableStateFlow<Set<String>>(emptySet())

    /** The URLs of the picked feed links. */
    val selectedCandidates: StateFlow<Set<String>> = _selectedCandidates.asStateFlow()

    private val _subscribing = MutableStateFlow(false)
    val subscribing: StateFlow<Boolean> = _subscribing.asStateFlow()

    private val _failedUrls = MutableStateFlow<List<String>>(emptyList())

    /** The URLs the last submit could not subscribe to. */
    val failedUrls: StateFlow<List<String>> = _failedUrls.asStateFlow()

    private val _error = MutableStateFlow<KeryxException?>(null)

    /** Why the last subscription failed, when one did. */
    val error: StateFlow<KeryxException?> = _error.asStateFlow()

    private var previewJob: Job? = null

    /** Sets the URL and previews it once typing pauses. */
    fun setUrl(url: String) {
        if (url == _url.value) return
        _url.value = url
        _preview.value = null
        _selectedCandidates.value = emptySet()
        _failedUrls.value = emptyList()
        _error.value = null
        previewJob?.cancel()
        if (url.isBlank()) return
        previewJob = scope.launch {
            delay(PREVIEW_DELAY_MS)
            loadPreview()
        }
    }

    private suspend fun loadPreview(): AddFeedPreview {
        _previewing.value = true
        try {
            return feedRepository.previewFeed(_url.value.trim()).also { _preview.value = it }
        } finally {
            _previewing.value = false
        }
    }

    fun toggleCandidate(url: String, selected: Boolean) {
        _selectedCandidates.update { if (selected) it + url else it - url }
    }

    fun selectAllCandidates() {
        val candidates = (_preview.value as? AddFeedPreview.Multiple)?.candidates ?: return
        _selectedCandidates.value = candidates.mapTo(LinkedHashSet()) { it.url }
    }

    fun clearCandidates() {
        _selectedCandidates.value = emptySet()
    }

    /**
     * Subscribes the previewed feed, or each picked link; true when every subscription succeeded.
     * A URL not previewed yet is previewed first, and a page with several links waits for a pick.
     */
    suspend fun submit(): Boolean {
        if (_subscribing.value || _url.value.isBlank()) return false
        previewJob?.cancel()
        val preview = _preview.value ?: loadPreview()
        val urls = when (preview) {
            is AddFeedPreview.Single -> listOf(preview.resolvedUrl)
            is AddFeedPreview.Multiple -> preview.candidates.map { it.url }.filter { it in _selectedCandidates.value }
            is AddFeedPreview.Failed -> {
                _error.value = preview.exception
                emptyList()
            }
        }
        if (urls.isEmpty()) return false
        _subscribing.value = true
        try {
            val failed = urls.filterNot { subscribe(it) }
            _failedUrls.value = failed
            return failed.isEmpty()
        } finally {
            _subscribing.value = false
        }
    }

    private suspend fun subscribe(url: String): Boolean = withContext(Dispatchers.IO) {
        val feed = when (val added = feedRepository.addFeed(url, placement.folderId)) {
            is Result.Ok -> added.value
            is Result.Err -> {
                _error.value = added.exception
                return@withContext false
            }
        }
        // After the selected feed, else first in the folder; the last feed moves to the end.
        val group = feeds.filter { it.folder_id == placement.folderId }.sortedBy { it.sort_order }
        val beforeFeedId = placement.afterFeedId
            ?.let { after -> group.dropWhile { it.id != after }.drop(1).firstOrNull()?.id }
            ?: placement.beforeFeedId.takeIf { placement.afterFeedId == null }
        if (beforeFeedId != null && beforeFeedId != feed.id) feedRepository.moveFeed(feed.id, placement.folderId, beforeFeedId)
        placement.tagId?.let { tagRepository.setFeedTag(feed.id, it, attached = true) }
        true
    }
}
