/*
 * Fetches the app-service configuration over HTTP and keeps the raw JSON in SharedPreferences for
 * later starts. cached parses the stored text. fetchAndCache downloads, parses and stores the
 * config on the IO dispatcher. Both return null instead of throwing.
 */
package com.dorviria.classeh.data

import android.content.Context
import com.dorviria.classeh.R
import com.dorviria.classeh.data.remote.model.AndroidAppServiceResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

// The app-service config, fetched from the config_url setting and cached raw in SharedPreferences.
class ConfigRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_service_config", Context.MODE_PRIVATE)

    fun cached(): AndroidAppServiceResponse? =
        prefs.getString(KEY_CONFIG, null)?.let { runCatching { AndroidAppServiceResponse.parse(it) }.getOrNull() }

    suspend fun fetchAndCache(): AndroidAppServiceResponse? = withContext(Dispatchers.IO) {
        runCatching {
            // Any failure from here to parsing, including a bad URL or a timeout, is caught by
            // runCatching and gives null.
            val connection = URL(context.getString(R.string.config_url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val body = try {
                // Any status other than 200 throws, so the call yields null and the old cache
                // stays.
                check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnects whether the read succeeds or fails.
                connection.disconnect()
            }
            // Stored only after parsing succeeds, so the cache holds only text that parse has
            // accepted.
            AndroidAppServiceResponse.parse(body).also { prefs.edit().putString(KEY_CONFIG, body).apply() }
        }.getOrNull()
    }

    private companion object {
        const val KEY_CONFIG = "android_app_service"
    }
}
