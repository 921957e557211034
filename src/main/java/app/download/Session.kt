/*
 * Bundles one download's output stream with its optional Uri and creation time.
 */
package app.download

import android.net.Uri

import java.io.OutputStream

data class Session(
    val uri: Uri?,
    val out: OutputStream,
    val pendingSupported: Boolean,
    val createdAt: Long = System.currentTimeMillis(),
)
