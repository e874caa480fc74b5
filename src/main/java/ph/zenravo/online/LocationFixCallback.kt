/*
 * Sends a location fix and its resolved address to the web page's onLocation hook.
 */
package ph.zenravo.online

import android.location.Location

internal class LocationFixCallback(
    private val activity: MainActivity,
    private val location: Location
) : (String?) -> Unit {
    override fun invoke(address: String?) {
        // The script is posted to the UI thread, so this callback can be invoked from any thread;
        // a null address is sent as an empty string.
        activity.runOnUiThread {
            activity.evalJs(
                "window.ZenraVoApp && window.ZenraVoApp.onLocation(" +
                    "${location.latitude},${location.longitude},${location.accuracy}," +
                    "${activity.jsString(address ?: "")});"
            )
        }
    }
}
