/*
 * Runs one of five activity-side actions, picked by kind, when invoked with a single untyped
 * argument. The actions are: checking notification setup, granting or deferring a WebView media
 * request, opening or downloading a link, updating the progress bar, and forwarding a messaging
 * token to the web bridge. What the argument must be depends on kind, so pairing the wrong kind
 * and argument fails at a cast. Every branch returns Unit except kind 2, which returns whether the
 * link was handled.
 */
package app.download

import android.webkit.PermissionRequest
import com.dorviria.classeh.MainActivity

class ActivityActions(
    private val activity: MainActivity,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(param: Any?): Any? = when (kind) {
        0 -> {
            val notificationsEnabled = androidx.core.app.NotificationManagerCompat.from(activity)
                .areNotificationsEnabled()
            // Before API level O there are no channels, so this is false. A missing channel gives
            // null importance and also counts as not hidden.
            val channelHidden = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                activity.getSystemService(android.app.NotificationManager::class.java)
                    .getNotificationChannel("ch_messages")
                    ?.importance == android.app.NotificationManager.IMPORTANCE_NONE

            if (!notificationsEnabled || channelHidden) {
                // Steps 1 and 2 are added only for the checks that failed, and the battery step 3
                // is always added. The numbering can therefore skip, for example 1 then 3.
                val message = buildString {
                    append("برای دریافت اعلان\u200cها این موارد رو بررسی کن:\n\n")
                    if (!notificationsEnabled) append("1) روشن کردن اعلان\u200cهای برنامه\n")
                    if (channelHidden) append("2) بررسی تنظیمات کانال «Messages»\n")
                    append("3) غیرفعال کردن محدودیت باتری: تنظیمات > برنامه > باتری > «بدون محدودیت»\n")
                }

                androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle("فعال\u200cسازی اعلان\u200cها")
                    .setMessage(message)
                    .setPositiveButton(
                        "تنظیمات اعلان",
                        OpenChannelSettingsListener(
                            activity,
                            "ch_messages",
                            !notificationsEnabled,
                        ),
                    )
                    .setNegativeButton("تنظیمات باتری", OpenAppSettingsListener(activity))
                    .setNeutralButton("بعداً", LaterClickListener())
                    .show()
            }

            Unit
        }

        1 -> {
            // Only audio and video capture are compared with runtime permissions. When nothing is
            // missing, all requested resources are granted together, including any others.
            val request = param as PermissionRequest
            val wantsAudio = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            val wantsVideo = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            val grantedAudio =
                activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
            val grantedCamera =
                activity.checkSelfPermission(android.Manifest.permission.CAMERA) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED

            val missingPermissions = mutableListOf<String>()
            if (wantsAudio && !grantedAudio) missingPermissions += android.Manifest.permission.RECORD_AUDIO
            if (wantsVideo && !grantedCamera) missingPermissions += android.Manifest.permission.CAMERA

            // Example: a request for audio and video while only CAMERA is held asks for
            // RECORD_AUDIO alone.
            if (missingPermissions.isEmpty()) {
                request.grant(request.resources)
            } else {
                // The request is kept on the activity, still ungranted, before the system dialog
                // opens with request code 2001. A later request arriving first overwrites it.
                activity.pendingRequest = request
                androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    missingPermissions.toTypedArray(),
                    2001,
                )
            }

            Unit
        }

        2 -> {
            val url = param as String?
            var handled = false
            // A null url returns false. blob: URLs only resolve inside the page that created them,
            // so they are fetched by script in the WebView. Any other URL goes to an external app
            // through ACTION_VIEW.
            if (url != null) {
                handled = true
                if (url.startsWith("blob:")) {
                    val blobJs = activity.downloadHandler.generateBlobDownloadScript(
                        url = url,
                        contentDisposition = null,
                        mimeType = null,
                    )
                    activity.webViewManager.evaluateJavascript(blobJs)
                } else {
                    try {
                        activity.startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(url),
                            ),
                        )
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "Failed to open external link", e)
                        // When no app can take the intent, the failure is logged and false is
                        // returned to the caller.
                        handled = false
                    }
                }
            }

            handled
        }

        3 -> {
            val progress = param as Int
            activity.progressBar.progress = progress
            // 100 hides the bar and any other value shows it, so 40 shows the bar at 40.
            activity.progressBar.visibility = if (progress == 100) android.view.View.GONE else android.view.View.VISIBLE
            Unit
        }

        else -> {
            // Any kind outside 0 to 3 lands here. SessionTask.onComplete passes null when fetching
            // the token failed, which only logs a warning and sends no event.
            val token = param as String?
            if (token != null) {
                activity.bridgeController.sendEvent("v1.fcm_token", mapOf("token" to token))
            } else {
                android.util.Log.w("MainActivity", "No FCM token available")
            }
            Unit
        }
    }
}
