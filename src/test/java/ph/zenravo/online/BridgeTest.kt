package ph.zenravo.online

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import ph.zenravo.online.TestHost.idle
import ph.zenravo.online.TestHost.waitUntil
import ph.zenravo.online.web.WebAppBridge

/** The page's calls, made on the bridge object that MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var page: WebAppBridge

    @Before
    fun start() {
        activity = TestHost.launchMain()
        page = shadowOf(TestHost.webView(activity)).getJavascriptInterface("ZenraVoNative") as WebAppBridge
    }

    private fun script() = shadowOf(TestHost.webView(activity)).lastEvaluatedJavascript.orEmpty()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun string(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun call(bridgeCall: WebAppBridge.() -> Unit) {
        page.bridgeCall()
        idle()
    }

    private fun authenticate() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    @Test
    fun appInfoHandshake() {
        val info = JSONObject(page.appInfo())
        assertEquals("ph.zenravo.online", info.getString("applicationId"))
        assertEquals("1.0.0", info.getString("versionName"))
        val web = TestHost.webView(activity)
        web.webViewClient.onPageFinished(web, "https://demo.example/online/")
        assertTrue(script().startsWith("window.ZenraVoApp && window.ZenraVoApp.onBridgeReady && window.ZenraVoApp.onBridgeReady({"))
        call { ready() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun vaultSavesThenUnlocksIntoThePage() {
        call { saveCredentials(" ana@demo.example ", "s3cret") }
        authenticate()
        assertEquals(string(R.string.vault_saved), toast())
        call { unlockVault() }
        authenticate()
        assertEquals("window.ZenraVoApp && window.ZenraVoApp.onCredentials(\"ana@demo.example\", \"s3cret\");", script())
        call { clearCredentials() }
        call { unlockVault() }
        assertEquals(string(R.string.vault_empty), toast())
    }

    @Test
    fun enrollsThroughTheServerAndRevokes() {
        call { enrollDevice() }
        waitUntil("the enroll prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        authenticate()
        waitUntil("the enroll result") { script().contains("onEnrollResult(true") }
        assertTrue(activity.prefs.deviceEnrolled)
        call { revokeDevice() }
        waitUntil("the revoke") { !activity.prefs.deviceEnrolled }
        assertEquals(string(R.string.revoke_success), toast())
    }

    @Test
    fun enrollWithTheServerUnreachableTellsThePage() {
        // Every connection goes to a proxy port where nothing listens.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            call { enrollDevice() }
            waitUntil("the failure") { script().contains("onEnrollResult(false") }
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun locationFixWithAddressReachesThePage() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(activity.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            setAddressLine(0, "6750 Ayala Ave")
            setAddressLine(1, "Makati")
        }))
        call { requestLocation() }
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 14.55
            longitude = 121.02
            accuracy = 12f
        })
        waitUntil("the location") { script().contains("onLocation(") }
        assertEquals("window.ZenraVoApp && window.ZenraVoApp.onLocation(14.55,121.02,12.0,\"6750 Ayala Ave, Makati\");", script())
    }

    @Test
    fun locationRefusedOrOff() {
        call { requestLocation() }
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { -1 })
        assertEquals(string(R.string.location_denied), toast())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        LocationManager::class.java.fields.filter { it.name.endsWith("_PROVIDER") }
            .forEach { shadowOf(manager).setProviderEnabled(it.get(null) as String, false) }
        call { requestLocation() }
        assertEquals(string(R.string.location_disabled), toast())
    }

    @Test
    fun pickedDocumentAndCapturedPhotoReachThePage() {
        val doc = File(activity.cacheDir, "note.txt").apply { writeText("hello") }
        call { pickFile("text/plain", false) }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        assertTrue(script().startsWith("window.ZenraVoApp && window.ZenraVoApp.onFilePicked(\"note.txt\", "))
        assertTrue(script().endsWith(", \"aGVsbG8=\");"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        call { pickFile("", true) }
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(script().contains("onFilePicked(\"capture-"))
        assertTrue(script().endsWith(", \"AQID\");"))
        assertEquals(string(R.string.upload_complete), toast())
    }

    @Test
    fun downloadsAreQueuedOrSaved() {
        CookieManager.getInstance().setCookie("https://demo.example/", "sid=42")
        call { downloadUrl("https://demo.example/online/files/report.pdf", "") }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val queued = (0L..9L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals("report.pdf", shadowOf(queued).title)
        assertTrue(shadowOf(queued).requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })
        assertEquals(string(R.string.download_started), toast())

        call { saveBase64("hello.txt", "text/plain", "data:text/plain;base64,aGVsbG8=") }
        val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val id = activity.contentResolver.query(downloadsUri, arrayOf(MediaStore.Downloads._ID), "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf("hello.txt"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(downloadsUri, id))!!.use { it.readBytes() }
        assertEquals("hello", String(saved))
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ZenraVoApp.CHANNEL_DOWNLOADS, notification.channelId)
        assertEquals(string(R.string.download_saved, "hello.txt"), toast())
    }

    @Test
    fun badDownloadsFail() {
        call { saveBase64("x.bin", "", "Q") }
        assertEquals(string(R.string.download_failed), toast())
        ShadowToast.reset()
        call { downloadUrl("ftp://demo.example/x.bin", "x.bin") }
        assertEquals(string(R.string.download_failed), toast())
    }

    @Test
    fun menuReloadsAndSecureScreenApplies() {
        call { showMenu() }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(1, shadowOf(TestHost.webView(activity)).reloadInvocations)
        call { setSecureScreen(true) }
        assertTrue(activity.prefs.secureScreen)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun appLockAsksAfterBackgroundAndCancelCloses() {
        activity.prefs.biometricLock = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        authenticate()
        controller.pause().stop()
        activity.prefs.lastBackgroundAt = System.currentTimeMillis() - 31_000
        controller.start().resume()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        assertTrue(controller.get().isFinishing)
    }
}
