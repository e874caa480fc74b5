package ph.zenravo.online.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import ph.zenravo.online.Prefs
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/**
 * Device-bound enrolment: a hardware EC key in the AndroidKeyStore that requires
 * user authentication for every use and is invalidated when the biometric
 * enrolment changes, plus a stable device id and a display name.
 */

class DeviceEnrollment(private val prefs: Prefs) {

    /**
     * AndroidKeyStore must be loaded with a null parameter before any lookup; the lazy load defers
     * that to first use.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    /**
     * Any keystore failure reads as "no pair", so signing would then try to generate one.
     */
    fun hasKeyPair(): Boolean =
        runCatching { keyStore.containsAlias(KEY_ALIAS) }.getOrDefault(false)

    /**
     * A SIGN-mode [Signature] for the hardware EC enrolment key. An existing pair
     * under the alias is re-used (so a given install always signs with the same
     * hardware key); one is generated only when absent.
     */
    @Throws(KeyInvalidatedException::class)
    fun signingSignature(): Signature {
        if (!hasKeyPair()) generateKeyPair()
        // Anything under the alias that is not a private-key entry is treated as missing.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw KeyInvalidatedException("Enrolment key missing")
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        try {
            // Invalidation surfaces here, not at generation; the returned signature must still
            // pass user authentication before sign().
            signature.initSign(entry.privateKey)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Biometric enrolment changed under the key — it is permanently
            // dead. Revoke it so the next attempt generates a clean pair.
            reset()
            // Callers see the flag cleared and no key, so the next call starts enrolment afresh.
            throw KeyInvalidatedException("Biometric enrolment changed")
        }
        return signature
    }

    /** Base64 (NO_WRAP) X.509 public key, or null when there is no key pair. */
    fun publicKeyBase64(): String? {
        // Never generates a key; a keystore read failure also yields null.
        val entry = runCatching { keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry }.getOrNull()
            ?: return null
        return Base64.encodeToString(entry.certificate.publicKey.encoded, Base64.NO_WRAP)
    }

    /** Sign [payload] with an already-authorised [signature]. */
    fun sign(signature: Signature, payload: String): String {
        // Kotlin encodes with UTF-8, so a verifier must hash the same UTF-8 bytes; the result is a
        // DER-encoded ECDSA signature.
        signature.update(payload.toByteArray())
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /** Drop the hardware key + clear enrolment flag (forces re-enrolment). */
    fun reset() {
        // A failed delete is ignored; the enrolled flag is still cleared.
        runCatching { keyStore.deleteEntry(KEY_ALIAS) }
        prefs.deviceEnrolled = false
    }

    /** Stable device id (kept across re-enrolment). */
    fun deviceId(): String =
        prefs.deviceId?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.deviceId = it }

    /**
     * Cached on first call, e.g. "samsung" and "SM-G991B" give "Samsung SM-G991B"; later Build
     * values are not re-read.
     */
    fun deviceName(): String =
        prefs.deviceName?.takeIf { it.isNotBlank() } ?: listOfNotNull(
            Build.MANUFACTURER?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() },
            Build.MODEL?.takeIf { it.isNotBlank() },
        ).joinToString(" ").ifBlank { "Android device" }.also { prefs.deviceName = it }

    private fun generateKeyPair() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0 means every signing needs a fresh device-credential authentication.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        builder.setInvalidatedByBiometricEnrollment(true)
        generator.initialize(builder.build())
        // The returned pair is dropped; it is read back through the alias.
        generator.generateKeyPair()
    }

    /** The hardware enrolment key is missing or was permanently invalidated
     *  (e.g. biometric enrolment changed). */
    class KeyInvalidatedException(message: String) : Exception(message)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing the alias orphans every existing enrolment key.
         */
        private const val KEY_ALIAS = "zenravo_device_ec"
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
