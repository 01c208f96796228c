/*
 * Stand-in for the request interception part of io.github.kdroidfilter's compose web view, which no
 * registry serves: the navigations a page starts (link clicks, redirects) are offered to a
 * RequestInterceptor before android.webkit.WebView follows them.
 */
package io.github.kdroidfilter.webview.request

import io.github.kdroidfilter.webview.web.WebViewNavigator

/** A navigation the page is about to make. */
data class WebRequest(val url: String)

/** What the web view does with an intercepted [WebRequest]. */
sealed interface WebRequestInterceptResult {
    /** The web view follows the navigation. */
    data object Allow : WebRequestInterceptResult

    /** The navigation is dropped; the page stays as it is. */
    data object Reject : WebRequestInterceptResult
}

/** Decides, per navigation, whether the web view follows it. */
interface RequestInterceptor {
    fun onInterceptUrlRequest(request: WebRequest, navigator: WebViewNavigator): WebRequestInterceptResult
}
