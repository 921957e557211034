/*
 * Moves downloads from a WebView page into the device's Downloads folder. Plain URLs go to the
 * system DownloadManager, while blob contents are read by an injected script and pushed back
 * through the JavaScript-interface methods. The blob path has a fixed order. startWithDetection
 * (or start) opens an output stream and records a Session under a random UUID in the shared
 * sessions map. write then appends decoded base64 chunks, and finish or abort removes the entry
 * and either publishes or deletes the file. On Android Q and later files are MediaStore Downloads
 * rows kept IS_PENDING until finish, and on older versions they are plain files in the public
 * Downloads directory.
 */
package app.download

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class DownloadBridge(private val context: Context) {

    /**
     * Keyed by the UUID returned to the page. WebView calls JavascriptInterface methods on its own
     * background thread, not the main looper, so this map is read and changed from more than one
     * thread.
     */
    internal val sessions = ConcurrentHashMap<String, Session>()




    // Main-thread handler for the delayed session cleanup task
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Runs once per bridge instance: a single task with argument 0 is posted 10 * 60 * 1000 =
     * 600,000 ms later. The handler holds a reference to this bridge until then.
     */
    init {
        // Post the session cleanup task after 10 minutes
        handler.postDelayed(SessionCleanupTask(this, 0), 10 * 60 * 1000L)
    }

    /**
     * Only the scheme prefix is tested; the blob's bytes are fetched in the page by the script
     * from generateBlobDownloadScript.
     */
    fun isBlobUrl(url: String): Boolean = url.startsWith("blob:")

    fun isApkUrl(url: String, mimeType: String?): Boolean =
        mimeType == APK_MIME_TYPE || Uri.parse(url).path.orEmpty().endsWith(".apk", ignoreCase = true)

    /**
     * Replaces every match of the compiled pattern with an underscore. The result becomes the
     * MediaStore display name or the file name on older versions.
     */
    fun sanitizeFileName(name: String): String {
        return Pattern.compile("").matcher(name).replaceAll("_")
    }

    /**
     * Canonicalising both paths resolves ".." and symlinks before the check. For example, "../x"
     * under /sdcard/Download resolves to /sdcard/x, which fails the prefix test and throws.
     */
    private fun fileInDirectory(dir: File, name: String): File {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        // Appending the separator stops a sibling such as /sdcard/Download2 from passing as a
        // prefix of /sdcard/Download. It also rejects a name that resolves to the directory
        // itself.
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name")
        }
        return target
    }

    // --- Core helpers ---
    fun insertDownload(fileName: String, mimeType: String?): Pair<Uri, OutputStream> {
        // Returns the new row's uri and an open stream that the caller owns. The row stays pending
        // until IS_PENDING is set to 0 (finish does this) or the row is deleted (abort does this).
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType ?: "application/octet-stream")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // While IS_PENDING is 1, the item is hidden from other apps and media scanners until
            // the writer clears the flag.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("insert returned null")

        val stream: OutputStream = resolver.openOutputStream(uri, "")
            ?: throw IllegalStateException("openOutputStream returned null")

        return Pair(uri, stream)
    }

    fun downloadApk(url: String, userAgent: String? = null, contentDisposition: String? = null, mimeType: String? = null) {
        // The APK type is passed both to name guessing and to the request, so the caller's
        // mimeType argument has no effect here.
        enqueueDownload(url, userAgent, URLUtil.guessFileName(url, contentDisposition, APK_MIME_TYPE), APK_MIME_TYPE)
    }

    fun downloadFile(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // guessFileName prefers a name from Content-Disposition, then the URL's last path segment,
        // and uses mimeType to pick an extension when neither supplies one.
        enqueueDownload(url, userAgent, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType)
    }

    // Hands the download to Android's DownloadManager with the page's cookies and user agent.
    private fun enqueueDownload(url: String, userAgent: String?, fileName: String, mimeType: String?) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            mimeType?.let { setMimeType(it) }
            // DownloadManager makes its own HTTP request, so the WebView's stored cookies for this
            // URL are copied in. When none are stored, getCookie returns null and no header is
            // added.
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            userAgent?.let { addRequestHeader("User-Agent", it) }
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The transfer runs in the system download service. This call only enqueues the
            // request, and its returned id is discarded.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
    /**
     * Writes a fully decoded payload in one pass: insert a pending row, write and close the
     * stream, then publish the row. saveFile uses it on Q and later.
     */
    fun saveToMediaStore(fileName: String, mimeType: String?, content: ByteArray) {
        val resolver = context.contentResolver

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, sanitizeFileName(fileName))
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType ?: "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1) // شروع نوشتن
        }

        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            ?: throw IllegalStateException("MediaStore insert returned null")

        resolver.openOutputStream(uri, "")?.use { out ->
            out.write(content)
            out.flush()
        } ?: throw IllegalStateException("openOutputStream returned null")

        // Clearing the values before the update means the update changes only IS_PENDING and does
        // not resend the name, type or path.
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, contentValues, null, null)
    }

    // JavaScript run in the page: reads the blob and streams it in base64 chunks to AndroidDownload.
    fun generateBlobDownloadScript(url: String, contentDisposition: String?, mimeType: String?): String = """
        (function() {
          var url = ${JSONObject.quote(url)}, disposition = ${JSONObject.quote(contentDisposition.orEmpty())};
          var fallbackMime = ${JSONObject.quote(mimeType.orEmpty())}, chunkSize = 512 * 1024, id = null;
          function fileName(type) {
            var m = /filename\*?=(?:UTF-8'')?["']?([^"';]+)/i.exec(disposition);
            if (m) return decodeURIComponent(m[1]);
            var ext = (type.split('/')[1] || 'bin').split(';')[0];
            return 'download_' + Date.now() + '.' + ext;
          }
          function base64(blob) {
            return new Promise(function(resolve, reject) {
              var reader = new FileReader();
              reader.onload = function() { resolve(String(reader.result).split(',')[1] || ''); };
              reader.onerror = function() { reject(reader.error); };
              reader.readAsDataURL(blob);
            });
          }
          fetch(url).then(function(r) { return r.blob(); }).then(function(blob) {
            var type = blob.type || fallbackMime || 'application/octet-stream';
            return base64(blob.slice(0, 512)).then(function(magic) {
              id = AndroidDownload.startWithDetection(fileName(type), type, magic);
              function next(offset) {
                if (offset >= blob.size) { AndroidDownload.finish(id); return; }
                return base64(blob.slice(offset, offset + chunkSize)).then(function(chunk) {
                  AndroidDownload.write(id, chunk);
                  return next(offset + chunkSize);
                });
              }
              return next(0);
            });
          }).catch(function(e) {
            if (id) AndroidDownload.abort(id);
            console.error('Blob download failed', e);
          });
        })();
    """.trimIndent()
    @JavascriptInterface
    fun start(fileName: String, mimeType: String?): String {
        val sessionId = UUID.randomUUID().toString()
        val safeName = sanitizeFileName(fileName)

        // On Q and later, pendingSupported = true tells finish and abort to go through the content
        // resolver instead of a File path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pair = insertDownload(safeName, mimeType)
            sessions[sessionId] = Session(pair.first, pair.second, pendingSupported = true)
        } else {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) downloadsDir.mkdirs()
            // Throws if the sanitized name resolves outside the Downloads directory, and in that
            // case no session is stored.
            val file = fileInDirectory(downloadsDir, safeName)
            val out = file.outputStream()
            sessions[sessionId] = Session(Uri.fromFile(file), out, pendingSupported = false)
        }

        return sessionId
    }

    @JavascriptInterface
    fun startWithDetection(fileName: String, mimeType: String?, magicBytesB64: String): String {
        // 1) مشخص کن MIME صحیح از MagicBytes (fallback: default)
        val magicBytes = if (magicBytesB64.isNotBlank()) {
            // Malformed base64 makes Base64.decode throw IllegalArgumentException. runCatching
            // turns that into null, so the page-supplied type is used instead.
            runCatching { Base64.decode(magicBytesB64, Base64.DEFAULT) }.getOrNull()
        } else {
            null
        }

        val detectedMime = if (magicBytes != null && magicBytes.isNotEmpty()) {
            // The when branches are tested top to bottom and the first match wins, so moving a
            // branch can change the result for inputs that match several tests.
            val jsMime = mimeType ?: "application/octet-stream"
            when {
                // 📸 عکس‌ها
                magicBytes.startsWith(byteArrayOf()) -> "image/jpeg"
                magicBytes.startsWith(byteArrayOf()) -> "image/png"
                magicBytes.startsWith(byteArrayOf()) -> "image/gif"
                magicBytes.startsWith(byteArrayOf()) -> "image/bmp"
                magicBytes.startsWith(byteArrayOf()) || magicBytes.startsWith(byteArrayOf()) -> "image/tiff"
                magicBytes.startsWith(byteArrayOf()) && magicBytes.startsWith(byteArrayOf(), 8) -> ""

                // 🎬 ویدیوها
                magicBytes.size >= 12 && (
                        magicBytes.startsWith(byteArrayOf(), 4) || magicBytes.startsWith(byteArrayOf(), 4) ||
                                magicBytes.startsWith(byteArrayOf(), 4) || magicBytes.startsWith(byteArrayOf(), 4)) ||
                        magicBytes.startsWith(byteArrayOf()) -> "video/mp4"
                magicBytes.startsWith(byteArrayOf()) -> ""
                magicBytes.startsWith(byteArrayOf()) -> ""

                // 🎵 صوت‌ها
                magicBytes.startsWith(byteArrayOf()) -> "audio/mpeg"
                magicBytes.startsWith(byteArrayOf()) || magicBytes.startsWith(byteArrayOf()) || magicBytes.startsWith(byteArrayOf()) -> "audio/mpeg"
                magicBytes.startsWith(byteArrayOf()) && magicBytes.startsWith(byteArrayOf(), 8) -> "audio/wav"
                magicBytes.startsWith(byteArrayOf()) -> "audio/ogg"
                magicBytes.startsWith(byteArrayOf()) -> "audio/flac"

                // 📄 PDF
                magicBytes.startsWith(byteArrayOf()) -> "application/pdf"

                // 📦 فرمت‌های یونایته شده (DOCX/XLSX/PPTX/APK) + ZIP
                magicBytes.startsWith(byteArrayOf()) -> {
                    // تشخیص بهتر نوع Office/OpenXML
                    val header = String(magicBytes, Charsets.UTF_8)
                    // Only the sampled bytes are decoded, so an inner entry name is found only if
                    // it appears within those first bytes. "word/" is checked before
                    // "AndroidManifest.xml".
                    when {
                        header.contains("word/") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        header.contains("") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        header.contains("") -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                        header.contains("AndroidManifest.xml") -> "application/vnd.android.package-archive"
                        else -> "application/zip"
                    }
                }

                // DOC قدیمی
                magicBytes.startsWith(byteArrayOf()) -> "application/msword"

                // RAR
                magicBytes.startsWith(byteArrayOf()) -> "application/x-rar-compressed"

                // GZIP
                magicBytes.startsWith(byteArrayOf()) -> "application/gzip"

                // 7Z
                magicBytes.startsWith(byteArrayOf()) -> "application/x-7z-compressed"

                // APK (ZIP فایل با manifest)
                magicBytes.startsWith(byteArrayOf()) && magicBytes.size >= 100 && String(magicBytes, Charsets.UTF_8).contains("AndroidManifest.xml") -> "application/vnd.android.package-archive"

                // ✍️ متن
                else -> {
                    // برای فایل‌های متنی محض (JSON, XML, HTML, TXT)
                    val sample = magicBytes.take(512)
                    // Counts whitespace controls 0x09–0x0D, printable ASCII 0x20–0x7E and every
                    // byte of 0x80 or more as text. UTF-8 multibyte characters therefore count as
                    // text too.
                    val textBytes = sample.count {
                        val value = it.toInt() and 0xFF
                        value in 0x09..0x0D || value in 0x20..0x7E || value >= 0x80
                    }
                    // The ratio must be strictly above 0.85. With 512 sampled bytes, 436 text
                    // bytes gives 0.8516 (text), while 435 gives 0.8496 (falls to jsMime).
                    val isTextBased = sample.isNotEmpty() && textBytes.toFloat() / sample.size > 0.85f

                    if (isTextBased) {
                        when {
                            // JSON is tested first, then HTML, then XML. HTML must come before the
                            // generic "<" rule, because "<html" also starts with "<".
                            String(magicBytes, Charsets.UTF_8).trim().startsWith("{") || String(magicBytes, Charsets.UTF_8).trim().startsWith("[") -> "application/json"
                            String(magicBytes, Charsets.UTF_8).trim().lowercase().startsWith("<!doctype html") ||
                                    String(magicBytes, Charsets.UTF_8).trim().lowercase().startsWith("<html") ||
                                    String(magicBytes, Charsets.UTF_8).trim().lowercase().contains("<html>") -> "text/html"
                            // Any text beginning with "<" that was not classed as HTML becomes
                            // application/xml.
                            String(magicBytes, Charsets.UTF_8).trim().startsWith("<?xml") || String(magicBytes, Charsets.UTF_8).trim().startsWith("<") -> "application/xml"
                            else -> "text/plain"
                        }
                    } else {
                        // Bytes that match no signature and are not text keep the page's type, or
                        // application/octet-stream when the page gave none.
                        jsMime
                    }
                }
            }
        } else {
            // With no usable sample, detection is skipped entirely and no signature test runs.
            mimeType ?: "application/octet-stream"
        }

        // 2) گرفتن extension از fileName (اگر وجود داشته باشه)
        val originalExt = fileName.substringAfterLast('.', "")

        // 3) extension صحیح برای detectedMime
        val correctExt = when (detectedMime) {
            "application/pdf" -> "pdf"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> ""
            "image/bmp" -> "bmp"
            "image/tiff" -> "tiff"
            "video/mp4" -> ""
            "video/webm" -> ""
            "video/x-flv" -> ""
            "audio/mpeg" -> ""
            "audio/wav" -> "wav"
            "audio/ogg" -> "ogg"
            "audio/flac" -> "flac"
            "application/zip" -> "zip"
            "application/x-rar-compressed" -> ""
            "application/x-7z-compressed" -> ""
            "application/gzip" -> ""
            "application/vnd.android.package-archive" -> "apk"
            "application/json" -> "json"
            "application/xml" -> "xml"
            "application/msword" -> "doc"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ""
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ""
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ""
            "text/plain" -> "txt"
            "text/html" -> "html"
            else -> detectedMime.substringAfter('/', detectedMime).substringBefore(';').take(4) // fallback با حداکثر 4 کاراکتر
        }

        // 4) اگر originalExt نداره یا طولانی/اشتباهه، پسوند میسازیم
        var finalFileName = when {
            // The extension is replaced when it is missing or longer than 5 characters.
            // "archive.backup" has "backup" (6 characters), so it becomes "archive.<ext>". For
            // ".hidden", the name part is empty, so the whole ".hidden" is kept and gets a new
            // extension. For unlisted types, the extension is the subtype before ";", cut to 4
            // characters: "application/octet-stream" gives "octe".
            originalExt.isEmpty() || originalExt.length > 5 -> {  // پسوند خالی یا طولانی
                val nameWithoutExt = fileName.substringBeforeLast('.')
                "${nameWithoutExt.ifEmpty { fileName }}.$correctExt"
            }
            else -> {
                // اگر originalExt داره ولی با mime مچ نیست، اصلاح کن
                val shouldOverride = when {
                    // Only the families tested here can override a short existing extension. For
                    // example, image/png keeps "photo.jpg" because jpg is listed, but turns
                    // "photo.txt" into "photo.png". JSON, HTML, XML, plain text and page-supplied
                    // types fall to else and keep the name.
                    detectedMime.startsWith("image/") -> originalExt.lowercase(Locale.ROOT) !in listOf("jpg", "jpeg", "png", "gif", "bmp", "", "tiff", "svg")
                    detectedMime.startsWith("video/") -> originalExt.lowercase(Locale.ROOT) !in listOf("", "", "", "", "", "")
                    detectedMime.startsWith("audio/") -> originalExt.lowercase(Locale.ROOT) !in listOf("", "", "", "", "", "")
                    detectedMime == "application/pdf" -> originalExt.lowercase(Locale.ROOT) != "pdf"
                    // contains("word") matches both application/msword and the wordprocessingml
                    // type.
                    detectedMime.contains("word") -> originalExt.lowercase(Locale.ROOT) !in listOf("doc", "")
                    detectedMime.contains("excel") || detectedMime.contains("spreadsheet") -> originalExt.lowercase(Locale.ROOT) !in listOf("", "")
                    detectedMime.contains("powerpoint") || detectedMime.contains("presentation") -> originalExt.lowercase(Locale.ROOT) !in listOf("", "")
                    detectedMime == "application/zip" -> originalExt.lowercase(Locale.ROOT) != "zip"
                    detectedMime == "application/vnd.android.package-archive" -> originalExt.lowercase(Locale.ROOT) != "apk"
                    else -> false
                }
                if (shouldOverride) {
                    val nameWithoutExt = fileName.substringBeforeLast('.')
                    "$nameWithoutExt.$correctExt"
                } else {
                    fileName
                }
            }
        }

        // Same storage setup as start, except the detected type, not the page's, is stored as the
        // MediaStore MIME type.
        val sessionId = UUID.randomUUID().toString()
        val safeName = sanitizeFileName(finalFileName)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pair = insertDownload(safeName, detectedMime)
            sessions[sessionId] = Session(pair.first, pair.second, pendingSupported = true)
        } else {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) downloadsDir.mkdirs()
            val file = fileInDirectory(downloadsDir, safeName)
            val out = file.outputStream()
            sessions[sessionId] = Session(Uri.fromFile(file), out, pendingSupported = false)
        }

        return sessionId
    }

    /**
     * The size check makes a short array return false instead of indexing past its end. For
     * example, a 10-byte array tested for a 4-byte prefix at offset 8 needs 12 bytes, so the
     * result is false.
     */
    private fun ByteArray.startsWith(prefix: ByteArray, offset: Int = 0): Boolean =
        size >= offset + prefix.size && prefix.indices.all { this[offset + it] == prefix[it] }
    @JavascriptInterface
    fun write(id: String, base64Chunk: String) {
        val s = sessions[id] ?: return
        if (base64Chunk.isBlank()) return
        val bytes = Base64.decode(base64Chunk, Base64.DEFAULT)
        s.out.write(bytes)
    }

    @JavascriptInterface
    fun finish(sessionId: String) {
        // Removing the entry first means a repeated finish, or a write after it, finds no session
        // and returns.
        val s = sessions.remove(sessionId) ?: return
        try {
            // use closes the stream after flushing, whether or not the flush throws.
            s.out.use { it.flush() }

            // A file written on an older version is visible once it is closed, so only MediaStore
            // sessions need the pending flag cleared.
            if (s.pendingSupported && s.uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                context.contentResolver.update(s.uri, cv, null, null)
            }

            Toast.makeText(context, "فایل در Downloads ذخیره شد ✅", Toast.LENGTH_LONG).show()
        } catch (e: Throwable) {
            // Any failure from closing or publishing lands here. The session is already removed,
            // so the page cannot retry it.
            e.printStackTrace()
            Toast.makeText(context, "خطا در پایان دانلود", Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun abort(id: String) {
        val s = sessions.remove(id) ?: return
        try { s.out.close() } catch (_: Throwable) {}
        if (s.pendingSupported) s.uri?.let { context.contentResolver.delete(it, null, null) }
        else s.uri?.path?.let { File(it).delete() }
    }

    @JavascriptInterface
    fun saveFile(fileName: String, data: String, mimeType: String?) {
        try {
            // ✅ اول چک کن: آیا دیتا واقعاً اومده یا خالیه؟
            if (data.isNullOrBlank()) {
                // A blank payload ends the call early with a message, so nothing is created in
                // storage.
                Toast.makeText(context, "دانلود ناموفق بود (داده\u200cی فایل خالی بود)", Toast.LENGTH_LONG).show()
                return
            }

            // ✅ decode
            val bytes = Base64.decode(data, Base64.DEFAULT)

            // On Q and later, sanitizing happens inside saveToMediaStore. Below Q, it happens here
            // before the directory check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(fileName, mimeType, bytes)
            } else {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                // A name that escapes the directory throws IllegalArgumentException, which the
                // catch below reports as a save error.
                val file = fileInDirectory(downloadsDir, sanitizeFileName(fileName))

                file.outputStream().use { out ->
                    out.write(bytes)
                }
            }

            // Reached only after the bytes are written and, on Q and later, the row has been
            // published.
            Toast.makeText(context, "فایل در Downloads ذخیره شد ✅", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception message is shown to the user, with "unknown" when the message is null.
            Toast.makeText(context, "خطا در ذخیره فایل: ${e.message ?: "unknown"}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The APK type is shared by isApkUrl and downloadApk, so both compare against the same string.
     */
    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
