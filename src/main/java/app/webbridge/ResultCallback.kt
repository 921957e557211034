/*
 * A single function object whose behaviour is chosen by tag. The owner and extra fields hold the
 * context for that tag and are cast on each call. Tag 0 turns a BridgeResult into a response or
 * error for the request, and tag 1 splits a nullable Location into the success or failure
 * callback. Tag 2 checks a permission result map against the required names. Any other tag does
 * nothing, and every call returns Unit.
 */
package app.webbridge

import android.location.Location
import app.location.LocationCallback
import com.dorviria.classeh.bridge.handlers.BridgeResult

internal class ResultCallback(private val tag: Int, private val owner: Any?, private val extra: Any?) : (Any?) -> Any {
    override operator fun invoke(result: Any?): Any {
        when (tag) {
            0 -> {
                val controller = owner as BridgeController
                val request = extra as BridgeRequest
                when (val r = result as BridgeResult) {
                    is BridgeResult.Success -> controller.sendResponse(
                        BridgeResponse(id = request.id, ok = true, data = r.data)
                    )
                    is BridgeResult.Failure -> controller.sendError(request.id, r.message)
                }
            }
            1 -> {
                val success = owner as LocationCallback
                val failure = extra as LocationCallback
                val location = result as Location?
                if (location != null) success(location) else failure(Exception("location_null"))
            }
            2 -> {
                val required = owner as Array<String>
                val callback = extra as MapCallback
                @Suppress("UNCHECKED_CAST")
                val perms = result as Map<String, Boolean>
                var allGranted = true
                for (k in required) {
                    // A name counts as granted only if it maps to true, so a missing key denies.
                    // For example, required [A, B] with {A=true} gives false.
                    if (perms[k] != true) { allGranted = false; break }
                }
                // The full map is passed along so the callback can see each permission.
                callback(allGranted, perms)
            }
        }
        return Unit
    }
}
