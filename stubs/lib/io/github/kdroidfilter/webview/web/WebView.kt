/*
 * Stand-in for io.github.kdroidfilter's compose web view (io.github.kdroidfilter.webview), which no
 * registry serves: the WebView composable with its state and navigator, as the reader calls them.
 * The work goes to android.webkit.WebView: HTML is loaded with loadDataWithBaseURL, scripts run
 * with evaluateJavascript, and navigations pass the RequestInterceptor in shouldOverrideUrlLoading.
 */
package io.github.kdroidfilter.webview.web

import android.content.Context
import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.github.kdroidfilter.webview.request.RequestInterceptor
import io.github.kdroidfilter.webview.request.WebRequest
import io.github.kdroidfilter.webview.request.WebRequestInterceptResult
import kotlinx.coroutines.CoroutineScope
import android.webkit.WebView as NativeWebView

/** Where the page load stands. */
sealed interface LoadingState {
    /** No native view exists yet. */
    data object Initializing : LoadingState

    /** A document is loading. */
    data object Loading : LoadingState

    /** The last document finished loading. */
    data object Finished : LoadingState
}

/** What a custom web view factory gets to build the native view with. */
class WebViewFactoryParam(val context: Context)

/** Settings that only the desktop engine reads; Android keeps web data in the app's own directory. */
class DesktopWebSettings {
    var dataDirectory: String? = null
}

/** The web view's settings. */
class WebSettings {
    val desktopWebSettings = DesktopWebSettings()
}

/** The document a [WebView] starts with and its loading state. */
class WebViewState(internal val html: String, internal val baseUrl: String?) {
    var loadingState: LoadingState by mutableStateOf(LoadingState.Initializing)
        internal set

    val webSettings = WebSettings()
}

/** A state whose web view starts by showing [data]. */
@Composable
fun rememberWebViewStateWithHTMLData(data: String, baseUrl: String? = null): WebViewState =
    remember { WebViewState(data, baseUrl) }

/** Loads documents into and runs scripts in the [WebView] it is given to. */
class WebViewNavigator(internal val requestInterceptor: RequestInterceptor?) {
    internal var view: NativeWebView? = null

    /** Shows [html]; relative links resolve against [baseUrl]. */
    fun loadHtml(html: String, baseUrl: String? = null) {
        view?.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }

    /** Runs [script] in the page and hands its JSON-encoded result to [callback]. */
    fun evaluateJavaScript(script: String, callback: ((String) -> Unit)? = null) {
        view?.evaluateJavascript(script) { result -> callback?.invoke(result) }
    }
}

/** A navigator that lives as long as [coroutineScope], asking [requestInterceptor] about navigations. */
@Composable
fun rememberWebViewNavigator(
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    requestInterceptor: RequestInterceptor? = null,
): WebViewNavigator = remember(coroutineScope, requestInterceptor) { WebViewNavigator(requestInterceptor) }

/**
 * A native web view showing [state]'s document. [webViewFactory] builds the view (a plain
 * android.webkit.WebView by default); a WebViewClient it sets still hears when the renderer is
 * gone. [onCreated] runs once the view exists.
 */
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    onCreated: (NativeWebView) -> Unit = {},
    webViewFactory: ((WebViewFactoryParam) -> NativeWebView)? = null,
) {
    AndroidView(
        factory = { context ->
            val view = webViewFactory?.invoke(WebViewFactoryParam(context)) ?: NativeWebView(context)
            val factoryClient = view.webViewClient
            view.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: NativeWebView, url: String?, favicon: Bitmap?) {
                    state.loadingState = LoadingState.Loading
                }

                override fun onPageFinished(view: NativeWebView, url: String?) {
                    state.loadingState = LoadingState.Finished
                }

                override fun shouldOverrideUrlLoading(view: NativeWebView, request: WebResourceRequest): Boolean {
                    val interceptor = navigator.requestInterceptor ?: return false
                    val webRequest = WebRequest(request.url.toString())
                    return interceptor.onInterceptUrlRequest(webRequest, navigator) == WebRequestInterceptResult.Reject
                }

                override fun onRenderProcessGone(view: NativeWebView, detail: RenderProcessGoneDetail): Boolean =
                    factoryClient.onRenderProcessGone(view, detail)
            }
            navigator.view = view
            onCreated(view)
            view.loadDataWithBaseURL(state.baseUrl, state.html, "text/html", "utf-8", null)
            state.loadingState = LoadingState.Loading
            view
        },
        modifier = modifier,
        onRelease = { view ->
            if (navigator.view === view) navigator.view = null
            view.destroy()
        },
    )
}
