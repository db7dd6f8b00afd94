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
 * Coroutine body that shows the error's message after a fixed prefix. It never suspends.
 */
public final class ShowErrorMessage extends SuspendLambda implements BinaryFunction {
    public final TariffsActivity activity;
    public final Exception error;

    public ShowErrorMessage(TariffsActivity tariffsActivity, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.activity = tariffsActivity;
        this.error = exc;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowErrorMessage(this.activity, this.error, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowErrorMessage) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState coroutineState = CoroutineState.COROUTINE_SUSPENDED;
        AppUtils.throwOnFailure(obj);
        // A null exception message is appended as the text "null".
        TariffsActivity.showMessage(this.activity, "Ошибка: " + this.error.getMessage());
        return KotlinUnit.INSTANCE;
    }
}
