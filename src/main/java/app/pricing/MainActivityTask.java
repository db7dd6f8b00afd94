package app.pricing;

import ru.s8.price.MainActivity;

/**
 * Posted runnable that redraws the main screen's status; every kind does the same.
 */
public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity target;

    public MainActivityTask(MainActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        MainActivity target = this.target;
        switch (kind) {
            case 0:
                target.updateStatusUi();
                break;
            default:
                target.updateStatusUi();
                break;
        }
    }
}
