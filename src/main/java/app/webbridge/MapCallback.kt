package app.webbridge

import com.dorviria.classeh.bridge.handlers.BridgeResult

// Answers a permissions request with whether all were granted and each result.
class MapCallback(private val callback: (BridgeResult) -> Unit) : (Boolean, Map<String, Boolean>) -> Unit {
    override fun invoke(allGranted: Boolean, results: Map<String, Boolean>) {
        callback(BridgeResult.Success(mapOf("granted" to allGranted, "results" to results)))
    }
}
