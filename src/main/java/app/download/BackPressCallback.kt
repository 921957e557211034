/*
 * Consumes each back press while enabled, increments MainActivity's counter and sends the new
 * total to the bridge as a v1.back_pressed event.
 */
package app.download

import androidx.activity.OnBackPressedCallback
import com.dorviria.classeh.MainActivity

class BackPressCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.backPressCount++
        activity.bridgeController.sendEvent(
            "v1.back_pressed",
            mapOf("count" to activity.backPressCount)
        )
    }
}
