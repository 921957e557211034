/*
 * A wrapper that carries one EventStore as a single value.
 */
package app.scheduling

import app.eventstore.EventStore

class StoreHolder(val store: EventStore)
