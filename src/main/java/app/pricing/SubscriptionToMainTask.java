/*
 * Runnable that opens MainActivity and finishes the subscription screen. Both kinds do the same
 * thing, so kind does not change the result. Finishing removes the subscription screen from the
 * back stack.
 */
package app.pricing;

import android.content.Intent;

import ru.s8.price.MainActivity;
import ru.s8.price.SubscriptionActivity;

public final class SubscriptionToMainTask implements Runnable {
    public final int kind;
    public final SubscriptionActivity target;

    public SubscriptionToMainTask(SubscriptionActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SubscriptionActivity target = this.target;
                target.startActivity(new Intent(target, MainActivity.class));
                target.finish();
                break;
            }
            default: {
                SubscriptionActivity target = this.target;
                target.startActivity(new Intent(target, MainActivity.class));
                target.finish();
                break;
            }
        }
    }
}
