// Stand-in for Google Play services' fused location provider, a host this machine lacks: a
// Robolectric shadow of LocationServices (named in src/test/resources/robolectric.properties)
// whose client answers lastLocation with the newest fix the Android LocationManager holds.
// Other client calls are not served.
package stubs

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class StubLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient {
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
                when (method.name) {
                    "getLastLocation" -> Tasks.forResult(lastKnownLocation(activity))
                    else -> throw UnsupportedOperationException("Not served by the stand-in: ${method.name}")
                }
            } as FusedLocationProviderClient
        }

        private fun lastKnownLocation(context: Context): Location? {
            val manager = context.getSystemService(LocationManager::class.java)
            return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }
    }
}
