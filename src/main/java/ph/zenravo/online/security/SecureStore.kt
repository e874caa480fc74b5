package ph.zenravo.online.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM key in the AndroidKeyStore that requires user authentication for every
 * use. Build with [encryptCipher] to seal, or [decryptCipher] (iv) to open, then
 * authenticate with it and call [seal]/[open].
 */
class SecureStore {

    /**
     * Loaded once, on first use; AndroidKeyStore requires load(null) before lookups.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    fun hasKey(): Boolean =
        runCatching { keyStore.containsAlias(KEY_ALIAS) }.getOrDefault(false)

    /** A cipher authorized to ENCRYPT with the (created on demand) key. */
    @Throws(VaultInvalidatedException::class)
    fun encryptCipher(): Cipher {
        // Only encryption may create the key; decryption never does.
        val key = existingKey() ?: generateKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // No IV is passed, so the keystore picks a random one, read back later through
            // cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Biometric enrolment changed under the key — it is permanently
            // dead. Revoke it so the next attempt generates a clean key.
            reset()
            throw VaultInvalidatedException("Biometric enrolment changed")
        }
        return cipher
    }

    /** A cipher authorized to DECRYPT with the key and the stored [iv]. */
    @Throws(VaultInvalidatedException::class)
    fun decryptCipher(iv: ByteArray): Cipher {
        // A new key could never open earlier data, so a missing key is reported instead of
        // created.
        val key = existingKey() ?: throw VaultInvalidatedException("Vault key missing")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BITS, iv),
            )
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Biometric enrolment changed under the key — it is permanently
            // dead. Revoke it so the next attempt generates a clean key.
            reset()
            throw VaultInvalidatedException("Biometric enrolment changed")
        }
        return cipher
    }

    /** Encrypt [plaintext] (after auth); returns (iv-base64, ciphertext-base64). */
    fun seal(cipher: Cipher, plaintext: String): Pair<String, String> {
        // Plaintext is encoded as UTF-8, matching the decoding in open.
        val ciphertext = cipher.doFinal(plaintext.toByteArray())
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) to
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    /** Decrypt base64 [cipherTextB64] (after auth) back to the plaintext. */
    fun open(cipher: Cipher, cipherTextB64: String): String {
        // A wrong IV, key or altered ciphertext makes GCM tag checking throw here.
        val plaintext = cipher.doFinal(Base64.decode(cipherTextB64, Base64.NO_WRAP))
        return String(plaintext)
    }

    /** Drop the key (and therefore all encrypted data). */
    fun reset() {
        // Everything sealed so far becomes unrecoverable; failures are ignored.
        runCatching { keyStore.deleteEntry(KEY_ALIAS) }
    }

    /**
     * Read failures count as "no key".
     */
    private fun existingKey(): SecretKey? =
        runCatching { keyStore.getKey(KEY_ALIAS, null) as? SecretKey }.getOrNull()

    private fun generateKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        builder.setInvalidatedByBiometricEnrollment(true)
        generator.init(builder.build())
        return generator.generateKey()
    }

    /** The vault key is missing or was permanently invalidated (e.g. biometric
     *  enrolment changed). */
    class VaultInvalidatedException(message: String) : Exception(message)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing the alias abandons the key and all data sealed with it.
         */
        private const val KEY_ALIAS = "zenravo_vault_aes"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
    }
}
