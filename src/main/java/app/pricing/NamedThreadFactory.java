/*
 * Creates daemon threads named by kind: 0 gives "s8-diag-writer" and any other kind gives
 * "s8-device-proof". Because they are daemon threads, they never keep the JVM from exiting.
 */
package app.pricing;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "s8-diag-writer");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "s8-device-proof");
                thread.setDaemon(true);
                return thread;
            }
        }
    }

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }
}
