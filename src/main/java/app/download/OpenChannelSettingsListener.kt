/*
 * A dialog button that sends the user to this app's notification settings, choosing between the
 * app-wide screen and one channel's screen.
 */
package app.download

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.dorviria.classeh.MainActivity

// Opens the app's notification settings when they are off, else the settings of [channelId].
class OpenChannelSettingsListener(
    private val activity: MainActivity,
    private val channelId: String,
    private val appDisabled: Boolean,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Channel screens exist only from API 26 (O), and a channel page does little while the
        // app's notifications are off as a whole, so both cases fall back to the app-wide screen.
        val intent = if (appDisabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        } else {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }
        // Both settings actions read EXTRA_APP_PACKAGE to know which app to show.
        activity.startActivity(intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
    }
}
