/*
 * A bridge handler's outcome: an optional data map on success, or an optional message on failure.
 */
package com.dorviria.classeh.bridge.handlers

sealed class BridgeResult {
    data class Success(val data: Map<String, Any?>?) : BridgeResult()

    data class Failure(val message: String?) : BridgeResult()
}
