// Stand-in for androidx.appcompat (not served here). The app's theme is the platform's light
// Material theme, which has no night variant, so every mode asked for shows light.
package androidx.appcompat.app

object AppCompatDelegate {
    const val MODE_NIGHT_NO = 1

    @JvmStatic
    fun setDefaultNightMode(mode: Int) = Unit
}
