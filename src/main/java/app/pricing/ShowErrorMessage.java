/*
 * Coroutine body that shows "Ошибка: " followed by the exception message on the tariffs screen.
 * create copies the captured activity and exception into a new instance for each continuation, and
 * invoke creates one and runs its body immediately with Unit.
 */
package app.pricing;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import ru.s8.price.TariffsActivity;
import kotlinx.coroutines.CoroutineScope;

public final class ShowErrorMessage extends SuspendLambda implements Function2<Object, Object, Object> {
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
        return ((ShowErrorMessage) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // If getMessage returns null, the concatenation shows the text "Ошибка: null".
        TariffsActivity.showMessage(this.activity, "Ошибка: " + this.error.getMessage());
        return Unit.INSTANCE;
    }
}
