/*
 * Sends a WebView download to one of the download handler's three paths after showing a start
 * toast. Blob URLs are checked first and fetched through injected JavaScript, and APK downloads
 * detected by URL or MIME type go to the APK path. Everything else takes the generic file
 * download. The early returns keep the paths exclusive, so a blob URL that also looks like an APK
 * takes the script path.
 */
package app.download

import android.webkit.DownloadListener
import android.widget.Toast
import com.dorviria.classeh.MainActivity

class DownloadStartListener(
    private val activity: MainActivity,
) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        Toast.makeText(activity, "در حال شروع دانلود...", Toast.LENGTH_SHORT).show()

        if (activity.downloadHandler.isBlobUrl(url)) {
            val blobJs = activity.downloadHandler.generateBlobDownloadScript(url, contentDisposition, mimetype)
            activity.webViewManager.evaluateJavascript(blobJs)
            return
        }

        if (activity.downloadHandler.isApkUrl(url, mimetype)) {
            activity.downloadHandler.downloadApk(
                url = url,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimetype,
            )
            return
        }

        activity.downloadHandler.downloadFile(url, userAgent, contentDisposition, mimetype)
    }
}
