package app.encoding

// The events of one transport context, as sent to the backend.
data class EventBatch(val backendName: String, val events: List<*>)
