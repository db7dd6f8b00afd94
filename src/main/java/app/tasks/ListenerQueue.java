package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;

/**
 * A queue of one-shot listeners. Each listener is removed as it runs, so every add results in at
 * most one call.
 */
public final class ListenerQueue {
    public ArrayDeque queue;
    public boolean running;
    public final Object lock = new Object();

    public final void addListener(TaskListener listener) {
        synchronized (this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            this.queue.add(listener);
        }
    }

    public final void drain(Task task) {
        synchronized (this.lock) {
            // Only one thread drains at a time. A second drain returns at once, and the running
            // loop still picks up listeners added meanwhile.
            if (this.queue == null || this.running) {
                return;
            }
            this.running = true;
        }
        while (true) {
            TaskListener listener;
            synchronized (this.lock) {
                listener = (TaskListener) this.queue.poll();
                if (listener == null) {
                    this.running = false;
                    return;
                }
            }
            // Runs outside the lock, so other threads can add listeners while a callback is
            // executing.
            listener.onComplete(task);
        }
    }
}
