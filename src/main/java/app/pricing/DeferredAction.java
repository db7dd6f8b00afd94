/*
 * Function0 whose invoke acts on target according to kind: 0 asks MainActivity for location
 * permission, 1 returns the order DAO from the database instance built with the history activity,
 * 2 posts an AccessibilityTask of kind 4 on the service's main handler, 3 creates an inner
 * Controller of the ComponentHost, and any other kind returns the list's iterator. target is cast
 * to the type its kind expects, so a mismatched pair fails with a ClassCastException.
 */
package app.pricing;

import java.util.List;

import app.webview.AccessibilityTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import host.ComponentHost;
import ru.s8.price.MainActivity;
import ru.s8.price.database.OrderDatabase;
import ru.s8.price.history.OrderHistoryActivity;
import ru.landador.service.YandexProAccessibilityService;

public final class DeferredAction implements Function0 {
    public final int kind;
    public final Object target;

    /**
     * Fixes kind 4, which selects the default branch that returns the list's iterator.
     */
    public DeferredAction(List list) {
        this.kind = 4;
        this.target = list;
    }

    public DeferredAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Branches that only cause side effects return Unit, the value a Kotlin Function0 of Unit
        // must yield.
        Unit kotlinUnit = Unit.INSTANCE;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((MainActivity) target).requestLocationPermission();
                return kotlinUnit;
            case 1:
                return OrderDatabase.Companion.getInstance((OrderHistoryActivity) target).orderDao();
            case 2: {
                YandexProAccessibilityService service = (YandexProAccessibilityService) target;
                service.mainHandler.post(new AccessibilityTask(service, 4));
                return kotlinUnit;
            }
            case 3:
                return ((ComponentHost) target).new Controller();
            default:
                return ((List) target).iterator();
        }
    }
}
