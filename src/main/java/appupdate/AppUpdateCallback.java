/*
 * Binder callback interface reporting an update's success, or its failure with a code and message.
 */
package appupdate;

import android.os.IInterface;

public interface AppUpdateCallback extends IInterface {
   void onFailed(int errorCode, String errorMessage);

   void onUpdated();
}
