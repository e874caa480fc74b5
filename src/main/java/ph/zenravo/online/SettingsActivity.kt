/*
 * Lets the user store a login in an encrypted vault, enroll or revoke this device with a server,
 * wipe local data, and set two lock preferences. onCreate builds Prefs, SecureStore,
 * DeviceEnrollment and ApiClient, then binds views and listeners. refreshStatus repaints the vault
 * and device lines after each change. Saving credentials runs from a dialog to a biometric prompt
 * holding a cipher, then seals the password into Prefs. Enrollment makes two server round trips: a
 * challenge returns a nonce, which is signed after a biometric prompt and sent back with action
 * "enroll".
 */
package ph.zenravo.online

import android.os.Bundle
import android.text.InputType
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import org.json.JSONObject
import ph.zenravo.online.net.ApiClient
import ph.zenravo.online.security.BiometricHelper
import ph.zenravo.online.security.DeviceEnrollment
import ph.zenravo.online.security.SecureStore

/**
 * Device / credential-vault management plus advanced preferences:
 *  - save credentials to the encrypted vault,
 *  - enroll / revoke the hardware-bound device identity,
 *  - clear app data,
 *  - toggle biometric lock and screen-capture protection.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Holds the vault IV, ciphertext and identifier, the enrollment flag and the switch states.
     * Every listener and refreshStatus read it, so it must be assigned first in onCreate.
     */
    lateinit var prefs: Prefs
    private lateinit var secureStore: SecureStore
    private lateinit var enrollment: DeviceEnrollment
    private lateinit var apiClient: ApiClient

    private lateinit var txtVaultStatus: TextView
    private lateinit var txtDeviceStatus: TextView
    private lateinit var txtVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Prefs is created before DeviceEnrollment because DeviceEnrollment takes prefs as its
        // argument.
        prefs = Prefs(this)
        secureStore = SecureStore()
        enrollment = DeviceEnrollment(prefs)
        apiClient = ApiClient()

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        txtVaultStatus = findViewById(R.id.txtVaultStatus)
        txtDeviceStatus = findViewById(R.id.txtDeviceStatus)
        txtVersion = findViewById(R.id.txtVersion)

        val switchBiometric = findViewById<MaterialSwitch>(R.id.switchBiometricLock)
        // The stored state is applied before a listener exists, so this initial assignment does
        // not write back to prefs.
        switchBiometric.isChecked = prefs.biometricLock
        switchBiometric.setOnCheckedChangeListener { _, checked ->
            if (checked && !BiometricHelper.canUnlock(this)) {
                switchBiometric.isChecked = false
                toast(getString(R.string.biometric_unavailable))
            } else {
                prefs.biometricLock = checked
            }
        }

        val switchSecure = findViewById<MaterialSwitch>(R.id.switchSecureScreen)
        switchSecure.isChecked = prefs.secureScreen
        // Screen-capture protection is saved as soon as it is toggled, with no capability check.
        switchSecure.setOnCheckedChangeListener { _, checked -> prefs.secureScreen = checked }

        findViewById<MaterialButton>(R.id.btnSaveCredentials).setOnClickListener { promptSaveCredentials() }
        findViewById<MaterialButton>(R.id.btnClearCredentials).setOnClickListener {
            // Clears both the stored vault fields and the SecureStore state, then repaints so the
            // status reads empty.
            prefs.clearVault()
            secureStore.reset()
            refreshStatus()
            toast(getString(R.string.vault_cleared))
        }
        findViewById<MaterialButton>(R.id.btnEnroll).setOnClickListener { enrollDevice() }
        findViewById<MaterialButton>(R.id.btnRevoke).setOnClickListener { revokeDevice() }
        findViewById<MaterialButton>(R.id.btnClearData).setOnClickListener { confirmClearData() }

        // When CrashLogger.latest returns a file, its absolute path is appended under the version
        // line.
        val versionLine = getString(R.string.settings_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val crash = CrashLogger.latest(this)
        txtVersion.text = if (crash != null) {
            "$versionLine\n\n${getString(R.string.crash_log_found, crash.absolutePath)}"
        } else {
            versionLine
        }
        refreshStatus()
    }

    override fun onDestroy() {
        // Shuts down the ApiClient that onCreate created, before the superclass teardown.
        apiClient.shutdown()
        super.onDestroy()
    }

    fun refreshStatus() {
        // A saved vault with a null identifier is still reported as saved, formatted with an empty
        // name.
        txtVaultStatus.text = if (prefs.hasVault()) {
            val who = prefs.vaultIdentifier ?: ""
            getString(R.string.vault_status_saved, who)
        } else {
            getString(R.string.vault_status_empty)
        }
        // The branch order matters. The enrolled flag wins, and a key pair without the flag (for
        // example after an enroll reply without "ok") shows the key-only status.
        txtDeviceStatus.text = when {
            prefs.deviceEnrolled -> getString(R.string.device_status_enrolled, enrollment.deviceName())
            enrollment.hasKeyPair() -> getString(R.string.device_status_key_only)
            else -> getString(R.string.device_status_none)
        }
    }

    // ---- Credential vault ------------------------------------------------

    private fun promptSaveCredentials() {
        // The vault can only be sealed through a biometric-unlocked cipher, so saving is refused
        // up front when biometrics are unusable.
        if (!BiometricHelper.canUseBiometrics(this)) {
            toast(getString(R.string.biometric_unavailable))
            return
        }
        // setPadding takes raw pixel values here, not density-scaled units.
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        val idField = EditText(this).apply {
            hint = getString(R.string.vault_field_identifier)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // The saved identifier is prefilled; the password field always starts empty.
            setText(prefs.vaultIdentifier ?: "")
        }
        val pwField = EditText(this).apply {
            hint = getString(R.string.vault_field_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(idField)
        container.addView(pwField)

        AlertDialog.Builder(this)
            .setTitle(R.string.vault_save_title)
            .setMessage(R.string.vault_save_explainer)
            .setView(container)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val identifier = idField.text?.toString().orEmpty().trim()
                val password = pwField.text?.toString().orEmpty()
                encryptCredentials(identifier, password)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun encryptCredentials(identifier: String, password: String) {
        // A password of only spaces is rejected here even though it is never trimmed.
        if (identifier.isBlank() || password.isBlank()) {
            toast(getString(R.string.vault_need_fields))
            return
        }
        // Any exception while building the cipher is reported as biometrics unavailable, and
        // nothing is stored.
        val cipher = try {
            secureStore.encryptCipher()
        } catch (_: Exception) {
            toast(getString(R.string.biometric_unavailable))
            return
        }
        // The cipher goes into the prompt, and the success callback receives it unlocked. Sealing
        // can only happen after the user authenticates.
        BiometricHelper.promptWithCipher(
            this,
            getString(R.string.vault_save_title),
            getString(R.string.vault_save_subtitle),
            getString(R.string.lock_cancel),
            cipher,
            { unlocked ->
                runCatching {
                    // If seal throws, none of the three fields is written and the failure toast is
                    // shown instead.
                    val (iv, ciphertext) = secureStore.seal(unlocked, password)
                    prefs.vaultIv = iv
                    prefs.vaultCipherText = ciphertext
                    prefs.vaultIdentifier = identifier
                }.onSuccess {
                    refreshStatus()
                    toast(getString(R.string.vault_saved))
                }.onFailure {
                    toast(getString(R.string.vault_save_failed))
                }
            },
            { msg -> toast(msg) }
        )
    }

    // ---- Device enrollment -----------------------------------------------

    private fun enrollDevice() {
        if (!BiometricHelper.canUseBiometrics(this)) {
            toast(getString(R.string.biometric_unavailable))
            return
        }
        // 1. Ask the server for a one-time challenge.
        val challengeRequest = JSONObject().apply {
            put("action", "challenge")
            put("device_id", enrollment.deviceId())
            put("device_name", enrollment.deviceName())
            runCatching { enrollment.publicKeyBase64() }.getOrNull()?.let { put("public_key", it) }
        }
        // A non-blank "error" from the server is shown first, then a blank nonce counts as
        // failure. A transport failure shows the not-configured message.
        apiClient.postJson(enrollEndpoint(), challengeRequest) { result ->
            result.onSuccess { resp ->
                val error = resp.optString("error")
                if (error.isNotBlank()) { toast(error); return@onSuccess }
                val nonce = resp.optString("nonce")
                if (nonce.isBlank()) { toast(getString(R.string.enroll_failed)); return@onSuccess }
                // 2. Sign the nonce with the device key.
                signEnrollment(nonce)
            }.onFailure { toast(getString(R.string.enroll_not_configured)) }
        }
    }

    /**
     * Obtaining the signature object can throw. Its message, or a generic failure string, is shown
     * and the prompt never opens.
     */
    private fun signEnrollment(nonce: String) {
        val signature = try {
            enrollment.signingSignature()
        } catch (e: Exception) {
            toast(e.message ?: getString(R.string.enroll_failed))
            return
        }
        BiometricHelper.promptWithSignature(
            this,
            getString(R.string.enroll_prompt_title),
            getString(R.string.enroll_prompt_subtitle),
            getString(R.string.lock_cancel),
            signature,
            { unlocked ->
                val sigB64 = runCatching { enrollment.sign(unlocked, nonce) }.getOrNull()
                if (sigB64 == null) {
                    toast(getString(R.string.enroll_failed))
                    return@promptWithSignature
                }
                // The nonce from the challenge is echoed back with its signature, and "public_key"
                // falls back to "" when none is available.
                val request = JSONObject().apply {
                    put("action", "enroll")
                    put("device_id", enrollment.deviceId())
                    put("device_name", enrollment.deviceName())
                    put("public_key", enrollment.publicKeyBase64() ?: "")
                    put("nonce", nonce)
                    put("signature", sigB64)
                }
                apiClient.postJson(enrollEndpoint(), request) { result ->
                    result.onSuccess { resp ->
                        val ok = resp.optBoolean("ok", false)
                        if (ok) prefs.deviceEnrolled = true
                        refreshStatus()
                        toast(resp.optString("message").ifBlank {
                            getString(if (ok) R.string.enroll_success else R.string.enroll_failed)
                        })
                    }.onFailure { toast(getString(R.string.enroll_not_configured)) }
                }
            },
            { msg -> toast(msg) }
        )
    }

    /**
     * Sends only the device id with action "revoke".
     */
    private fun revokeDevice() {
        val request = JSONObject().apply {
            put("action", "revoke")
            put("device_id", enrollment.deviceId())
        }
        apiClient.postJson(enrollEndpoint(), request) { result ->
            enrollment.reset()
            prefs.deviceEnrolled = false
            refreshStatus()
            result.onSuccess { toast(getString(R.string.revoke_success)) }
                .onFailure { toast(getString(R.string.revoke_local_only)) }
        }
    }

    // ---- Clear app data --------------------------------------------------

    private fun confirmClearData() {
        // Clearing is destructive, so it runs only after the user confirms.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_clear_title)
            .setMessage(R.string.settings_clear_body)
            .setPositiveButton(R.string.action_clear) { _, _ -> clearData() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun clearData() {
        // Wipe WebView session + local state from this device only.
        runCatching {
            // Each wipe step has its own runCatching, so a failure in WebView storage does not
            // stop the cache, captures, prefs or key resets below. removeAllCookies gets no
            // callback, and flush persists the removal.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
        }
        // Deletes the whole cache directory and the "captures" folder under filesDir.
        runCatching { cacheDir?.deleteRecursively() }
        runCatching { File(filesDir, "captures").deleteRecursively() }
        // Resets vault fields, the enrollment flag and lastBackgroundAt in Prefs, then the
        // SecureStore and enrollment state. No server is contacted.
        prefs.clearVault()
        prefs.deviceEnrolled = false
        prefs.lastBackgroundAt = 0L
        secureStore.reset()
        enrollment.reset()
        refreshStatus()
        toast(getString(R.string.settings_cleared))
    }

    // ---- Helpers ---------------------------------------------------------

    private fun enrollEndpoint(): String {
        val base = prefs.getServerUrl()
        val suffix = if (base.endsWith("/")) "biometric.php" else "/biometric.php"
        return base + suffix
    }

    /**
     * Short toast used by every callback in this activity to report outcomes.
     */
    fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
