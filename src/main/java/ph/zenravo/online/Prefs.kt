/*
 * Wraps one private SharedPreferences file that holds app settings, device enrollment state, three
 * vault strings and a background timestamp. Each property reads and writes its key directly, with
 * no in-memory cache. Writes use apply, so the new value can be read at once while the disk write
 * happens later. The vault's three values are treated as one unit by hasVault and clearVault.
 */
package ph.zenravo.online

import android.content.Context

class Prefs(context: Context) {

    /**
     * The application context is used, so a Prefs instance does not keep an Activity alive.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("zenravo_online", Context.MODE_PRIVATE)

    /**
     * The server address is fixed here and is not read from preferences.
     */
    fun getServerUrl(): String = "https://demo.example/online/"

    var biometricLock: Boolean
        get() = sp.getBoolean(KEY_BIOMETRIC_LOCK, false)
        set(value) = sp.edit().putBoolean(KEY_BIOMETRIC_LOCK, value).apply()

    var secureScreen: Boolean
        get() = sp.getBoolean(KEY_SECURE_SCREEN, false)
        set(value) = sp.edit().putBoolean(KEY_SECURE_SCREEN, value).apply()

    /**
     * This is the only boolean here that defaults to true when unset.
     */
    var showTools: Boolean
        get() = sp.getBoolean(KEY_SHOW_TOOLS, true)
        set(value) = sp.edit().putBoolean(KEY_SHOW_TOOLS, value).apply()

    var deviceId: String?
        get() = sp.getString(KEY_DEVICE_ID, null)
        set(value) = sp.edit().putString(KEY_DEVICE_ID, value).apply()

    var deviceName: String?
        get() = sp.getString(KEY_DEVICE_NAME, null)
        set(value) = sp.edit().putString(KEY_DEVICE_NAME, value).apply()

    var deviceEnrolled: Boolean
        get() = sp.getBoolean(KEY_DEVICE_ENROLLED, false)
        set(value) = sp.edit().putBoolean(KEY_DEVICE_ENROLLED, value).apply()

    var vaultIdentifier: String?
        get() = sp.getString(KEY_VAULT_ID, null)
        set(value) = sp.edit().putString(KEY_VAULT_ID, value).apply()

    var vaultIv: String?
        get() = sp.getString(KEY_VAULT_IV, null)
        set(value) = sp.edit().putString(KEY_VAULT_IV, value).apply()

    var vaultCipherText: String?
        get() = sp.getString(KEY_VAULT_CT, null)
        set(value) = sp.edit().putString(KEY_VAULT_CT, value).apply()

    /**
     * All three parts must be present and non-blank; a partly written vault counts as no vault.
     */
    fun hasVault(): Boolean {
        return !vaultIdentifier.isNullOrBlank() &&
            !vaultIv.isNullOrBlank() &&
            !vaultCipherText.isNullOrBlank()
    }

    /**
     * Removes the "server_url" entry; no accessor in this class reads that key.
     */
    fun clearLegacyServerOverride() {
        sp.edit().remove("server_url").apply()
    }

    fun clearVault() {
        // All three vault keys are removed in one editor, so they are committed together.
        sp.edit()
            .remove(KEY_VAULT_ID)
            .remove(KEY_VAULT_IV)
            .remove(KEY_VAULT_CT)
            .apply()
    }

    /**
     * The value is 0 when no background time has been stored.
     */
    var lastBackgroundAt: Long
        get() = sp.getLong(KEY_LAST_BACKGROUND, 0L)
        set(value) = sp.edit().putLong(KEY_LAST_BACKGROUND, value).apply()

    companion object {
        private const val KEY_BIOMETRIC_LOCK = "biometric_lock"
        private const val KEY_SECURE_SCREEN = "secure_screen"
        private const val KEY_SHOW_TOOLS = "show_tools"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_ENROLLED = "device_enrolled"
        private const val KEY_VAULT_ID = "vault_identifier"
        private const val KEY_VAULT_IV = "vault_iv"
        private const val KEY_VAULT_CT = "vault_ct"
        private const val KEY_LAST_BACKGROUND = "last_background"
    }
}
