/*
 * Coroutine body that shows the fixed "Тарифы не найдены." message on the tariffs screen. create
 * makes a new instance with the same activity for each continuation, and invoke creates one and
 * runs its body at once.
 */
package app.pricing;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import ru.s8.price.TariffsActivity;
import kotlinx.coroutines.CoroutineScope;

public final class ShowNoTariffsMessage extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TariffsActivity activity;

    public ShowNoTariffsMessage(TariffsActivity tariffsActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = tariffsActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowNoTariffsMessage(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowNoTariffsMessage) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failure result before the message is shown.
        ResultKt.throwOnFailure(obj);
        TariffsActivity.showMessage(this.activity, "Тарифы не найдены.");
        return Unit.INSTANCE;
    }
}
