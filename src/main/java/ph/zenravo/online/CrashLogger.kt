/*
 * Records uncaught exceptions to text files on the device and then passes them on to whatever
 * handler was installed before. install must run once, early; it captures the previous default
 * handler and installs a wrapper that calls write and then the previous handler. write builds a
 * report of the app, device and thread details followed by the stack trace, saves it under a
 * timestamped name and calls prune. prune and latest both rely on those names sorting in time
 * order, and both resolve the same base directory.
 */
package ph.zenravo.online

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Uncaught-exception logger.
 *
 * Wraps the JVM default uncaught-exception handler, writes each crash to
 * `<externalFilesDir or filesDir>/logs/crash-*.txt`, then chains to the previous handler.
 *
 * The logger keeps at most [MAX_FILES] copies (oldest deleted).
 */
object CrashLogger {

    private const val DIR = "logs"
    private const val MAX_FILES = 5
    private const val TAG = "ZenraVoCrash"

    fun install(context: Context) {
        val appCtx = context.applicationContext
        // The current handler is read before it is replaced, so the wrapper can chain to it; a
        // second install call would wrap the first wrapper.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try { write(appCtx, thread, throwable) } catch (_: Throwable) { /* never crash inside crash-handler */ }
            // Keep existing handler chain.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun write(context: Context, thread: Thread, throwable: Throwable) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the report falls
        // back to internal storage; latest uses the same rule so it looks in the same place.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, DIR)
        // If the directory cannot be created, nothing is written or logged, but the wrapper still
        // passes the crash on to the previous handler.
        if (!dir.exists() && !dir.mkdirs()) return

        // The digits are fixed width, so sorting names as strings also sorts them by time; two
        // crashes in the same second get the same name, and the second overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val sb = StringBuilder()
            .append("time      : ").append(Date()).append('\n')
            .append("app       : ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")").append('\n')
            .append("package   : ").append(context.packageName).append('\n')
            .append("android   : ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")").append('\n')
            .append("device    : ").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL).append('\n')
            .append("thread    : ").append(thread.name).append('\n')
            .append('\n')
            .append(Log.getStackTraceString(throwable))
            .append('\n')
        val file = File(dir, "crash-$stamp.txt")
        file.writeText(sb.toString())
        Log.e(TAG, "Crash written to ${file.absolutePath}", throwable)
        prune(dir)
    }

    private fun prune(dir: File) {
        // listFiles returns null if the directory cannot be read, and then nothing is deleted.
        val files = dir.listFiles { f -> f.isFile && f.name.startsWith("crash-") } ?: return
        // Sorting by name puts the newest files first, so with seven files the first five are kept
        // and the two oldest are deleted.
        files.sortedByDescending { it.name }.drop(MAX_FILES).forEach {
            try { it.delete() } catch (_: Throwable) { /* ignore */ }
        }
    }

    /** Newest crash file, or null if there is none. */
    fun latest(context: Context): File? {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        // Returns null when the directory is missing or holds no crash files.
        return File(base, DIR).listFiles { f -> f.isFile && f.name.startsWith("crash-") }
            ?.maxByOrNull { it.name }
    }
}
