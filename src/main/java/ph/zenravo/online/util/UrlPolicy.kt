package ph.zenravo.online.util

import android.net.Uri

/** Which URLs stay inside the WebView; everything else is handed to other apps. */
object UrlPolicy {

    /** Schemes whose content belongs to the page that is already open. */
    private val INLINE_SCHEMES = setOf("about", "data", "blob", "javascript")

    /**
     * True for http(s) on the portal's own host (case-insensitive) and for inline schemes; false
     * for any other host or scheme, and for URLs that cannot be parsed.
     */
    fun isAllowed(url: String, baseUrl: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme in INLINE_SCHEMES) return true
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        val baseHost = Uri.parse(baseUrl).host ?: return false
        return host.equals(baseHost, ignoreCase = true)
    }
}
