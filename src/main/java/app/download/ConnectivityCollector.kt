package app.download

import com.dorviria.classeh.MainActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Flow collector shared by several flows; [kind] selects how values are handled.
class ConnectivityCollector(private val target: Any?, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Retry loading once the connection is back while an error is shown
            0 -> if (value as Boolean) {
                val activity = target as MainActivity
                if (activity.showingError) activity.retryLoad()
            }
            // Store the value and abort the collection
            1 -> {
                (target as Ref.ObjectRef<Any?>).element = value
                throw kotlinx.coroutines.CancellationException("Flow collection aborted")
            }
            // Forward only non-null values downstream
            else -> {
                val downstream = target as FlowCollector<Any?>
                if (value != null) downstream.emit(value)
            }
        }
    }
}
