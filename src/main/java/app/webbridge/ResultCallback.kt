package app.webbridge

import android.location.Location
import app.location.LocationCallback
import com.dorviria.classeh.bridge.handlers.BridgeResult

internal class ResultCallback(private val tag: Int, private val owner: Any?, private val extra: Any?) : (Any?) -> Any {
    override operator fun invoke(result: Any?): Any {
        when (tag) {
            0 -> {
                val self = owner as BridgeController
                val request = extra as BridgeRequest
                when (val r = result as BridgeResult) {
                    is BridgeResult.Success -> self.sendResponse(
                        BridgeResponse(id = request.id, ok = true, data = r.data)
                    )
                    is BridgeResult.Failure -> self.sendError(request.id, r.message)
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
                var allChecked = true
                for (k in required) {
                    if (perms[k] != true) { allChecked = false; break }
                }
                callback(allChecked, perms)
            }
        }
        return Unit
    }
}
