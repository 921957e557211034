package app.tasks

// What a store task works with: its payload (the store), sender (the uploader) and other values.
open class TaskContext(val kind: Int) {
    var extra: Any? = null
    var payload: Any? = null
    var sender: Any? = null
    var token: Any? = null
}
