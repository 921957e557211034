/*
 * Runs one of two deferred actions chosen by kind: kind 0 asks Firebase Messaging for the token
 * and hands a null to the same callback when that cannot start; any other kind creates a
 * SavedStateRegistryController for the target.
 */
package app.download

import android.util.Log
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.dorviria.classeh.MainActivity

// Deferred action shared by several callers; [kind] selects which one runs.
class InitAction(private val target: Any?, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Fetch the FCM token, reporting a null token when Firebase is unavailable
            val activity = target as MainActivity
            val context = activity.applicationContext
            val onToken = ActivityActions(activity, 4)
            // Any exception during lookup or initialization becomes null here, so it takes the
            // same null-token path as a missing app.
            val firebaseApp = runCatching {
                FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
            }.getOrNull()
            if (firebaseApp == null) {
                Log.w("MainActivity", "FirebaseApp is null, continuing without FCM")
                onToken.invoke(null)
            } else {
                // This only catches failures from getting the instance or attaching the listener;
                // a failure of the asynchronous token task itself does not come through here.
                val error = runCatching {
                    @Suppress("UNCHECKED_CAST")
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(SessionTask(onToken, 0) as OnCompleteListener<String>)
                }.exceptionOrNull()
                if (error != null) {
                    Log.w("MainActivity", "FCM token fetch threw exception", error)
                    onToken.invoke(null)
                }
            }
            Unit
        }
        else -> SavedStateRegistryController.create(target as SavedStateRegistryOwner)
    }
}
