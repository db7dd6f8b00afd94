package app.tasks;

import app.handler.LooperHandler;

import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts every runnable to a handler on the main looper, so callbacks run on the main thread.
 */
public final class MainThreadExecutor implements Executor {
    public final LooperHandler handler = new LooperHandler(Looper.getMainLooper());

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
