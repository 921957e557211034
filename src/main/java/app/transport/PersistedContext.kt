/*
 * One transport_contexts row: id, backend name, priority and extras.
 */
package app.transport

data class PersistedContext(val id: Long, val backendName: String, val priority: Int, val extras: String?)
