package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards only when task.isSuccessful() is true. The listener check happens under the lock, and the executor
 * call is made outside it.
 */
public final class SuccessDispatcher implements TaskListener {
    public final Executor executor;
    public final Object lock = new Object();
    public final OnSuccessListener listener;

    public SuccessDispatcher(Executor executor, OnSuccessListener onSuccessListener) {
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    @Override // app.tasks.TaskListener
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new DispatchRunnable(this, task, 4, false));
        }
    }
}
