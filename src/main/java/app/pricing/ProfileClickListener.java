/*
 * Handles clicks on the profile screen by kind: 0 closes it, 1 opens the subscription screen, and
 * any other kind signs out.
 */
package app.pricing;

import android.content.Intent;
import android.view.View;

import app.webview.AuthManager;
import app.webview.ProfileCache;
import app.webview.SessionStore;
import ru.s8.price.LoginActivity;
import ru.s8.price.ProfileActivity;
import ru.s8.price.SubscriptionActivity;

public final class ProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileActivity target;

    public ProfileClickListener(ProfileActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity target = this.target;
        switch (kind) {
            case 0:
                target.finish();
                break;
            case 1: {
                Intent intent = new Intent(target, SubscriptionActivity.class);
                long expiresAt = target.expiresAt;
                // The expiry is passed only when positive, so a zero or negative value leaves the
                // extra absent for the subscription screen.
                if (expiresAt > 0L) {
                    intent.putExtra("current_expires_at", expiresAt);
                }
                target.startActivity(intent);
                break;
            }
            default: {
                // sign out: drop stored session data and return to the login screen
                SessionStore.clear();
                AuthManager.INSTANCE.reset();
                ProfileCache.clear();
                target.getSharedPreferences("s8_subscription_access", 0).edit().clear().apply();
                target.getSharedPreferences("s8_auth", 0).edit().clear().apply();
                target.getSharedPreferences("s8_yandex_profile", 0).edit().clear().apply();
                Intent intent = new Intent(target, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from login
                // cannot return to signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                target.startActivity(intent);
                target.finish();
                break;
            }
        }
    }
}
