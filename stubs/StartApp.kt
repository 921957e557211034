// The host's part of a start: Robolectric runs MainActivity against the stub backend
// (SchoolBackendStub on localhost:8080) and this prints what the screen shows, on a first
// start and on a second one that shows the cached config. Run: mvn -B test -Dtest=StartApp
package stubs

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dorviria.classeh.MainActivity
import com.dorviria.classeh.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = SchoolBackendStub.start()
        try {
            for (run in 1..2) {
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                val activity = controller.get()
                val deadline = System.currentTimeMillis() + 5000
                while (activity.configRepo.cached() == null && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                shadowOf(Looper.getMainLooper()).idle()
                printScreen(run, activity)
                controller.pause().stop().destroy()
            }
        } finally {
            server.stop(0)
        }
    }

    private fun printScreen(run: Int, activity: MainActivity) {
        val splash = activity.findViewById<View>(R.id.splashContainer)
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("== Start $run: MainActivity is ${activity.lifecycle.currentState}")
        println("Splash: " + if (splash.visibility == View.VISIBLE) {
            val color = (splash.background as? ColorDrawable)?.color?.let { String.format("#%06X", it and 0xFFFFFF) }
            "shown, name \"${activity.findViewById<TextView>(R.id.splashName).text}\", background $color"
        } else "hidden (no cached config)")
        println("WebView: ${if (webView.visibility == View.VISIBLE) "shown" else "hidden"}, loading ${shadowOf(webView).lastLoadedUrl}")
        println("Error screen: ${if (activity.showingError) activity.findViewById<TextView>(R.id.errorMessage).text else "hidden"}")
    }
}
