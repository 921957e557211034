package com.dorviria.classeh.bridge.handlers

import app.webbridge.BridgeRequest

// Handles one bridge action and answers through [callback].
interface BridgeHandler {
    fun handle(request: BridgeRequest, callback: (BridgeResult) -> Unit)
}
