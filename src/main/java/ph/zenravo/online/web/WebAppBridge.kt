/*
 * Exposes methods to page JavaScript through @JavascriptInterface and forwards each one to a
 * BridgeHost. JavaScript calls arrive off the main thread, so most methods post their host call to
 * the main looper. They return Handler.post's result, which says whether the call was queued, not
 * what the host did. appInfo is the exception: it runs on the calling thread so it can return its
 * string. Null strings from JavaScript become empty strings before they reach the host.
 */
package ph.zenravo.online.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONException

class WebAppBridge(private val host: BridgeHost) {
    /**
     * Bound to the main looper, so posted host calls run on the UI thread in the order they were
     * posted.
     */
    private val main = Handler(Looper.getMainLooper())

    interface BridgeHost {
        @Throws(JSONException::class)
        fun bridgeAppInfo(): String
        fun bridgeReady()
        fun bridgeRequestLocation()
        fun bridgePickFile(accept: String, capture: Boolean)
        fun bridgeDownloadUrl(url: String, name: String)
        fun bridgeSaveBase64(name: String, mime: String, data: String)
        fun bridgeUnlockVault()
        fun bridgeSaveCredentials(identifier: String, password: String)
        fun bridgeClearCredentials()
        fun bridgeEnrollDevice()
        fun bridgeRevokeDevice()
        fun bridgeShowMenu()
        fun bridgeOpenSettings()
        fun bridgeToast(message: String)
        fun bridgeSetSecureScreen(enabled: Boolean)
        fun bridgeLog(message: String)
    }

    /**
     * Runs directly on the JavaScript bridge thread, not posted, so bridgeAppInfo must work off
     * the main thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun appInfo(): String = host.bridgeAppInfo()

    @JavascriptInterface
    fun ready(): Boolean = main.post { host.bridgeReady() }

    @JavascriptInterface
    fun requestLocation(): Boolean = main.post { host.bridgeRequestLocation() }

    @JavascriptInterface
    fun pickFile(accept: String?, capture: Boolean): Boolean = main.post {
        // A null accept reaches the host as "". capture is a primitive and is passed unchanged.
        host.bridgePickFile(accept.orEmpty(), capture)
    }

    @JavascriptInterface
    fun downloadUrl(url: String?, name: String?): Boolean = main.post {
        host.bridgeDownloadUrl(url.orEmpty(), name.orEmpty())
    }

    @JavascriptInterface
    fun saveBase64(name: String?, mime: String?, data: String?): Boolean = main.post {
        // data is forwarded as received, with no decoding or size check here.
        host.bridgeSaveBase64(name.orEmpty(), mime.orEmpty(), data.orEmpty())
    }

    @JavascriptInterface
    fun unlockVault(): Boolean = main.post { host.bridgeUnlockVault() }

    @JavascriptInterface
    fun saveCredentials(identifier: String?, password: String?): Boolean = main.post {
        // Both values are passed unchanged apart from null becoming "".
        host.bridgeSaveCredentials(identifier.orEmpty(), password.orEmpty())
    }

    @JavascriptInterface
    fun clearCredentials(): Boolean = main.post { host.bridgeClearCredentials() }

    @JavascriptInterface
    fun enrollDevice(): Boolean = main.post { host.bridgeEnrollDevice() }

    @JavascriptInterface
    fun revokeDevice(): Boolean = main.post { host.bridgeRevokeDevice() }

    @JavascriptInterface
    fun showMenu(): Boolean = main.post { host.bridgeShowMenu() }

    @JavascriptInterface
    fun openSettings(): Boolean = main.post { host.bridgeOpenSettings() }

    @JavascriptInterface
    fun toast(message: String?): Boolean = main.post { host.bridgeToast(message.orEmpty()) }

    @JavascriptInterface
    fun setSecureScreen(enabled: Boolean): Boolean = main.post { host.bridgeSetSecureScreen(enabled) }

    @JavascriptInterface
    fun log(message: String?) {
        val text = message.orEmpty()
        // text is captured once, so the posted lambda uses the same non-null value.
        if (text.isNotBlank()) main.post { host.bridgeLog(text) }
    }
}
