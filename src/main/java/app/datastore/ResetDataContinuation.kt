package app.datastore

import com.vk.push.core.filedatastore.JsonSerializableFileDataStoreImpl
import com.vk.push.core.filedatastore.JsonSerializer
import kotlinx.coroutines.sync.withLock

internal suspend fun <T : JsonSerializer> JsonSerializableFileDataStoreImpl<T>.resetData(): Boolean {
    // This holds the same mutex as updateData, so the two never interleave. It returns whether the
    // write succeeded.
    return mutex.withLock {
        j = null
        val result = h.setData("")
        result.isSuccess
    }
}
