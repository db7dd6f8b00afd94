package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards every completion, whatever the outcome. The listener is checked under the lock, and the
 * executor call runs outside it.
 */
public final class CompleteDispatcher implements TaskListener {
    public final Executor executor;
    public final Object lock = new Object();
    public final CompletionCallback listener;

    public CompleteDispatcher(Executor executor, CompletionCallback completionCallback) {
        this.executor = executor;
        this.listener = completionCallback;
    }

    @Override // app.tasks.TaskListener
    public final void onComplete(Task task) {
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new DispatchRunnable(this, task, 2, false));
    }
}
