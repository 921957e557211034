/*
 * Connects the WebView's file input to a system chooser. open keeps the page's ValueCallback and
 * starts the chooser through launcher, which must be set first. onFileChooserResult hands the
 * picked URIs back and clears the callback.
 */
package com.dorviria.classeh.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher

// Opens the chooser for the page's file input and hands the picked URIs back to it.
class FileChooserHandler {
    var launcher: ActivityResultLauncher<Intent>? = null
    private var pageCallback: ValueCallback<Array<Uri>>? = null

    fun open(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A chooser that is still pending gets null first, because WebView expects every callback
        // to be answered.
        pageCallback?.onReceiveValue(null)
        pageCallback = callback
        return try {
            launcher!!.launch(params.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            // Returning false tells WebView no chooser was shown, so the callback is dropped.
            pageCallback = null
            false
        }
    }

    companion object {
        fun onFileChooserResult(handler: FileChooserHandler, result: ActivityResult) {
            val data = result.data
            // A cancelled or empty result sends null. Several picks arrive in clipData, while a
            // single pick may come only as data.
            val uris = if (result.resultCode != Activity.RESULT_OK || data == null) {
                null
            } else {
                data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: data.data?.let { arrayOf(it) }
            }
            handler.pageCallback?.onReceiveValue(uris)
            handler.pageCallback = null
        }
    }
}
