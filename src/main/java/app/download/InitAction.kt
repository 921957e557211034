package app.download

import android.util.Log
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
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
            val onToken = TokenCallback(activity, 4)
            val firebaseApp = runCatching {
                FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
            }.getOrNull()
            if (firebaseApp == null) {
                Log.w("MainActivity", "FirebaseApp is null, continuing without FCM")
                onToken.invoke(null)
            } else {
                val error = runCatching {
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenListener(onToken, 0))
                }.exceptionOrNull()
                if (error != null) {
                    Log.w("MainActivity", "FCM token fetch threw exception", error)
                    onToken.invoke(null)
                }
            }
            Unit
        }
        1 -> {
            // Descriptor of the polymorphic serializer, bound to its base class
            val serializer = target as F1.d
            val descriptorKind = H1.c.b
            val typeParameters = arrayOf<H1.f_2>()
            val builderAction = E1.c(serializer, 1)
            val serialName = "kotlinx.serialization.Polymorphic"
            require(!serialName.isBlank()) { "Blank serial names are prohibited" }
            require(descriptorKind != H1.h.b) {
                "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead"
            }
            val builder = H1.a_2(serialName)
            builderAction.invoke(builder)
            val descriptor = H1.g(serialName, descriptorKind, builder.b.size, typeParameters.toList(), builder)
            H1.b_2(descriptor, serializer.a)
        }
        2 -> {
            val descriptor = target as H1.g
            J1.J.d(descriptor, descriptor.j)
        }
        else -> SavedStateRegistryController.create(target as SavedStateRegistryOwner)
    }
}
