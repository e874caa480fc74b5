/*
 * Robolectric tests of SettingsActivity: the biometric-lock and secure-screen switches, the
 * credential vault sealed behind BiometricPrompt, device enrollment and revocation against the
 * server, clearing all data, and the crash-log line under the version. Every test starts with
 * open(), which installs and empties the in-memory keystore, so no keys carry over between tests.
 * Clicks go through tap() and dialog confirms through confirm(); both idle the main looper so
 * posted work has run before assertions. Server replies come back on another thread, so those
 * tests poll with TestHost.waitUntil instead.
 */
package ph.zenravo.online

import android.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import ph.zenravo.online.TestHost.idle
import ph.zenravo.online.TestHost.waitUntil
import ph.zenravo.online.net.ApiClient
import ph.zenravo.online.security.DeviceEnrollment
import ph.zenravo.online.security.SecureStore
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by open(). The helpers tap, text, string and confirm all read it, so each test must call
     * open() first.
     */
    private lateinit var settings: SettingsActivity

    private fun open(): SettingsActivity {
        AndroidKeyStoreProvider.install()
        // The provider stays installed for the whole JVM, so clearing is what resets keys between
        // tests.
        AndroidKeyStoreProvider.clear()
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return settings
    }

    private fun tap(id: Int) {
        settings.findViewById<View>(id).performClick()
        // Runs what the click posted to the main looper; work on other threads is not waited for.
        idle()
    }

    private fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()

    private fun string(id: Int, vararg args: Any) = settings.getString(id, *args)

    /**
     * The default is evaluated at each call, so it takes the dialog shown most recently.
     */
    private fun confirm(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun biometricLockNeedsUnlockSupportAndSecureScreenReachesMain() {
        open()
        // The manager's shadow decides what canAuthenticate reports, so the switch can be tried
        // with biometrics unavailable and then available.
        val biometrics = Shadow.extract<ShadowBiometricManager>(settings.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        tap(R.id.switchBiometricLock)
        // Both the stored flag and the switch must stay off, so a refused toggle is expected to
        // flip the switch back.
        assertFalse(settings.prefs.biometricLock || settings.findViewById<Switch>(R.id.switchBiometricLock).isChecked)
        assertEquals(string(R.string.biometric_unavailable), ShadowToast.getTextOfLatestToast())
        biometrics.setCanAuthenticate(true)
        tap(R.id.switchBiometricLock)
        assertTrue(settings.prefs.biometricLock)

        // Resets the lock set above, so the MainActivity launched below sees secure screen as the
        // one setting turned on.
        settings.prefs.biometricLock = false
        tap(R.id.switchSecureScreen)
        // launchMain clears only keystore entries, so the secure-screen setting saved just before
        // still reaches the new window, which must carry FLAG_SECURE.
        val flags = TestHost.launchMain().window.attributes.flags
        assertNotEquals(0, flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun credentialsAreSealedBehindTheBiometricPromptAndCleared() {
        open()
        fun fillAndSave(identifier: String, password: String) {
            tap(R.id.btnSaveCredentials)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Relies on the dialog's view being a group whose first two children are the
            // identifier and password fields, in that order.
            val fields = shadowOf(dialog).view as ViewGroup
            (fields.getChildAt(0) as EditText).setText(identifier)
            (fields.getChildAt(1) as EditText).setText(password)
            confirm(dialog)
        }
        // A blank password is refused before any prompt is shown, which the null current prompt
        // confirms.
        fillAndSave("ana@demo.example", " ")
        assertEquals(string(R.string.vault_need_fields), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        // The spaces around the identifier are expected to be trimmed, as the status text checked
        // below shows.
        fillAndSave(" ana@demo.example ", "s3cret")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(string(R.string.vault_status_saved, "ana@demo.example"), text(R.id.txtVaultStatus))
        val store = SecureStore()
        // The saved IV is Base64 without line wraps. A new SecureStore reaches the same keystore
        // key, so opening the stored ciphertext must give back the exact password.
        val cipher = store.decryptCipher(Base64.decode(settings.prefs.vaultIv, Base64.NO_WRAP))
        assertEquals("s3cret", store.open(cipher, settings.prefs.vaultCipherText!!))

        tap(R.id.btnClearCredentials)
        assertEquals(string(R.string.vault_status_empty), text(R.id.txtVaultStatus))
        // Clearing removes the keystore key as well as the saved fields.
        assertFalse(store.hasKey())
    }

    @Test
    fun enrollmentRunsAgainstTheServerAndRevokes() {
        open()
        tap(R.id.btnEnroll)
        // The prompt appears only after work off the main thread, so one idle in tap is not enough
        // and the test polls.
        waitUntil("the enroll prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("enrollment") { settings.prefs.deviceEnrolled }
        // The expected name is computed from the same prefs the activity uses.
        val name = DeviceEnrollment(settings.prefs).deviceName()
        assertEquals(string(R.string.device_status_enrolled, name), text(R.id.txtDeviceStatus))
        assertEquals("Enrolled $name", ShadowToast.getTextOfLatestToast())

        tap(R.id.btnRevoke)
        // The toast text is the only signal that the revoke finished, so it is what the loop waits
        // on.
        waitUntil("the revoke") { ShadowToast.getTextOfLatestToast() == string(R.string.revoke_success) }
        assertEquals(string(R.string.device_status_none), text(R.id.txtDeviceStatus))
    }

    @Test
    fun enrollmentShowsTheServersRefusal() {
        open()
        tap(R.id.btnEnroll)
        waitUntil("the enroll prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Another challenge for this device (say, from a second tab) makes the first nonce stale.
        var replaced = false
        val request = JSONObject().put("action", "challenge").put("device_id", settings.prefs.deviceId)
        // Asks the server for a fresh challenge for this device's id, outside the activity; the
        // callback receives a Result, and only success ends the wait.
        ApiClient().postJson(settings.prefs.getServerUrl() + "biometric.php", request) { replaced = it.isSuccess }
        waitUntil("the second challenge") { replaced }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The toast is expected to carry the server's refusal text verbatim.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Unknown or used challenge" }
        // After the refusal the status should read key-only, neither none nor enrolled.
        assertEquals(string(R.string.device_status_key_only), text(R.id.txtDeviceStatus))
    }

    @Test
    fun clearDataAsksFirstThenWipesEverything() {
        open()
        with(settings.prefs) {
            vaultIdentifier = "ana"
            // These values are never decrypted in this test.
            vaultIv = "aXY="
            vaultCipherText = "Y3Q="
            deviceEnrolled = true
        }
        CookieManager.getInstance().setCookie("https://demo.example/", "sid=1")
        tap(R.id.btnClearData)
        // Nothing may be wiped before the confirmation dialog is accepted.
        assertTrue(settings.prefs.hasVault())
        confirm()
        assertFalse(settings.prefs.hasVault() || settings.prefs.deviceEnrolled)
        assertNull(CookieManager.getInstance().getCookie("https://demo.example/"))
        assertEquals(string(R.string.vault_status_empty), text(R.id.txtVaultStatus))
        assertEquals(string(R.string.device_status_none), text(R.id.txtDeviceStatus))
        assertEquals(string(R.string.settings_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionLineNamesTheNewestCrashLog() {
        // The exception goes uncaught on a background thread, so it reaches the default
        // uncaught-exception handler; join makes the thread finish before open() builds the
        // activity.
        Thread { throw IllegalStateException("crash for the log") }.apply { start(); join() }
        open()
        val lines = text(R.id.txtVersion).lines()
        assertEquals("Version 1.0.0 (1)", lines.first())
        // Expects the last line to end in crash-, eight digits, a dash, six digits and .txt. The
        // line itself is the failure message, so a mismatch shows what was written.
        assertTrue(lines.last(), Regex(".*/logs/crash-\\d{8}-\\d{6}\\.txt").matches(lines.last()))
    }
}
