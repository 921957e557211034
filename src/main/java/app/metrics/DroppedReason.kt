package app.metrics

// Why events were dropped; [number] is what log_event_dropped.reason holds.
enum class DroppedReason(val number: Int) {
    MESSAGE_TOO_OLD(1),
}
