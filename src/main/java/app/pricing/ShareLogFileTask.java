/*
 * Coroutine body that shares the log file from the settings screen through a send chooser, or
 * shows a long toast when the file is missing or empty. create builds a fresh instance carrying
 * the same file and activity for each continuation, and invoke runs that instance at once with
 * Unit.
 */
package app.pricing;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import ru.s8.price.R;
import ru.s8.price.SettingsActivity;
import kotlinx.coroutines.CoroutineScope;

public final class ShareLogFileTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SettingsActivity activity;
    public final File logFile;

    public ShareLogFileTask(File file, SettingsActivity settingsActivity, Continuation continuation) {
        super(2, continuation);
        this.logFile = file;
        this.activity = settingsActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ShareLogFileTask(this.logFile, this.activity, continuation);
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((ShareLogFileTask) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        // If the coroutine resumed with a failure, it is rethrown here before any UI work.
        ResultKt.throwOnFailure(value);
        final SettingsActivity settingsActivity = this.activity;
        final File file = this.logFile;
        // A null file or one of zero length, including one that does not exist, goes to the toast
        // branch.
        if (file != null && file.length() > 0) {
            final String packageName = settingsActivity.getPackageName();
            // The authority must equal the FileProvider authority declared for this package, and
            // the file must lie under a path that provider exposes, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(settingsActivity, packageName + ".fileprovider", file);

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", "S8 лог 2.2.5");
            // Without this read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            settingsActivity.startActivity(Intent.createChooser(intent, "Отправить лог"));
        } else {
            Toast.makeText(settingsActivity, settingsActivity.getString(R.string.log_missing), Toast.LENGTH_LONG).show();
        }
        return Unit.INSTANCE;
    }
}
