package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Called with the completed Task. ListenerQueue invokes each queued listener once.
 */
public interface TaskListener {
    void onComplete(Task task);
}
