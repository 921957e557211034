package app.download

import com.dorviria.classeh.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Coroutine body launched from MainActivity; [kind] selects the task.
class StartupCoroutine(
    private val activity: MainActivity,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // Observe connectivity changes
                val changes: Flow<Boolean> = activity.connectivity.onlineState.asStateFlow()
                changes.distinctUntilChanged().collect(ConnectivityCollector(activity, 0))
            }
            else -> {
                // Kick off a silent config re-fetch; update splash data if it's already visible
                val config = activity.configRepo.fetchAndCache()
                if (config != null && activity.splashManager.isVisible()) {
                    activity.splashManager.updateWithFreshData(config)
                }
            }
        }
    }
}
