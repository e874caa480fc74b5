package ph.zenravo.online

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider

/**
 * The start: Robolectric stands in for the device. The manifest's launcher activity is started as
 * a launcher would (the Application runs first), and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        val errorShown = activity.findViewById<View>(R.id.errorView).visibility == View.VISIBLE
        println("Started ${app.javaClass.simpleName} / ${type.simpleName}")
        println("WebView loaded: ${shadowOf(web).lastLoadedUrl}")
        println("Screen: finishing=${activity.isFinishing}, error panel shown=$errorShown, " +
            "bridge registered=${shadowOf(web).getJavascriptInterface("ZenraVoNative") != null}")
    }
}
