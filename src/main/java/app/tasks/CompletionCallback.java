package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Receives the finished Task, whatever its outcome, once per registered dispatch.
 */
public interface CompletionCallback {
    void onComplete(Task task);
}
