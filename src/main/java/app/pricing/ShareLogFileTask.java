package app.pricing;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import app.common.AppUtils;
import app.logging.ErrorLogger;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import provider.PathStrategy;
import ru.s8.price.R;
import ru.s8.price.SettingsActivity;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that shares the log file through a content URI and the system chooser, or shows a
 * toast when there is nothing to send.
 */
public final class ShareLogFileTask extends SuspendLambda implements Function2 {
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
        CoroutineSingletons coroutineState = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppUtils.throwOnFailure(value);
        final SettingsActivity settingsActivity = this.activity;
        final File file = this.logFile;
        // A null or empty file counts as missing, and nothing is shared.
        if (file != null && file.length() > 0) {
            final String packageName = settingsActivity.getPackageName();
            // The authority must match the provider declared for this package, which is the
            // package name plus ".fileprovider".
            final PathStrategy provider = FileProvider.c(settingsActivity, packageName + ".fileprovider");
            Map.Entry entry = null;
            String canonicalPath;
            try {
                // The canonical form resolves symlinks and "..", so the root check below compares
                // real paths.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException unused) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }

            // pick the most specific configured root that contains the file
            for (Map.Entry root : (Set<Map.Entry>) provider.roots.entrySet()) {
                String path = ((File) root.getValue()).getPath();
                // The trailing slash on the root keeps a sibling such as /data/logs2 from matching
                // root /data/logs.
                if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(path) + "/") &&
                    (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = root;
                }
            }
            if (entry == null) {
                throw new IllegalArgumentException(ErrorLogger.concat("Failed to find configured root that contains ", canonicalPath));
            }
            String path = ((File) entry.getValue()).getPath();
            // Strips the root and its separator, so root /a/b with file /a/b/c/log.txt gives
            // c/log.txt.
            String substring = path.endsWith("/") ? canonicalPath.substring(path.length()) : canonicalPath.substring(path.length() + 1);

            Uri.Builder builder = new Uri.Builder().scheme("content").authority(provider.authority);
            String encode = Uri.encode((String) entry.getKey());
            // Slashes stay unencoded so nested folders remain path segments. The root name is
            // encoded whole.
            String encode2 = Uri.encode(substring, "/");
            StringBuilder sb = new StringBuilder();
            sb.append(encode);
            sb.append("/");
            sb.append(encode2);
            // The path is rootName/relativePath under the provider authority.
            Uri build = builder.encodedPath(sb.toString()).build();

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.STREAM", build);
            intent.putExtra("android.intent.extra.SUBJECT", "S8 лог 2.2.5");
            intent.addFlags(1);
            settingsActivity.startActivity(Intent.createChooser(intent, "Отправить лог"));
        } else {
            Toast.makeText(settingsActivity, settingsActivity.getString(R.string.log_missing), 1).show();
        }
        return Unit.INSTANCE;
    }
}
