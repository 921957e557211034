/*
 * Android logging helpers: a tag becomes "app." plus the name, cut to 23 characters, and debug
 * text is formatted only when that tag is loggable.
 */
package app.logging

import android.util.Log

object LogUtil {
    fun tag(name: String): String = "app.$name".take(23)

    fun error(tag: String, message: String, e: Throwable) {
        Log.e(tag(tag), message, e)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        if (Log.isLoggable(tag(tag), Log.DEBUG)) Log.d(tag(tag), String.format(format, arg))
    }
}
