package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards only when neither task.isSuccessful() nor task.isCanceled() is true. The listener is checked under the lock
 * before the work is handed to the executor.
 */
public final class FailureDispatcher implements TaskListener {
    public final Executor executor;
    public final Object lock = new Object();
    public final OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener onFailureListener) {
        this.executor = executor;
        this.listener = onFailureListener;
    }

    @Override // app.tasks.TaskListener
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            return;
        }
        if (task.isCanceled()) {
            return;
        }
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new DispatchRunnable(this, task, 3, false));
    }
}
