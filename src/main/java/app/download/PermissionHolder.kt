package app.download

// Keeps the answer to the pending single-permission request.
class PermissionHolder {
    var callback: ((Boolean) -> Any?)? = null
}
