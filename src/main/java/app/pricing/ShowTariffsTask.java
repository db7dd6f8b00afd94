/*
 * Coroutine body that shows a tariff list for the activity's city: an empty list gives a not-found
 * message naming the city, otherwise the tariffs are sorted and handed to a renderer on the UI
 * thread. create and invoke copy the captured list and activity into a fresh instance per
 * continuation and run it.
 */
package app.pricing;

import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import ru.s8.price.TariffsActivity;
import kotlinx.coroutines.CoroutineScope;

public final class ShowTariffsTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TariffsActivity activity;
    public final List tariffs;

    public ShowTariffsTask(Continuation continuation, List list, TariffsActivity tariffsActivity) {
        super(2, continuation);
        this.tariffs = list;
        this.activity = tariffsActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowTariffsTask(continuation, this.tariffs, this.activity);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowTariffsTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        List list = this.tariffs;
        if (list.isEmpty()) {
            TariffsActivity.showMessage(this.activity, "Тарифы не найдены для " + this.activity.cityName);
        } else {
            // sortedWith returns a new sorted list and leaves the original unchanged.
            final List sorted = CollectionsKt.sortedWith((Iterable) list, new TariffPriceComparator());
            // The count comes from the unsorted list, which has the same size; for example, three
            // tariffs give a header that ends in "(3)".
            final String header = "Текущие тарифы: " + this.activity.cityName + " (" + list.size() + ")";
            final TariffsActivity activity = this.activity;
            // runOnUiThread runs the renderer at once when already on the UI thread, and otherwise
            // posts it there.
            activity.runOnUiThread(new TariffListRenderer(activity, sorted, header));
        }
        return Unit.INSTANCE;
    }
}
