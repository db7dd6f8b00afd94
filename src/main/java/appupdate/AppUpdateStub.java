/*
 * Binder base for AppUpdateProvider; asInterface returns the same-process implementation
 * registered under the descriptor string, and otherwise wraps the binder in AppUpdateProviderProxy
 * for cross-process calls.
 */
package appupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class AppUpdateStub extends Binder implements AppUpdateProvider {
   public static AppUpdateProvider asInterface(final IBinder binder) {
      IInterface localInterface = binder.queryLocalInterface("ru.vk.store.provider.appupdate.AppUpdateProvider");
      AppUpdateProvider result;
      if (localInterface != null && localInterface instanceof AppUpdateProvider) {
         result = (AppUpdateProvider)localInterface;
      } else {
         result = new AppUpdateProviderProxy(binder);
      }

      return result;
   }
}
