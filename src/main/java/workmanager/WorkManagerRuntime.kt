package workmanager

import android.content.Context
import androidx.work.impl.WorkManagerImpl

/**
 * The running WorkManager.
 */
object WorkManagerRuntime {
    @JvmStatic
    fun getInstance(context: Context): WorkManagerImpl = WorkManagerImpl.getInstance(context)
}
