package ph.zenravo.online

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider

/** What the tests share: the keystore stand-in, the launched screen and waiting on the app. */
object TestHost {
    fun launchMain(): MainActivity {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds: server replies arrive from another thread. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** A request as the WebView engine hands it to the client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
