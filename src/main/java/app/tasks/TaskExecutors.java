package app.tasks;

/**
 * DIRECT_EXECUTOR runs callbacks inline on the completing thread. MAIN_EXECUTOR posts them to the
 * main looper.
 */
public abstract class TaskExecutors {
    public static final MainThreadExecutor MAIN_EXECUTOR = new MainThreadExecutor();
    public static final SimpleExecutor DIRECT_EXECUTOR = new SimpleExecutor(0);
}
