package app.tasks;

import java.util.concurrent.Executor;

/**
 * Mode 0 runs the task inline on the caller's thread. Any other mode starts a new thread for each
 * task.
 */
public final class SimpleExecutor implements Executor {
    public final int mode;

    public SimpleExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                runnable.run();
                return;
            default:
                new Thread(runnable).start();
                return;
        }
    }
}
