package appupdate;

import app.stream.DelegatingSubject;
import app.stream.UpdateStateStore;
import ru.rustore.sdk.appupdate.model.InstallState;

/**
 * Field initializers run in order, so stateStore exists before controller is built around it.
 */
public final class UpdateHolder {
   public final UpdateStateStore stateStore = new UpdateStateStore(InstallState.Companion.empty$sdk_public_appupdate_release());
   public final DelegatingSubject controller = new DelegatingSubject(this.stateStore);
}
