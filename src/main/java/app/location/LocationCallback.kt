package app.location

import android.location.Location
import com.dorviria.classeh.bridge.handlers.BridgeResult

// Answers a location request: a Location becomes its coordinates, an exception a failure.
class LocationCallback(private val callback: (BridgeResult) -> Unit) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (value is Location) {
            callback(
                BridgeResult.Success(
                    mapOf("latitude" to value.latitude, "longitude" to value.longitude, "accuracy" to value.accuracy),
                ),
            )
        } else {
            callback(BridgeResult.Failure((value as? Throwable)?.message))
        }
    }
}
