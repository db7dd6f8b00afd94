package app.pricing

import java.io.File

import ru.s8.price.SettingsActivity

import base.UnitValue
import continuations.ContinuationRef
import coroutines.ScopeHandle
import dispatch.DispatcherHolder
import functions.TwoArgFunction
import intrinsics.CoroutineState
import lambdas.SuspendBlock
import util.KtHelpers

/**
 * Prepares the settings file and hands it to SettingsFileTask on DispatcherHolder.dispatcher.
 * State 0 is the first entry, and state 1 resumes after withContext suspended.
 */
class SettingsFileCoroutine(val activity: SettingsActivity, completion: ContinuationRef) :
    SuspendBlock(2, completion), TwoArgFunction {

    var state = 0

    override fun create(value: Any?, completion: ContinuationRef): ContinuationRef =
        SettingsFileCoroutine(activity, completion)

    override fun invoke(scope: Any?, continuation: Any?): Any? =
        (create(scope as ScopeHandle, continuation as ContinuationRef) as SettingsFileCoroutine)
            .invokeSuspend(UnitValue.INSTANCE)

    override fun invokeSuspend(result: Any?): Any? {
        val host = activity
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        when (state) {
            0 -> {
                KtHelpers.throwOnFailure(result)
                // A failure to prepare the file leaves it null.
                val sourceFile: File? = try {
                    SettingsActivity.prepareFile(host)
                } catch (e: Exception) {
                    null
                }
                val dispatcher = DispatcherHolder.dispatcher
                val block = SettingsFileTask(sourceFile, host, null)
                // State is set before the call so that a later resume enters branch 1.
                state = 1
                if (KtHelpers.withContextCall(dispatcher, block, this) === suspended) {
                    return suspended
                }
            }
            // On resume only a failure matters, since the result value is unused.
            1 -> KtHelpers.throwOnFailure(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return UnitValue.INSTANCE
    }
}
