/*
 * The reader's native web view on Android: how it is built, shown, hidden from accessibility,
 * tinted, scrolled and measured. Scroll positions are fractions of the scrollable range, so they
 * survive a change of text size or window width.
 */
package works.merc.keryx.app.platform

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import io.github.kdroidfilter.webview.web.WebViewFactoryParam
import kotlin.math.roundToInt

/** Hears the reader web view's scrolling. */
interface NativeWebViewScrollListener {
    /** The view scrolled to [fraction] of its scrollable range (0 = top, 1 = bottom). */
    fun onScrolled(fraction: Double)

    /** The user touched the view, so a scroll that follows is theirs. */
    fun onUserInput()
}

/** Android always has a system web view. */
fun isNativeWebViewSupported(): Boolean = true

/**
 * Builds the reader's web view; [onReload] runs when its renderer process is gone, after which the
 * view is unusable and the caller builds a new one.
 */
fun readerWebViewFactory(onReload: () -> Unit): (WebViewFactoryParam) -> WebView = { param ->
    WebView(param.context).apply {
        webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onReload()
                return true
            }
        }
    }
}

/** Shows or hides [webView] while keeping its layout. */
fun setNativeWebViewVisible(webView: WebView, visible: Boolean) {
    webView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** Exposes [webView] and its page to accessibility services, or hides them. */
fun setNativeWebViewImportantForAccessibility(webView: WebView, important: Boolean) {
    webView.importantForAccessibility =
        if (important) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
}

/** Tints the vertical scrollbar thumb (Android 10 and later). */
fun setNativeWebViewScrollbarColor(webView: WebView, color: Color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        webView.verticalScrollbarThumbDrawable = ColorDrawable(color.toArgb())
    }
}

/** Reports [webView]'s scroll positions and touches to [listener]. */
@SuppressLint("ClickableViewAccessibility")
fun observeNativeWebViewScroll(webView: WebView, listener: NativeWebViewScrollListener) {
    webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
        val range = scrollRange(webView)
        listener.onScrolled(if (range > 0) scrollY.toDouble() / range else 0.0)
    }
    webView.setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) listener.onUserInput()
        false
    }
}

/** Whether a screen reader that explores by touch is on. */
fun isNativeWebViewScreenReaderActive(webView: WebView): Boolean =
    (webView.context.getSystemService(AccessibilityManager::class.java))?.isTouchExplorationEnabled == true

/** Scrolls [webView] to [fraction] of its scrollable range. */
fun scrollNativeWebViewTo(webView: WebView, fraction: Double) {
    webView.scrollTo(0, (fraction.coerceIn(0.0, 1.0) * scrollRange(webView)).roundToInt())
}

/** The height of [webView]'s page in pixels. */
fun nativeWebViewContentHeight(webView: WebView): Int =
    (webView.contentHeight * webView.resources.displayMetrics.density).roundToInt()

private fun scrollRange(webView: WebView): Int = (nativeWebViewContentHeight(webView) - webView.height).coerceAtLeast(0)
