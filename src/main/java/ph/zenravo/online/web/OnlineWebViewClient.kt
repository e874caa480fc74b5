/*
 * Routes this WebView's navigation and load events to a WebClientHost. Each navigation request is
 * checked by UrlPolicy against the base URL read from baseUrlProvider: allowed URLs load in the
 * view, and all others go to host.openExternally and are consumed here. Page start and finish
 * report progress of 5 and 100. On finish, bridge injection is requested before the finish notice,
 * and the back-history state follows. Main-frame network errors, main-frame HTTP 5xx responses and
 * every SSL error, which is cancelled, all reach the host through onMainFrameError.
 */
package ph.zenravo.online.web

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import ph.zenravo.online.util.UrlPolicy

class OnlineWebViewClient(
    private val host: WebClientHost,
    private val baseUrlProvider: () -> String
) : WebViewClient() {
    interface WebClientHost {
        fun onProgressChanged(progress: Int)
        fun onPageStartedLoading(url: String)
        fun onPageFinishedLoading(url: String)
        fun onHistoryChanged(canGoBack: Boolean)
        fun onMainFrameError(code: Int, description: String, failingUrl: String)
        fun openExternally(url: String): Boolean
        fun injectBridge()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // The provider is called on each request, so the check always uses its current value.
        val baseUrl = baseUrlProvider()
        return if (UrlPolicy.isAllowed(url, baseUrl)) {
            // False lets the WebView load the URL itself. True tells it the app handled the
            // request, so the current page stays in place.
            false
        } else {
            host.openExternally(url)
            true
        }
    }

    /**
     * Older overload with the same policy. Its result has the same meaning as the request-based
     * version.
     */
    @Deprecated("Deprecated in API 24")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val baseUrl = baseUrlProvider()
        return if (UrlPolicy.isAllowed(url, baseUrl)) {
            false
        } else {
            host.openExternally(url)
            true
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        host.onPageStartedLoading(url.orEmpty())
        host.onProgressChanged(5)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        host.onProgressChanged(100)
        // Injection is requested before onPageFinishedLoading, so the host's finish handler runs
        // after the bridge call has been made.
        host.injectBridge()
        host.onPageFinishedLoading(url.orEmpty())
        // Back-history state is reported after each finished load, as well as from
        // doUpdateVisitedHistory.
        host.onHistoryChanged(view.canGoBack())
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // No super call: it would hand the error to the deprecated overload, reporting it twice.
        // Failures of subresources such as images or scripts are ignored. Only the main document
        // reports an error.
        if (!request.isForMainFrame) return
        host.onMainFrameError(error.errorCode, error.description?.toString().orEmpty(), request.url.toString())
    }

    @Deprecated("Deprecated in API 23")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        // This overload has no main-frame filter. Null text or URL reaches the host as empty
        // strings.
        host.onMainFrameError(errorCode, description.orEmpty(), failingUrl.orEmpty())
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (!request.isForMainFrame) return
        // Only 5xx statuses count. For example, 503 is reported as "Server error", while 404
        // leaves the server's page on screen with no callback.
        if (errorResponse.statusCode >= 500) {
            host.onMainFrameError(errorResponse.statusCode, "Server error", request.url.toString())
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling rejects the certificate and stops the load. No path here ever proceeds.
        handler.cancel()
        // A fixed code of -10 is sent with the URL from the SslError, which is empty if that URL
        // is null.
        host.onMainFrameError(
            -10,
            "Insecure connection blocked",
            error.url.orEmpty()
        )
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // Keeps the back-button state current when history changes between full page loads.
        host.onHistoryChanged(view.canGoBack())
    }

    fun isExternalScheme(url: String): Boolean {
        val scheme = runCatching { Uri.parse(url).scheme?.lowercase() }.getOrNull() ?: return false
        return scheme !in setOf("http", "https", "about", "data", "blob", "javascript")
    }
}
