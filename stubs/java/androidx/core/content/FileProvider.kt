// Stand-in for androidx.core's FileProvider (not served here): shares the files under the
// files-path roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data names as
// content:// URIs, for reading and for a camera app to write through.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * Has no attachInfo checks. Androidx throws SecurityException when the provider is exported or
 * does not grant URI permissions; this stub accepts either manifest setting.
 */
open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    private fun fileFor(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()] ?: throw SecurityException("No root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator)) throw SecurityException("Outside its root: $uri")
        return file
    }

    /**
     * Ignores projection and returns both columns, while androidx returns only the requested ones.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (fileFor(uri).delete()) 1 else 0

    companion object {
        /** Root name to folder, from the files-path entries of the provider's paths XML. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "files-path") {
                    val path = parser.getAttributeValue(null, "path").orEmpty()
                    roots[parser.getAttributeValue(null, "name")] = File(context.filesDir, path).canonicalFile
                }
            }
            return roots
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first root that holds the file, where androidx picks the most specific,
            // longest matching root.
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.path + File.separator) }
                ?: throw IllegalArgumentException("No configured root holds $file")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.removePrefix(root.path + File.separator), "/")).build()
        }
    }
}
