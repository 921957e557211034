package app.permissions

// Keeps the answer to the pending multiple-permission request.
class ResultHolder {
    var callback: ((Map<*, *>) -> Any?)? = null
}
