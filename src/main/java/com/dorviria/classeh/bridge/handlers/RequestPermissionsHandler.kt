/*
 * Passes the page's list of permissions to the multiple-permission launcher and reports the
 * outcome through MapCallback.
 */
package com.dorviria.classeh.bridge.handlers

import androidx.activity.result.ActivityResultLauncher
import app.permissions.ResultHolder
import app.webbridge.BridgeRequest
import app.webbridge.MapCallback
import app.webbridge.ResultCallback
import org.json.JSONArray

// `v1.request_permissions`: asks for payload "permissions" and answers whether all were granted.
class RequestPermissionsHandler(
    private val resultHolder: ResultHolder,
    private val launcher: ActivityResultLauncher<Array<String>>,
) : BridgeHandler {
    override fun handle(request: BridgeRequest, callback: (BridgeResult) -> Unit) {
        // A missing payload, or a "permissions" entry that isn't an array, gives an empty array,
        // which is still launched.
        val list = request.payload?.get("permissions") as? JSONArray
        // list!! runs only when the size is above 0, which requires list to be non-null.
        val permissions = Array(list?.length() ?: 0) { list!!.getString(it) }
        resultHolder.callback = ResultCallback(2, permissions, MapCallback(callback))
        launcher.launch(permissions)
    }
}
