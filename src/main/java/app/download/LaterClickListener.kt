/*
 * A dialog button that only dismisses the dialog and changes nothing else.
 */
package app.download

import android.content.DialogInterface

class LaterClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
