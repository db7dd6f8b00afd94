package app.datastore

import com.vk.push.core.filedatastore.JsonSerializableFileDataStoreImpl
import com.vk.push.core.filedatastore.JsonSerializer

internal suspend fun <T : JsonSerializer> JsonSerializableFileDataStoreImpl<T>.clearData() {
    // This returns nothing, so callers cannot tell whether clearing succeeded.
    clear()
}
