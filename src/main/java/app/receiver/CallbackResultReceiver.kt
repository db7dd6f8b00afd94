/*
 * Passes each received result code to the callback after the base handler runs; the result Bundle
 * is dropped.
 */
package app.receiver

import android.os.Bundle
import android.os.ResultReceiver

class CallbackResultReceiver(val callback: ResultCallback) :
    ResultReceiver(null) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        callback.onResult(resultCode)
    }
}
