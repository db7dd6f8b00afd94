package appupdate

import android.os.IBinder
import android.os.IInterface

/** The binder interface of the store's app update provider, as [AppUpdateStub.asInterface] hands it out. */
interface AppUpdateProvider : IInterface

/** [AppUpdateProvider] over the provider's binder in another process. */
class AppUpdateProviderProxy(private val remote: IBinder) : AppUpdateProvider {
    override fun asBinder(): IBinder = remote
}
