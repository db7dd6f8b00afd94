package appupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class AppUpdateStub extends Binder implements AddressNormalizer {
   /**
    * Returns the in-process object when the binder is local, otherwise a proxy over binder calls.
    */
   public static AddressNormalizer asInterface(final IBinder binder) {
      // This descriptor must match the one the service side registers, or every lookup falls back
      // to the proxy.
      IInterface localInterface = binder.queryLocalInterface("ru.vk.store.provider.appupdate.AppUpdateProvider");
      AddressNormalizer result;
      if (localInterface != null && localInterface instanceof AddressNormalizer) {
         result = (AddressNormalizer)localInterface;
      } else {
         result = new AppUpdateProviderProxy(binder);
      }

      return result;
   }
}
