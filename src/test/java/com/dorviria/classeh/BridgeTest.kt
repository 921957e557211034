/*
 * Drives the JavaScript bridge end to end under Robolectric. A test posts a JSON message to the
 * AndroidBridge interface, lets the main looper run, and reads the reply the activity evaluated as
 * window.__fromApp(...). Permission prompts are answered by feeding the shadow's last requested
 * permissions back into onRequestPermissionsResult with one shared result. The tests cover
 * location with and without the permission, several permissions granted and denied, and error
 * replies for unknown actions and malformed JSON.
 */
package com.dorviria.classeh

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import app.webbridge.JsBridgeInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * A var, so a test can switch to a fresh activity partway through.
     */
    private var activity = startMain()

    private fun post(json: String) {
        (activity.web().getJavascriptInterface("AndroidBridge") as JsBridgeInterface).postMessage(json)
        idle()
    }

    private fun answer(): JSONObject {
        val script = activity.web().lastEvaluatedJavascript
        // Strips the call wrapper to leave the JSON argument. substringBeforeLast keeps any ");"
        // inside the JSON intact.
        return JSONObject(script.substringAfter("window.__fromApp(").substringBeforeLast(");"))
    }

    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    @Test
    fun getLocationAnswersWithTheLocationManagersFix() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; accuracy = 12f; time = 1000 }
        // The reply must carry this simulated fix's coordinates and accuracy.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        post("""{"id":"1","action":"v1.get_location"}""")
        val answer = answer()
        assertEquals(true, answer.getBoolean("ok"))
        assertEquals(35.7, answer.getJSONObject("data").getDouble("latitude"), 1e-9)
        assertEquals(51.4, answer.getJSONObject("data").getDouble("longitude"), 1e-9)
        assertEquals(12.0, answer.getJSONObject("data").getDouble("accuracy"), 1e-9)
    }

    @Test
    fun getLocationAsksForThePermissionAndFailsWhenDenied() {
        // No permission is granted in this test, so the handler has to prompt before reading a
        // location.
        post("""{"id":"2","action":"v1.get_location"}""")
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(granted = false)
        val answer = answer()
        assertEquals("2", answer.getString("id"))
        assertEquals(false, answer.getBoolean("ok"))
        assertEquals("permission_denied", answer.getString("error"))
    }

    @Test
    fun requestPermissionsAnswersWhetherAllWereGranted() {
        val message = """{"id":"3","action":"v1.request_permissions","payload":{"permissions":["android.permission.CAMERA","android.permission.RECORD_AUDIO"]}}"""
        post(message)
        answerPermissions(granted = true)
        assertEquals(true, answer().getJSONObject("data").getBoolean("granted"))

        activity = startMain() // Android takes one permission request at a time per activity
        post(message)
        answerPermissions(granted = false)
        val data = answer().getJSONObject("data")
        assertEquals(false, data.getBoolean("granted"))
        // One denial is enough to make granted false, while results still reports each permission
        // on its own.
        assertEquals(false, data.getJSONObject("results").getBoolean(Manifest.permission.CAMERA))
    }

    @Test
    fun unknownActionsAndBadJsonAnswerErrors() {
        post("""{"id":"4","action":"v1.nope"}""")
        val unknown = answer()
        assertEquals("4", unknown.getString("id"))
        assertEquals("unknown_action", unknown.getString("error"))
        post("not json")
        val bad = answer()
        // Unparseable input has no readable id, so the reply uses "unknown".
        assertEquals("unknown", bad.getString("id"))
        assertEquals("invalid_json", bad.getString("error"))
    }
}
