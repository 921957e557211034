/*
 * On click, reloads the page when the activity reports a connection. Otherwise it only shows a
 * short no-connection toast, so taps while offline never start a load.
 */
package app.download

import android.widget.Toast
import com.dorviria.classeh.MainActivity
import com.dorviria.classeh.R

class ConnectivityClickListener(
    private val activity: MainActivity,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        if (activity.connectivity.isConnected()) {
            activity.loadPage()
            return
        }

        Toast.makeText(
            activity,
            activity.getString(R.string.no_connection_message),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
