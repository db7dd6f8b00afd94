package app.pricing;

import app.common.AppUtils;
import core.KotlinUnit;
import coroutines.Continuation;
import functions.BinaryFunction;
import intrinsics.CoroutineState;
import lambdas.SuspendLambda;
import ru.s8.price.TariffsActivity;
import scope.CoroutineScope;

/**
 * Coroutine body that shows a fixed message saying no tariffs were found. It never suspends.
 */
public final class ShowNoTariffsMessage extends SuspendLambda implements BinaryFunction {
    public final TariffsActivity activity;

    public ShowNoTariffsMessage(TariffsActivity tariffsActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = tariffsActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each start gets a fresh instance that keeps the activity and binds the new continuation.
        return new ShowNoTariffsMessage(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowNoTariffsMessage) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState coroutineState = CoroutineState.COROUTINE_SUSPENDED;
        AppUtils.throwOnFailure(obj);
        TariffsActivity.showMessage(this.activity, "Тарифы не найдены.");
        return KotlinUnit.INSTANCE;
    }
}
