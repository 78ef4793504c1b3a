// Stand-in for androidx.core's FileProvider, which is not served here: it maps files to content://
// URIs from the paths that the manifest's provider declares.
package androidx.core.content

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

object FileProvider {
    /** Gives content://authority/<root name>/<path below the root> for a file under a declared root. */
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            ?: throw IllegalArgumentException("No provider declared for $authority")
        val paths = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
            ?: throw IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS for $authority")
        val path = file.canonicalPath
        while (paths.next() != XmlPullParser.END_DOCUMENT) {
            if (paths.eventType != XmlPullParser.START_TAG) continue
            // Only files-path and cache-path roots are read here; androidx's FileProvider also
            // takes external and root paths.
            val base = when (paths.name) {
                "files-path" -> context.filesDir
                "cache-path" -> context.cacheDir
                else -> continue
            }
            val root = File(base, paths.getAttributeValue(null, "path") ?: "").canonicalPath
            if (path.startsWith("$root/")) {
                val name = paths.getAttributeValue(null, "name")
                return Uri.parse("content://$authority/${Uri.encode(name)}/${Uri.encode(path.substring(root.length + 1), "/")}")
            }
        }
        throw IllegalArgumentException("Failed to find configured root that contains $path")
    }
}
