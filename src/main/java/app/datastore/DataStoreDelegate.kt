package app.datastore

import android.content.Context
import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.filedatastore.JsonDeserializer
import com.vk.push.core.filedatastore.JsonSerializableFileDataStoreImpl
import com.vk.push.core.filedatastore.JsonSerializer
import com.vk.push.core.filedatastore.migration.Migration
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

internal class DataStoreDelegate<T : JsonSerializer>(
    private val name: String,
    private val deserializer: JsonDeserializer<T>,
    private val migration: Migration<T>,
    private val crashReporterRepository: CrashReporterRepository,
    private val cacheEnabled: Boolean,
    private val verbose: Boolean,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, JsonSerializableFileDataStoreImpl<T>> {

    @Volatile
    private var store: JsonSerializableFileDataStoreImpl<T>? = null

    /**
     * Double-checked locking builds the store once. Only the Context from the first call is used,
     * and later ones are ignored.
     */
    override fun getValue(thisRef: Context, property: KProperty<*>): JsonSerializableFileDataStoreImpl<T> {
        if (store == null) {
            synchronized(this) {
                if (store == null) {
                    store = JsonSerializableFileDataStoreImpl(
                        thisRef,
                        name,
                        deserializer,
                        migration,
                        crashReporterRepository,
                        cacheEnabled,
                        verbose,
                        scope,
                    )
                }
            }
        }
        return store!!
    }
}
