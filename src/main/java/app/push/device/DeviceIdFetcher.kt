package app.push.device

import android.net.Uri
import com.vk.push.core.deviceid.contentprovider.DeviceIdRemoteDataSource
import kotlinx.coroutines.runInterruptible

internal class DeviceIdFetcher(
    private val remoteDataSource: DeviceIdRemoteDataSource,
    private val uri: Uri
) {
    /**
     * The blocking resolve runs interruptibly, so cancelling the coroutine interrupts the waiting
     * thread.
     */
    suspend fun fetch(): String? =
        runInterruptible { remoteDataSource.resolveDeviceId(uri) }
}
