package ph.zenravo.online.security

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.security.Signature
import javax.crypto.Cipher
import ph.zenravo.online.R

/**
 * Platform BiometricPrompt wrapper (API 30+; older devices report no biometrics). Every prompt is
 * a new BiometricPrompt, and its callbacks run on the main thread.
 */
object BiometricHelper {

    /** Strong biometrics are enrolled, as the vault and enrollment keys need. */
    fun canUseBiometrics(ctx: Context): Boolean = can(ctx, BIOMETRIC_STRONG)

    /** Biometrics or the device credential can unlock the app. */
    fun canUnlock(ctx: Context): Boolean = can(ctx, BIOMETRIC_WEAK or DEVICE_CREDENTIAL)

    private fun can(ctx: Context, authenticators: Int): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            ctx.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    /** Authenticates [cipher]; on success [onSuccess] gets the cipher the prompt unlocked. */
    fun promptWithCipher(
        activity: Activity, title: String, subtitle: String, cancel: String, cipher: Cipher,
        onSuccess: (Cipher) -> Unit, onError: (String) -> Unit,
    ) = authenticate(activity, title, subtitle, cancel, BiometricPrompt.CryptoObject(cipher), { onSuccess(cipher) }, onError)

    /** Authenticates [signature]; on success [onSuccess] gets the signature the prompt unlocked. */
    fun promptWithSignature(
        activity: Activity, title: String, subtitle: String, cancel: String, signature: Signature,
        onSuccess: (Signature) -> Unit, onError: (String) -> Unit,
    ) = authenticate(activity, title, subtitle, cancel, BiometricPrompt.CryptoObject(signature), { onSuccess(signature) }, onError)

    /** Plain unlock (the app lock): biometrics, or the device credential when there are none. */
    fun prompt(
        activity: Activity, title: String, subtitle: String, cancel: String,
        onSuccess: () -> Unit, onError: (String) -> Unit,
    ) = authenticate(activity, title, subtitle, cancel, null, onSuccess, onError)

    private fun authenticate(
        activity: Activity, title: String, subtitle: String, cancel: String,
        crypto: BiometricPrompt.CryptoObject?, onSuccess: () -> Unit, onError: (String) -> Unit,
    ) {
        val executor = activity.mainExecutor
        val builder = BiometricPrompt.Builder(activity).setTitle(title).setSubtitle(subtitle)
        if (crypto == null && !can(activity, BIOMETRIC_WEAK)) {
            // The device credential screen has its own cancel; a negative button is not allowed.
            builder.setAllowedAuthenticators(DEVICE_CREDENTIAL)
        } else {
            builder.setAllowedAuthenticators(if (crypto == null) BIOMETRIC_WEAK else BIOMETRIC_STRONG)
                .setNegativeButton(cancel, executor) { _, _ -> onError(cancel) }
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                val cancelled = errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                onError(errString?.toString()?.takeIf { it.isNotBlank() }
                    ?: activity.getString(if (cancelled) R.string.biometric_cancel else R.string.biometric_failed))
            }
        }
        val prompt = builder.build()
        if (crypto == null) prompt.authenticate(CancellationSignal(), executor, callback)
        else prompt.authenticate(crypto, CancellationSignal(), executor, callback)
    }
}
