package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Copies the outcome of one task into source. Success and failure arrive through the listener
 * interfaces, and completion is handed to the executor.
 */
public final class TaskForwarder
        implements OnSuccessListener,
        OnFailureListener,
        OnCanceledListener,
        TaskListener {
    public final Executor executor;
    public final TaskContinuation continuation;
    public final CompletableTask source;

    public TaskForwarder(Executor executor, TaskContinuation continuation, CompletableTask source) {
        this.executor = executor;
        this.continuation = continuation;
        this.source = source;
    }

    @Override // app.tasks.OnSuccessListener
    public final void onSuccess(Object result) {
        // trySetResult is used, so a source that is already complete keeps its first outcome.
        this.source.trySetResult(result);
    }

    @Override // app.tasks.TaskListener
    public final void onComplete(Task task) {
        // The completion work runs on the executor, not on the thread that completed the task.
        this.executor.execute(new DispatchRunnable(this, task, 1, false));
    }

    @Override // app.tasks.OnFailureListener
    public final void onFailure(Exception exception) {
        this.source.trySetException(exception);
    }
}
