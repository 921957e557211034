/*
 * Controls a splash overlay, showing or hiding it and filling its name, background colour and logo
 * from a response's school identity. showFromCache decides visibility from a cached response, and
 * updateWithFreshData later rebinds only while the overlay is still visible, so fresh data never
 * reopens a hidden splash.
 */
package com.dorviria.classeh.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.load
import com.dorviria.classeh.R
import com.dorviria.classeh.data.remote.model.AndroidAppServiceResponse

class SplashManager(
    private val splashContainer: View,
    private val splashLogo: ImageView,
    private val splashName: TextView
) {

    fun isVisible(): Boolean = splashContainer.visibility == View.VISIBLE

    fun show() {
        splashContainer.visibility = View.VISIBLE
    }

    fun hide() {
        splashContainer.visibility = View.GONE
    }

    fun showFromCache(cachedResponse: AndroidAppServiceResponse?) {
        // A null response, profile or identity hides the splash instead of showing it empty.
        if (cachedResponse?.schoolProfile?.identity != null) {
            bindSplashData(cachedResponse)
            show()
        } else {
            hide()
        }
    }

    fun updateWithFreshData(response: AndroidAppServiceResponse) {
        if (isVisible()) {
            bindSplashData(response)
        }
    }

    private fun bindSplashData(response: AndroidAppServiceResponse) {
        val identity = response.schoolProfile?.identity ?: return

        splashName.text = identity.name ?: splashName.context.getString(R.string.web_activity_default_app_name)

        // An unparsable colour string makes parseColor throw, and runCatching turns that into
        // null, so the existing background is kept.
        identity.primaryColor?.let { colorString ->
            runCatching { Color.parseColor(colorString) }.getOrNull()?.let { color ->
                splashContainer.setBackgroundColor(color)
            }
        }

        splashLogo.load(identity.logoUrl) {
            crossfade(true)
            placeholder(R.drawable.ic_launcher_foreground_splash)
            error(R.drawable.ic_launcher_foreground_splash)
        }
    }
}
