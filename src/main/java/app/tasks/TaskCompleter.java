package app.tasks;

import app.checks.Preconditions;

/**
 * Owns one CompletableTask; only the first setResult or setException completes it, and later
 * calls are ignored.
 */
public class TaskCompleter {
    public final CompletableTask source = new CompletableTask();

    public TaskCompleter() {
    }

    public TaskCompleter(Starter starter) {
        starter.start();
    }

    public final void setResult(Object result) {
        this.source.trySetResult(result);
    }

    public final void setException(Exception exception) {
        CompletableTask task = this.source;
        // A null exception throws here, before the lock is taken or any state changes.
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (task.lock) {
            if (task.completed) {
                return;
            }
            task.completed = true;
            task.exception = exception;
        }
        // Listeners run outside the lock, so they can register more listeners while the drain is
        // running.
        task.listeners.drain(task);
    }
}
