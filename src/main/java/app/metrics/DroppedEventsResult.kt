package app.metrics

// Dropped-event counts: log source -> (reason number -> count).
data class DroppedEventsResult(val counts: Map<String, Map<Int, Long>>)
