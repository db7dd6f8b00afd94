package app.datastore

import com.vk.push.core.filedatastore.JsonSerializableFileDataStoreImpl
import com.vk.push.core.filedatastore.JsonSerializer
import kotlinx.coroutines.sync.withLock

internal suspend fun <T : JsonSerializer> JsonSerializableFileDataStoreImpl<T>.updateData(
    transform: (T?) -> T?,
): Boolean {
    return mutex.withLock {
        // A failed read reaches transform as null. Returning null from transform skips the write
        // and returns false.
        val data = readUnsafe().getOrNull()
        val newData = transform(data) ?: return false
        val result = writeUnsafe(newData)
        result.isSuccess
    }
}
