package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Dispatches kind 0 of CallbackRunnable, only when task.isCanceled() is true. The listener check runs under
 * the lock; the execute call runs outside it.
 */
public final class CanceledDispatcher implements TaskListener {
    public final Executor executor;
    public final Object lock = new Object();
    public final OnCanceledListener listener;

    public CanceledDispatcher(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override // app.tasks.TaskListener
    public final void onComplete(Task task) {
        if (task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new CallbackRunnable(this, 0));
        }
    }
}
