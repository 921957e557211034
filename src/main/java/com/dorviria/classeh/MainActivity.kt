/*
 * Hosts one WebView page and wires it to native features. onCreate builds the views and shows the
 * splash from cached config. It then starts connectivity monitoring, sets up the WebView clients
 * and callbacks, and registers activity-result launchers for file choosing and permissions. It
 * also exposes two JavaScript interfaces, AndroidDownload and AndroidBridge. loadPage, showError
 * and refreshPageState share the showingError flag, which decides whether the error panel or the
 * WebView is visible. WebView permission requests wait in pendingRequest until
 * onRequestPermissionsResult answers them under request code 2001.
 */
package com.dorviria.classeh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.download.ActivityActions
import app.download.BackPressCallback
import app.download.ConnectivityClickListener
import app.download.DownloadBridge
import app.download.DownloadStartListener
import app.download.MainWebViewClient
import app.download.PermissionHolder
import app.download.SessionTask
import app.download.StartupCoroutine
import app.permissions.ResultHolder
import app.webbridge.BridgeController
import app.webbridge.JsBridgeInterface
import com.dorviria.classeh.bridge.handlers.GetLocationHandler
import com.dorviria.classeh.bridge.handlers.RequestPermissionsHandler
import com.dorviria.classeh.data.ConfigRepository
import com.dorviria.classeh.data.ConnectivityMonitor
import com.dorviria.classeh.ui.FileChooserHandler
import com.dorviria.classeh.ui.SplashManager
import com.dorviria.classeh.ui.WebViewManager
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    lateinit var webViewManager: WebViewManager
    lateinit var downloadHandler: DownloadBridge
    lateinit var progressBar: ProgressBar
    lateinit var bridgeController: BridgeController
    lateinit var connectivity: ConnectivityMonitor
    lateinit var configRepo: ConfigRepository
    lateinit var splashManager: SplashManager
    var backPressCount = 0
    /**
     * Held until a result under request code 2001 grants or denies it, then cleared.
     */
    var pendingRequest: PermissionRequest? = null
    /**
     * True while the error panel stands in for the page; refreshPageState reads it to set both
     * visibilities.
     */
    var showingError = false

    private lateinit var webView: WebView
    private lateinit var errorContainer: View
    private lateinit var errorMessage: TextView

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorContainer = findViewById(R.id.errorContainer)
        errorMessage = findViewById(R.id.errorMessage)
        splashManager = SplashManager(findViewById(R.id.splashContainer), findViewById(R.id.splashLogo), findViewById(R.id.splashName))
        configRepo = ConfigRepository(this)
        // The splash comes from the cached config before any fetch, so it can show at once. The
        // value is null when nothing is cached or the cached text fails to parse.
        splashManager.showFromCache(configRepo.cached())
        connectivity = ConnectivityMonitor(this)
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        connectivity.register()

        webViewManager = WebViewManager(this, webView)
        webViewManager.configure(connectivity.isConnected())
        webViewManager.setWebViewClient(MainWebViewClient(this))
        webViewManager.setupChromeClient()
        webViewManager.setDownloadListener(DownloadStartListener(this))
        // Each callback runs ActivityActions with its own kind number and the WebView's argument.
        // Only the new-window one returns a value, which is cast to Boolean.
        webViewManager.onProgressChanged = { ActivityActions(this, 3).invoke(it) }
        webViewManager.onPermissionRequest = { ActivityActions(this, 1).invoke(it) }
        webViewManager.onCreateWindow = { ActivityActions(this, 2).invoke(it) as Boolean }
        val fileChooser = FileChooserHandler()
        // registerForActivityResult must be called before the activity reaches STARTED, so every
        // launcher is created here in onCreate.
        fileChooser.launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            SessionTask(fileChooser, 2) as ActivityResultCallback<ActivityResult>,
        )
        // The launcher is assigned just above, before the page can call open, which dereferences
        // launcher with !!.
        webViewManager.onFileChooser = fileChooser::open

        downloadHandler = DownloadBridge(this)
        webViewManager.addJavascriptInterface(downloadHandler, "AndroidDownload")
        // Each holder keeps a single pending callback that passes a result from a launched request
        // back to the handler that launched it. A second request before the first answer replaces
        // the first one's callback.
        val permissionHolder = PermissionHolder()
        val locationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            SessionTask(permissionHolder, 1) as ActivityResultCallback<Boolean>,
        )
        val resultHolder = ResultHolder()
        val permissions = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            SessionTask(resultHolder, 4) as ActivityResultCallback<Map<String, Boolean>>,
        )
        // Action names the page sends through AndroidBridge select these handlers.
        bridgeController = BridgeController(
            webView,
            mapOf(
                "v1.get_location" to GetLocationHandler(
                    this, permissionHolder, locationPermission, LocationServices.getFusedLocationProviderClient(this),
                ),
                "v1.request_permissions" to RequestPermissionsHandler(resultHolder, permissions),
            ),
        )
        webViewManager.addJavascriptInterface(JsBridgeInterface(bridgeController), "AndroidBridge")

        findViewById<View>(R.id.retryButton).setOnClickListener(ConnectivityClickListener(this))
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        // Notification channels exist only from API 26. Creating an existing channel again on each
        // start keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("ch_messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        ActivityActions(this, 0).invoke(null)

        // Both coroutines are tied to the activity's lifecycle and are cancelled when it is
        // destroyed.
        lifecycleScope.launch(block = StartupCoroutine(this, 0))
        lifecycleScope.launch(block = StartupCoroutine(this, 1))
        // After recreation, the WebView restores its saved state instead of reloading the start
        // URL.
        if (savedInstanceState != null) webViewManager.restoreState(savedInstanceState) else loadPage()
    }

    /**
     * When offline, shows the offline message and loads nothing. When online, it clears the error
     * flag before refreshing the views and loading app_url.
     */
    fun loadPage() {
        if (!connectivity.isConnected()) {
            showError(getString(R.string.error_offline))
            return
        }
        showingError = false
        refreshPageState()
        webViewManager.loadUrl(getString(R.string.app_url))
    }

    fun retryLoad() = loadPage()

    fun showError(msg: String) {
        showingError = true
        errorMessage.text = msg
        refreshPageState()
    }

    fun refreshPageState() {
        // The cache mode is reset from current connectivity on every refresh.
        webViewManager.updateCacheMode(connectivity.isConnected())
        errorContainer.visibility = if (showingError) View.VISIBLE else View.GONE
        // INVISIBLE keeps the WebView laid out behind the error panel, while GONE takes the panel
        // out of the layout entirely.
        webView.visibility = if (showingError) View.INVISIBLE else View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results under other request codes get no handling here beyond the super call.
        if (requestCode != 2001) return
        val request = pendingRequest ?: return
        // Cleared before answering, so each request is granted or denied once.
        pendingRequest = null
        // An empty result, as from a cancelled prompt, counts as denied. A grant needs every
        // permission, and then all requested resources are granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webViewManager.saveState(outState)
    }

    /**
     * Removes the network callback so the system no longer holds it once the activity is gone.
     */
    override fun onDestroy() {
        connectivity.unregister()
        webViewManager.cleanup()
        super.onDestroy()
    }
}
