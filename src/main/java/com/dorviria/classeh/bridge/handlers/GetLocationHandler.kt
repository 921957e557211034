/*
 * Answers the page's location request with the device's last known location. handle reads it at
 * once when fine location is already granted. Otherwise it parks a callback in the shared
 * PermissionHolder and launches the permission prompt, reading the location only after a grant.
 * The location task's success and failure both end in one LocationCallback, which turns them into
 * a BridgeResult.
 */
package com.dorviria.classeh.bridge.handlers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import app.download.PermissionHolder
import app.download.SessionTask
import app.location.LocationCallback
import app.webbridge.BridgeRequest
import app.webbridge.ResultCallback
import com.google.android.gms.location.FusedLocationProviderClient

// `v1.get_location`: the last known location, asking for the location permission first when missing.
class GetLocationHandler(
    private val context: Context,
    private val permissionHolder: PermissionHolder,
    private val permissionLauncher: ActivityResultLauncher<String>,
    private val locationClient: FusedLocationProviderClient,
) : BridgeHandler {
    override fun handle(request: BridgeRequest, callback: (BridgeResult) -> Unit) {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            readLocation(callback)
            return
        }
        // Replaces any earlier pending callback, so the answer to the launch below reaches this
        // request. A denial answers with "permission_denied".
        permissionHolder.callback = { granted: Boolean ->
            if (granted) readLocation(callback) else callback(BridgeResult.Failure("permission_denied"))
        }
        permissionLauncher.launch(permission)
    }

    /**
     * Only reached after the permission is granted: either directly from handle or from the grant
     * callback.
     */
    @SuppressLint("MissingPermission")
    private fun readLocation(callback: (BridgeResult) -> Unit) {
        val result = LocationCallback(callback)
        // A Location value becomes Success with latitude, longitude and accuracy. Any other
        // outcome becomes Failure with the exception's message, if there is one.
        locationClient.lastLocation
            .addOnSuccessListener(SessionTask(ResultCallback(1, result, result), 1))
            .addOnFailureListener(SessionTask(result, 1))
    }
}
