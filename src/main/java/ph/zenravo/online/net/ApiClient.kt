package ph.zenravo.online.net

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * JSON-over-HTTP client for the portal's endpoints. Requests run one at a time on a background
 * thread; every callback runs on the main thread.
 */
class ApiClient {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Posts [body] to [url]. Success carries the reply's JSON object for a 2xx status; a network
     * error, another status or a reply that is not a JSON object is a failure.
     */
    fun postJson(url: String, body: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            val result = runCatching { post(url, body) }
            main.post { callback(result) }
        }
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = conn.responseCode
            if (status !in 200..299) throw IOException("HTTP $status")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /** Stops the background thread; requests still queued are dropped. */
    fun shutdown() {
        executor.shutdownNow()
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
