/*
 * Handles the enrollment request result and reports it to the web page through
 * MainActivity.evalJs. On success it reads ok and message, stores the enrolled flag, and passes
 * both to onEnrollResult. On failure it passes false and the text returned by enrollmentFailure.
 */
package ph.zenravo.online

import org.json.JSONObject

internal class EnrollResultHandler(private val activity: MainActivity) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess { response ->
            val ok = response.optBoolean("ok", false)
            // optString returns an empty string when the key is missing, which triggers the
            // localized fallback below.
            val rawMessage = response.optString("message")
            val message = rawMessage.ifBlank {
                if (ok) activity.getString(R.string.enroll_success)
                else activity.getString(R.string.enroll_failed)
            }
            if (ok) activity.prefs.deviceEnrolled = true
            activity.evalJs(
                "window.ZenraVoApp && window.ZenraVoApp.onEnrollResult(${ok}, ${activity.jsString(message)});"
            )
        }
        result.onFailure { error ->
            activity.evalJs(
                "window.ZenraVoApp && window.ZenraVoApp.onEnrollResult(false, ${activity.jsString(
                    activity.enrollmentFailure(error.message)
                )});"
            )
        }
    }
}
