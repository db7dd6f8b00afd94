/*
 * Handles clicks on the tariffs screen: kind 0 starts a refresh, and any other kind closes the
 * screen.
 */
package app.pricing;

import android.view.View;

import ru.s8.price.TariffsActivity;

public final class TariffsClickListener implements View.OnClickListener {
    public final int kind;
    public final TariffsActivity target;

    public TariffsClickListener(TariffsActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        TariffsActivity target = this.target;
        switch (kind) {
            case 0:
                // Taps while loading are ignored, so a second refresh never starts on top of a
                // running one; refreshRequested is set before refreshTariffs runs.
                if (!target.loading) {
                    target.refreshRequested = true;
                    target.refreshTariffs();
                }
                break;
            default:
                target.finish();
                break;
        }
    }
}
