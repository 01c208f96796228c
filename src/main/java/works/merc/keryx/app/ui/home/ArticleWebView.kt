/*
 * Shows an article's HTML in a native WebView reader panel, or in a plain content view where
 * native WebViews are unsupported. ArticleWebView keeps what must outlive a WebView (link
 * allowlist, scroll restoration, rebuild counter) and wraps ReaderWebViewHost in a key, so a
 * reload reported by the factory recreates the whole host. The host pushes each new HTML once,
 * stamped with a numbered marker, then probes the page through verifyReaderDocument until that
 * marker is seen or retrying stops. After loading finishes, restoreReaderScroll replays the saved
 * position, fed by the native scroll listener.
 */
package works.merc.keryx.app.ui.home

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import io.github.kdroidfilter.webview.request.RequestInterceptor
import io.github.kdroidfilter.webview.request.WebRequest
import io.github.kdroidfilter.webview.request.WebRequestInterceptResult
import io.github.kdroidfilter.webview.web.LoadingState
import io.github.kdroidfilter.webview.web.WebView
import io.github.kdroidfilter.webview.web.WebViewFactoryParam
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewStateWithHTMLData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import works.merc.keryx.app.platform.AppDirs
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.platform.NativeWebViewScrollListener
import works.merc.keryx.app.platform.isNativeWebViewScreenReaderActive
import works.merc.keryx.app.platform.isNativeWebViewSupported
import works.merc.keryx.app.platform.nativeWebViewContentHeight
import works.merc.keryx.app.platform.observeNativeWebViewScroll
import works.merc.keryx.app.platform.readerWebViewFactory
import works.merc.keryx.app.platform.scrollNativeWebViewTo
import works.merc.keryx.app.platform.setNativeWebViewImportantForAccessibility
import works.merc.keryx.app.platform.setNativeWebViewScrollbarColor
import works.merc.keryx.app.platform.setNativeWebViewVisible
import works.merc.keryx.app.presentation.article.ReaderDocumentLoad
import works.merc.keryx.app.presentation.article.ReaderScrollRestoration
import works.merc.keryx.app.presentation.article.extractLinks
import works.merc.keryx.app.presentation.home.isHttpOrHttpsUrl
import works.merc.keryx.app.ui.article.ArticleContentView

/** How often a pending document is probed. */
private const val READER_DOCUMENT_CHECK_INTERVAL_MS = 1_000L

/** Name of the marker `meta` tag identifying which push a document belongs to. */
private const val READER_DOCUMENT_META_NAME: String = "keryx-document"

/**
 * JavaScript evaluated against the reader WebView to read which document it is
 * showing: the value of the document's marker `meta` tag, and the empty string
 * when no marker is present.
 */
internal const val READER_DOCUMENT_KEY_PROBE: String =
    "(document.querySelector('meta[name=\"$READER_DOCUMENT_META_NAME\"]')||{}).content||''"

/** The longest a single probe waits for its answer before it is treated as no answer. */
private const val READER_DOCUMENT_PROBE_TIMEOUT_MS: Long = 1_000L

/**
 * The native WebView reader panel for the active article.
 *
 * Links found in the article are opened in the external browser instead of the
 * panel. Each push of the HTML is stamped with a marker (`meta[name="keryx-document"]`)
 * so the panel can check that the pushed document is the one on screen and reload
 * it otherwise. The reading position is recorded by a native scroll listener and
 * restored once the document has finished loading.
 *
 * [webViewFactory] builds the native WebView (see [readerWebViewFactory]); when it
 * reports a reload, the host is recreated with a fresh WebView.
 */
@Composable
fun ArticleWebView(
    html: String,
    body: String,
    articleUrl: String?,
    active: Boolean,
) {
    // Without native WebView support the article is shown with the plain content view.
    if (!isNativeWebViewSupported()) {
        // The fallback returns before any WebView state is created, so none of the allowlist,
        // restoration or generation state exists on this path.
        ArticleContentView(html, Modifier.fillMaxSize(), active)
        return
    }

    // Links of the article (and the article itself); navigating to one opens the browser.
    val agentAllowList = remember { mutableStateOf(emptySet<String>()) }

    // Read by the request interceptor, which is remembered once, so it sees the current value.
    val currentActive = rememberUpdatedState(active)

    // Recomputed whenever body or articleUrl changes; the article URL is appended only when it
    // passes isHttpOrHttpsUrl, and a null URL reaches extractLinks as an empty string with nothing
    // appended.
    LaunchedEffect(body, articleUrl) {
        agentAllowList.value = extractLinks(body, articleUrl.orEmpty())
            .run { articleUrl?.takeIf(::isHttpOrHttpsUrl)?.let { this + it } ?: this }
    }

    // Scroll position of the current document, kept across WebView rebuilds and saved state.
    val restoration = rememberSaveable(saver = ReaderScrollRestorationSaver) {
        // Lives above the keyed host, so a rebuild after a factory reload keeps the recorded
        // position instead of starting from zero.
        ReaderScrollRestoration()
    }

    // Bumped when the factory reports a reload, which recreates the host below under a new key.
    val generation = remember { mutableIntStateOf(0) }
    // Built once for the lifetime of ArticleWebView and handed to every host; on a reload the
    // restoration is told first, and only then is the generation bumped, which triggers the
    // rebuild.
    val worker = remember {
        readerWebViewFactory {
            restoration.reloadStarted()
            generation.intValue++
        }
    }
    // A new key discards everything remembered inside the host: installedHtml goes back to null so
    // the HTML is pushed again, pushGeneration restarts at 0, and panel and visibility are reset.
    key(generation.intValue) {
        ReaderWebViewHost(html, active, currentActive, agentAllowList, restoration, worker)
    }
}

@Composable
private fun ReaderWebViewHost(
    html: String,
    active: Boolean,
    currentActive: State<Boolean>,
    agentAllowList: State<Set<String>>,
    restoration: ReaderScrollRestoration,
    worker: (WebViewFactoryParam) -> WebView,
) {
    val scope = rememberCoroutineScope()
    // Remembered once per host, so it reads active state and the allowlist through State objects
    // rather than captured values, which would go stale.
    val interceptor = remember {
        object : RequestInterceptor {
            override fun onInterceptUrlRequest(
                request: WebRequest,
                navigator: WebViewNavigator,
            ): WebRequestInterceptResult =
                when {
                    // An inactive panel refuses every navigation, including allowlisted links, so
                    // nothing opens in the browser from a panel that is not shown.
                    !currentActive.value -> WebRequestInterceptResult.Reject
                    // Matching is exact string equality on the URL; an allowlisted link is handed
                    // to the external browser and refused in the panel, while any other request
                    // loads normally.
                    agentAllowList.value.contains(request.url) -> {
                        BrowserOpener.open(request.url)
                        WebRequestInterceptResult.Reject
                    }
                    else -> WebRequestInterceptResult.Allow
                }
        }
    }
    val webViewNavigator = rememberWebViewNavigator(scope, interceptor)
    val webViewState = rememberWebViewStateWithHTMLData(html)
    // Runs once per webViewState during composition, ahead of the WebView call below that uses the
    // state.
    remember(webViewState) {
        // The WebView's data lives under the app's cache directory.
        webViewState.webSettings.desktopWebSettings.dataDirectory = webViewDataDirectory(AppDirs.cacheDir())
    }

    // The HTML last sent to the page. Loads are keyed on it, so a given document is
    // sent once no matter how loadingState changes, while a new article is always sent.
    val installedHtml = remember { mutableStateOf<String?>(null) }

    // The native WebView, once created.
    val panel = remember { mutableStateOf<WebView?>(null) }

    // Tracks whether the pushed document has been confirmed on screen; each push is
    // numbered, and the number serves as its marker.
    val document = remember { ReaderDocumentLoad() }
    // Counts pushes within this host; its value is both the marker text and the key of the
    // verification effect below.
    val pushGeneration = remember { mutableIntStateOf(0) }
    val state = webViewState.loadingState
    // Restarts on every new loadingState object or new html; a restart cancels the previous run,
    // including an unfinished scroll restore.
    LaunchedEffect(state, html) {
        // Example: while the state is Initializing nothing is sent; once it moves on with
        // installedHtml null, the HTML goes out under marker 1; the later Finished state with
        // installedHtml equal to html takes the restore branch instead.
        if (shouldLoadArticleHtml(webViewState.loadingState, installedHtml.value, html)) {
            // Called before the push, so the restoration already knows the new document when
            // scroll reports from the new page arrive.
            restoration.documentReplaced(readerDocumentKey(html))
            installedHtml.value = html
            document.documentRequested()
            // Each push gets a new marker so the probe can tell which document is shown.
            val marker = ++pushGeneration.intValue
            // The marker is stamped only into what is sent; installedHtml keeps the unmarked HTML
            // so the comparison with html stays valid.
            webViewNavigator.loadHtml(markReaderDocument(html, readerDocumentMarker(marker)))
        } else if (
            webViewState.loadingState is LoadingState.Finished &&
            installedHtml.value == html
        ) {
            // The current document finished loading; restore its scroll position.
            panel.value?.let { view -> restoreReaderScroll(view, restoration) }
        }
    }
    // After each push, probes the WebView for the pushed marker and reloads the
    // document when it is not on screen.
    LaunchedEffect(pushGeneration.intValue) {
        // Pushes start at 1, so the first run with generation 0 and no installed HTML exits here.
        val requested = installedHtml.value ?: return@LaunchedEffect
        val marker = readerDocumentMarker(pushGeneration.intValue)
        // If another push bumps pushGeneration, this effect is cancelled and a new one starts for
        // the new marker; isCurrent covers the HTML changing while a probe is in flight.
        verifyReaderDocument(
            marker = marker,
            documentLoad = document,
            probe = { answer -> webViewNavigator.evaluateJavaScript(READER_DOCUMENT_KEY_PROBE, answer) },
            reload = { webViewNavigator.loadHtml(markReaderDocument(requested, marker)) },
            isCurrent = { installedHtml.value == requested },
        )
    }
    // The native view stays hidden until the panel has a non-empty size, and is
    // revealed after the next frame.
    val hasPositioned = remember { mutableStateOf(false) }
    val visible = remember { mutableStateOf(false) }
    // Both keys are needed: the panel may be created before or after the first non-empty layout,
    // and whichever comes last triggers the reveal.
    LaunchedEffect(hasPositioned.value, panel.value) {
        val view = panel.value ?: return@LaunchedEffect
        if (hasPositioned.value && !visible.value) {
            // Waits one frame after layout before showing the native view; the visible flag makes
            // the reveal happen once per host.
            withFrameNanos { }
            visible.value = true
            setNativeWebViewVisible(view, true)
        }
    }
    // Reapplied whenever the panel becomes active or inactive, and when the native view first
    // appears.
    LaunchedEffect(active, panel.value) {
        // Only the active panel is exposed to accessibility services.
        panel.value?.let { setNativeWebViewImportantForAccessibility(it, active) }
    }
    // Read during composition so a theme change restarts the effect below and retints the
    // scrollbar.
    val outline = MaterialTheme.colorScheme.outline
    LaunchedEffect(outline, panel.value) {
        // Tints the native scrollbar with the theme's outline colour.
        panel.value?.let { setNativeWebViewScrollbarColor(it, outline) }
    }
    // onCreated hides the view, sets its accessibility state, hooks up scroll reporting and
    // publishes it through panel, which starts the effects keyed on panel.value.
    WebView(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Layouts with zero width or height are ignored, and once set the flag is never
                // cleared within this host.
                if (!hasPositioned.value && it.size.width > 0 && it.size.height > 0) {
                    hasPositioned.value = true
                }
            },
        state = webViewState,
        navigator = webViewNavigator,
        onCreated = { webView ->
            // Hidden until revealed after layout; scroll positions are reported to the restoration.
            setNativeWebViewVisible(webView, false)
            setNativeWebViewImportantForAccessibility(webView, active)
            observeNativeWebViewScroll(webView, readerScrollListener(restoration))
            panel.value = webView
        },
        webViewFactory = worker,
    )
}


/**
 * The scroll listener that writes positions into the given [ReaderScrollRestoration].
 */
private fun readerScrollListener(restoration: ReaderScrollRestoration): NativeWebViewScrollListener =
    object : NativeWebViewScrollListener {
        // Each position is stored with a timestamp, so the restoration can tell when it was
        // recorded.
        override fun onScrolled(fraction: Double) {
            restoration.scrolled(fraction, readerScrollNowMillis())
        }

        // Forwarded separately from scrolling, so the restoration can tell user input apart from
        // its own programmatic scrolls.
        override fun onUserInput() {
            restoration.userInteracted()
        }
    }

/** How often a pending restore checks the content height. */
private const val READER_SCROLL_GROWTH_POLL_MS: Long = 100L

/**
 * Restores the reading position once the document has finished loading, and
 * re-applies it whenever the content height changes while the restore is still
 * in progress.
 */
private suspend fun restoreReaderScroll(
    webView: WebView,
    restoration: ReaderScrollRestoration,
) {
    // The saved position, if any; the restoration is told whether a screen reader is active.
    val initial = restoration.documentFinished(
        readerScrollNowMillis(),
        !isNativeWebViewScreenReaderActive(webView),
    ) ?: return
    // A null from documentFinished returned above, so this jump and the polling run only when
    // there is a position to restore.
    scrollNativeWebViewTo(webView, initial)
    // Baseline for detecting growth, for example when images load after the document is reported
    // finished.
    var lastHeight = nativeWebViewContentHeight(webView)
    // The restoration decides from the current time how long to keep checking; each pass waits 100
    // ms first.
    while (restoration.isRestoring(readerScrollNowMillis())) {
        delay(READER_SCROLL_GROWTH_POLL_MS)
        val height = nativeWebViewContentHeight(webView)
        // Example: height 2000 then 3500 asks contentResized for a position and scrolls there
        // unless it returns null; lastHeight becomes 3500 either way, so an unchanged height does
        // not re-scroll.
        if (height != lastHeight) {
            restoration.contentResized(readerScrollNowMillis())?.let { scrollNativeWebViewTo(webView, it) }
            lastHeight = height
        }
    }
}

/**
 * Whether [html] must be pushed into the reader WebView: once the WebView has
 * initialized, and only when it differs from the HTML loaded last.
 */
internal fun shouldLoadArticleHtml(
    loadingState: LoadingState,
    loadedHtml: String?,
    html: String,
): Boolean =
    loadingState !is LoadingState.Initializing && loadedHtml != html

/**
 * The marker a push stamps into the document it sends, taken from the push's number.
 */
internal fun readerDocumentMarker(pushGeneration: Int): String = "$pushGeneration"

/**
 * [html] with the document's marker stamped into it, ready to push.
 *
 * The marker goes right after `<head>` when there is one, and at the start otherwise.
 */
internal fun markReaderDocument(html: String, marker: String): String {
    // The marker is inserted as given, unescaped; the numeric markers from readerDocumentMarker
    // need no escaping.
    val tag = "<meta name=\"$READER_DOCUMENT_META_NAME\" content=\"$marker\">"
    // The match is exact and case-sensitive on the first occurrence, so a head tag with attributes
    // or in another case is not found and the tag is prepended.
    val headIndex = html.indexOf("<head>")
    return if (headIndex < 0) {
        tag + html
    } else {
        // Example: for "<html><head><title>" headIndex is 6 and insertAt 12, giving
        // "<html><head><meta name=\"keryx-document\" content=\"3\"><title>" for marker "3".
        val insertAt = headIndex + "<head>".length
        html.substring(0, insertAt) + tag + html.substring(insertAt)
    }
}

/**
 * Whether a probe answer says the document of push [marker] is on screen.
 *
 * The JavaScript round trip may wrap the answer in quotes, which are ignored.
 */
internal fun isReaderDocumentOnScreen(
    probeResult: String,
    marker: String,
): Boolean =
    probeResult.trim().removeSurrounding("\"") == marker

/**
 * While the document pushed under [marker] is pending, probes the page once per
 * interval. A probe that finds the marker confirms the document; otherwise the
 * document is reloaded if [documentLoad] says it may be lost, and checking stops
 * if not. Stops as soon as the push is no longer current.
 */
internal suspend fun verifyReaderDocument(
    marker: String,
    documentLoad: ReaderDocumentLoad,
    probe: ((String) -> Unit) -> Unit,
    reload: () -> Unit,
    isCurrent: () -> Boolean,
) {
    // documentConfirmed returns before looping again; otherwise the loop ends when documentLoad is
    // no longer pending or a return below is taken.
    while (documentLoad.isPending) {
        // The first probe is sent only after a full interval, giving the pushed document time to
        // load.
        delay(READER_DOCUMENT_CHECK_INTERVAL_MS)
        // Checked again after the wait because the HTML may have been replaced while suspended; a
        // stale push is then neither confirmed nor reloaded.
        if (!isCurrent()) return
        val deferred = CompletableDeferred<String>()
        // complete only takes the first value, so a callback arriving after the timeout goes to a
        // deferred nobody waits for.
        probe { result -> deferred.complete(result) }
        // No answer within 1 000 ms gives null, which is handled like a probe that found another
        // marker.
        val answer = withTimeoutOrNull(READER_DOCUMENT_PROBE_TIMEOUT_MS) { deferred.await() }
        if (!isCurrent()) return
        when {
            // Example: an answer "\"3\"" is trimmed and unquoted to 3, which matches marker 3 and
            // confirms the push.
            answer != null && isReaderDocumentOnScreen(answer, marker) -> {
                documentLoad.documentConfirmed()
                return
            }
            // A missing or wrong marker ends checking unless documentLoad reports the document may
            // be lost.
            !documentLoad.documentMayBeLost() -> return
            else -> {
                // The retry is recorded before the reload, and the reload reuses the same marker,
                // so a later probe can still confirm it.
                documentLoad.retryStarted()
                reload()
            }
        }
    }
}

/** The WebView data directory inside [cacheDir], with trailing separators trimmed. */
internal fun webViewDataDirectory(cacheDir: String): String = "${cacheDir.trimEnd('/', '\\')}/webview"
