package app.handler

import android.os.Handler
import android.os.Looper

/**
 * A Handler on [looper], for posting work to that looper's thread.
 */
open class LooperHandler(looper: Looper) : Handler(looper)
