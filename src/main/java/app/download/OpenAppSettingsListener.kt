package app.download

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dorviria.classeh.MainActivity

// Opens the app's details settings, where its battery use is set.
class OpenAppSettingsListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
        )
    }
}
