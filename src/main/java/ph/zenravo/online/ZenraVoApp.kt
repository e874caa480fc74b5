/*
 * Runs process-wide setup once at startup: it installs crash logging, forces light mode and
 * registers the downloads notification channel. Crash logging is installed first, so an exception
 * in the later steps is still written to a file.
 */
package ph.zenravo.online

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

class ZenraVoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        createDownloadChannel()
    }

    /** Notification channel for downloads. API 26+ only. */
    private fun createDownloadChannel() {
        // NotificationChannel exists only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_DOWNLOADS,
            getString(R.string.channel_downloads),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.channel_downloads_desc); setShowBadge(false) }
        mgr.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications for downloads must use this id; once the channel exists, Android keeps its
         * settings, so later changes to the name or importance here do not update it.
         */
        const val CHANNEL_DOWNLOADS = "downloads"
    }
}
