package app.fragment

import android.content.DialogInterface

/**
 * A dialog and the listener told when it is dismissed (CallbackRunnable kind 9 tells it).
 */
class DialogHost(@JvmField val dismissListener: DialogInterface.OnDismissListener, @JvmField val dialog: DialogInterface?)
