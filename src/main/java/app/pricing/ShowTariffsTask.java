package app.pricing;

import java.util.List;

import app.common.AppUtils;
import collections.ListUtils;
import core.KotlinUnit;
import coroutines.Continuation;
import functions.BinaryFunction;
import intrinsics.CoroutineState;
import lambdas.SuspendLambda;
import ru.s8.price.TariffsActivity;
import scope.CoroutineScope;

public final class ShowTariffsTask extends SuspendLambda implements BinaryFunction {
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
        return ((ShowTariffsTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState coroutineState = CoroutineState.COROUTINE_SUSPENDED;
        AppUtils.throwOnFailure(obj);
        List list = this.tariffs;
        // An empty list shows a message naming the city instead of rendering anything.
        if (list.isEmpty()) {
            TariffsActivity.showMessage(this.activity, "Тарифы не найдены для " + this.activity.cityName);
        } else {
            // Sorted by oncePrice ascending. The header counts the unsorted list, which has the
            // same size.
            final List sorted = ListUtils.sortedWith((Iterable) list, new TariffCodeComparator());
            final String str = "Текущие тарифы: " + this.activity.cityName + " (" + list.size() + ")";
            final TariffsActivity activity = this.activity;
            // runOnUiThread runs the renderer directly when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new TariffListRenderer(activity, sorted, str));
        }
        return KotlinUnit.INSTANCE;
    }
}
