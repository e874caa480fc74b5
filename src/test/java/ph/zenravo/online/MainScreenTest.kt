package ph.zenravo.online

import android.content.Intent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ph.zenravo.online.TestHost.launchMain
import ph.zenravo.online.TestHost.request
import ph.zenravo.online.TestHost.webView
import ph.zenravo.online.web.OnlineWebViewClient

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun launcherLoadsThePortalWithClientAndBridge() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        TestHost.launchMain()
        val web = webView(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get())
        // Pins the exact start URL, trailing slash included.
        assertEquals("https://demo.example/online/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.webViewClient is OnlineWebViewClient)
        assertNotNull(shadowOf(web).getJavascriptInterface("ZenraVoNative"))
    }

    @Test
    fun portalLinksStayAndOthersGoOut() {
        val activity = launchMain()
        val web = webView(activity)
        val client = web.webViewClient
        // The host is in capitals, so this passes only if hosts are compared without regard to
        // case; false means the WebView keeps the load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://DEMO.example/online/news")))
        // Back goes back in the WebView while it has history.
        shadowOf(web).setCanGoBack(true)
        // The shadow does no real navigation, so the visit is reported to the client by hand
        // before Back is pressed.
        client.doUpdateVisitedHistory(web, "https://demo.example/online/news", false)
        activity.onBackPressed()
        // Exactly one goBack call is expected for the one Back press.
        assertEquals(1, shadowOf(web).goBackInvocations)

        // True means the client handled the URL instead of the WebView, and the tel: URI is handed
        // on as the started intent's data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals("tel:123", shadowOf(activity).nextStartedActivity.dataString)

        // Another web host asks first, naming the host.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("other.example"))
        // The view intent is started only from the positive button; idle runs the work the click
        // queued before the started intent is read.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/x", opened.dataString)

        // With no app to take it, the user is told so.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(web, request("mailto:a@b.example"))
        assertEquals(activity.getString(R.string.error_no_handler), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dnsErrorShowsPanelRetryReloadsAndSettingsOpens() {
        val activity = launchMain()
        val web = webView(activity)
        // The failure is the one the DNS body is checked against: a host-lookup code with
        // Chromium's name-not-resolved text.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.webViewClient.onReceivedError(web, request("https://demo.example/online/"), error)
        val panel = activity.findViewById<View>(R.id.errorView)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(activity.getString(R.string.offline_body_dns), activity.findViewById<TextView>(R.id.errorBody).text.toString())

        // A 5xx main-frame reply and a timeout show their own bodies.
        val body = activity.findViewById<TextView>(R.id.errorBody)
        // TestHost.request marks this as the main frame. The 503 switches the body away from the
        // DNS text, so the body is rewritten on each error.
        web.webViewClient.onReceivedHttpError(web, request("https://demo.example/online/"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertEquals(activity.getString(R.string.offline_body_generic), body.text.toString())
        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timed out", "https://demo.example/online/")
        assertEquals(activity.getString(R.string.offline_body_timeout), body.text.toString())

        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        // Retry must both hide the panel and reload exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)

        activity.findViewById<View>(R.id.btnErrorSettings).performClick()
        val settingsIntent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settingsIntent.component!!.className)
        // Built from the very intent the button started, so it sees the same extras.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        // The whole text is compared, so no crash-log line may follow the version here.
        assertEquals("Version 1.0.0 (1)", settings.findViewById<TextView>(R.id.txtVersion).text.toString())
        settings.findViewById<View>(R.id.switchSecureScreen).performClick()
        // The stored preference is asserted, not just the switch state.
        assertTrue(settings.prefs.secureScreen)
    }
}
