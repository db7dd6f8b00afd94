/*
 * Runnable that moves on from the splash screen by kind and finishes the splash, so Back does not
 * return to it. Kind 1 opens MainActivity, kinds 2 and 4 open SubscriptionActivity, and kinds 0,
 * 3, 5 and any other kind open LoginActivity.
 */
package app.pricing;

import android.content.Intent;

import ru.s8.price.LoginActivity;
import ru.s8.price.MainActivity;
import ru.s8.price.SplashActivity;
import ru.s8.price.SubscriptionActivity;

public final class SplashNavigator implements Runnable {
    public final int kind;
    public final SplashActivity target;

    public SplashNavigator(SplashActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        SplashActivity target = this.target;
        switch (kind) {
            case 0:
                target.startActivity(new Intent(target, LoginActivity.class));
                // Finishing after startActivity removes the splash from the back stack.
                target.finish();
                break;
            case 1:
                target.startActivity(new Intent(target, MainActivity.class));
                target.finish();
                break;
            case 2:
                target.startActivity(new Intent(target, SubscriptionActivity.class));
                target.finish();
                break;
            case 3:
                target.startActivity(new Intent(target, LoginActivity.class));
                target.finish();
                break;
            case 4:
                target.startActivity(new Intent(target, SubscriptionActivity.class));
                target.finish();
                break;
            case 5:
                target.startActivity(new Intent(target, LoginActivity.class));
                target.finish();
                break;
            default:
                target.startActivity(new Intent(target, LoginActivity.class));
                target.finish();
                break;
        }
    }
}
