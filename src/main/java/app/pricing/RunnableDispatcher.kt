/*
 * Runs one small task per instance: each instance holds a target object and an integer kind, and
 * run() picks a branch by kind and casts the target to the type that branch works on. The branches
 * cover an emoji font load, activity relaunch, constraint-checked work delegation, a physics
 * animation frame pass, lifecycle events, a route fetch script and several UI refreshes. Some
 * branches build further instances, so one task can lead to another. Kind 17 queues a font loader
 * on its executor, and kind 8 registers a kind 9 instance that cancels the constraint-listening
 * job when the work future completes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package app.pricing

import app.webview.RouteFetchPoller
import app.webview.PageLoadSession
import app.webview.YandexWebViewRouter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.view.View

import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.os.TraceCompat
import androidx.room.InvalidationTracker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.workers.ConstraintTrackingWorker

import app.tasks.DispatchRunnable
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout

import org.maplibre.android.maps.MapRedrawRunnable
import org.maplibre.android.maps.InternalMapView
import org.maplibre.android.snapshotter.MapSnapshotter

import ru.s8.price.SettingsActivity
import ru.s8.price.TariffsActivity

import activityflow.StateTrigger
import activityflow.TaskQueue
import animation.FrameAnimationHandler
import animation.FrameCallbackAdapter
import animation.PhysicsAnimation
import constraints.ConstraintListening
import constraints.ConstraintsTracker
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import dropdown.DropdownDelegate
import dropdown.EndIconDelegate
import emoji.FontRequestLoader
import errors.ErrorHelpers
import fragments.SavedStateFragment
import fragments.FragmentRecord
import androidx.work.impl.utils.futures.AbstractFuture.Cancellation
import androidx.emoji2.text.MetadataListReader
import recreate.ActivityRelauncher
import recreate.RelaunchCallbacks
import sheet.StateSettlingTracker
import animation.AnimationEndListener
import androidx.emoji2.text.MetadataRepo
import workmanager.WorkTaskRunner
import constraints.ConstraintTrackingLog

// Runs one of several small tasks on [target], picked by [kind].
class RunnableDispatcher(val target: Any, val kind: Int) : Runnable {

    /**
     * Builds a kind 18 dispatcher around the snapshotter; the string argument plays no part in the
     * result.
     */
    constructor(mapSnapshotter: MapSnapshotter, @Suppress("UNUSED_PARAMETER") ignored: String) : this(mapSnapshotter, 18)

    /**
     * Loads the emoji font and reports exactly one outcome to the loader's callback. onLoaded gets
     * a MetadataRepo, and any throwable on the way goes to onFailed. cleanUp runs after either
     * report.
     */
    private fun loadEmojiFont() {
        val loader = target as FontRequestLoader
        // Reading callback under the lock makes a loader whose callback is already null return
        // before any fetch starts.
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            val font = loader.fetchFont()
            val resultCode = font.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            // Any nonzero result code, including 2, is thrown here and lands in the outer catch,
            // so the callback gets onFailed with this message.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadataRepo = try {
                // Three trace sections nest here (buildTypeface, createFromFontInfo,
                // MetadataRepo.create). Each finally closes the innermost open one, so the
                // sections stay balanced even when a step throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.context
                val fonts = arrayOf(font)
                TraceCompat.beginSection("TypefaceCompat.createFromFontInfo")
                val typeface = try {
                    TypefaceCompat.createFromFontInfo(context, null, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                // The font file is memory-mapped from its uri so MetadataListReader can read the
                // emoji metadata table straight from the buffer.
                val byteBuffer = TypefaceCompatUtil.mmap(loader.context, null, font.uri)
                // Either a failed typeface build or a failed mapping is turned into an exception,
                // which the outer catch reports through onFailed.
                if (byteBuffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    MetadataRepo(typeface, MetadataListReader.read(byteBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }

            // The callback is read again under the lock, so one cleared while the font loaded is
            // skipped rather than called.
            synchronized(loader.lock) {
                loader.callback?.onLoaded(metadataRepo)
            }
            loader.cleanUp()
        } catch (throwable: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(throwable)
            }
            loader.cleanUp()
        }
    }

    /**
     * A kind with no branch does nothing. A target whose type does not match its branch's cast
     * throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            20 -> loadEmojiFont()
            0 -> {
                val activity = target as SettingsActivity
                // The city texts are refreshed only once greenKmEdit has been set, so a run before
                // that is a no-op.
                if (activity.greenKmEdit != null) {
                    activity.refreshCityTexts()
                }
            }
            1 -> {
                val activity = target as TariffsActivity
                // Puts the screen into its loading state: progress and status are shown, the
                // status names activity.cityName in dark gray, and the update button is disabled.
                activity.progressBar.visibility = View.VISIBLE
                activity.tvStatus.visibility = View.VISIBLE
                activity.tvStatus.text = "Загрузка тарифов для ${activity.cityName}..."
                activity.tvStatus.setTextColor(Color.DKGRAY)
                activity.btnUpdate.isEnabled = false
            }
            2 -> {
                val worker = target as CoroutineWorker
                // The coroutine job is cancelled only when the worker's future ended by
                // cancellation. A future that completed in any other way leaves the job alone.
                if (worker.future.value is Cancellation) {
                    worker.job.cancel(null)
                }
            }
            4 -> {
                val session = target as PageLoadSession
                // The session is checked again after the URL has been read.
                if (YandexWebViewRouter.isCurrent(session)) {
                    val url = session.capturedRouteUrls.firstOrNull()
                    if (url != null && YandexWebViewRouter.isCurrent(session)) {
                        // Escape the URL for a single-quoted JS string literal.
                        val escapedUrl = url
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                        url.take(80)
                        // Fetches the route and leaves the body or the error in window globals for polling.
                        val js = "(function(){try {" +
                                "  window.__routeFetchDone = false;" +
                                "  window.__routeFetchResult = '';" +
                                "  window.__routeFetchError = '';" +
                                "  fetch('" + escapedUrl + "')" +
                                "    .then(function(r){ if(!r.ok) throw new Error('HTTP '+r.status); return r.text(); })" +
                                "    .then(function(body){window.__routeFetchResult=body;window.__routeFetchDone=true;})" +
                                "    .catch(function(e){window.__routeFetchError=e.message;window.__routeFetchDone=true;});" +
                                "} catch(e){window.__routeFetchError=e.message;window.__routeFetchDone=true;}})()"
                        // The script and the session go together into a RouteFetchPoller launched
                        // in the router's scope.
                        YandexWebViewRouter.scope.launch(block = RouteFetchPoller(session, js))
                    }
                }
            }
            5 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // From SDK 28 the platform recreate() is used directly, with no reflection.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // On SDK 26 and 27 the reflective relaunch method is required. Below 26
                        // recreate() is used inside the registered callbacks instead. Both paths
                        // need at least one of the two stop methods to have been found.
                        val isOreo = sdk == 26 || sdk == 27
                        val relaunchMethod = ActivityRelauncher.requestRelaunchMethod
                        // Any failure while relaunching through reflection falls back to a plain recreate().
                        if ((!isOreo || relaunchMethod != null) &&
                            (ActivityRelauncher.stopMethodPrimary != null || ActivityRelauncher.stopMethodSecondary != null)
                        ) {
                            try {
                                // The activity thread is read only when a token exists, so both
                                // must be non-null for the reflective path. Otherwise control
                                // falls through to the plain recreate() below.
                                val token = ActivityRelauncher.tokenField.get(activity)
                                val activityThread = if (token != null) ActivityRelauncher.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    val callbacks = RelaunchCallbacks(activity)
                                    // The callbacks are registered before the relaunch, and the
                                    // kind 10 post in the finally below is queued whether or not
                                    // the relaunch throws.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = ActivityRelauncher.mainHandler
                                    handler.post(DispatchRunnable(9, callbacks, token))
                                    try {
                                        if (isOreo) {
                                            // The reflective relaunch gets the activity thread,
                                            // the token and a fixed list of null, zero and false
                                            // arguments.
                                            relaunchMethod!!.invoke(
                                                activityThread, token, null, null, 0, false, null, null, false, false
                                            )
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        handler.post(DispatchRunnable(10, application, callbacks))
                                    }
                                    // Returning here keeps the fallback recreate() below from
                                    // running a second time after a successful relaunch.
                                    return
                                }
                            } catch (t: Throwable) {
                            }
                        }
                        // Reached when the reflective setup was not available, when the token or
                        // thread was null, or when any step above threw.
                        activity.recreate()
                    }
                }
            }
            6 -> (target as MaterialButton).refreshDrawableState()
            7 -> (target as CarouselLayoutManager).refreshKeylineState()
            8 -> {
                val workerWrapper = target as ConstraintTrackingWorker
                // Work whose future was already cancelled does nothing here.
                if (workerWrapper.future.value !is Cancellation) {
                    // The delegate worker's class name comes from input data. A missing,
                    // non-string or empty value takes the "No worker to delegate to." path and
                    // fails the work.
                    val className = workerWrapper.inputData.keyValueMap["androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME"] as? String
                    val logger = Logger.get()
                    if (className != null && className.length != 0) {
                        // The created worker is stored on the wrapper so the startWork call below
                        // and its completion listener use the same instance.
                        workerWrapper.delegate = workerWrapper.workerFactory.createWorkerWithDefaultFallback(workerWrapper.applicationContext, className, workerWrapper.workerParameters)
                        if (workerWrapper.delegate == null) {
                            workerWrapper.future.set(ListenableWorker.Result.Failure())
                        } else {
                            val workManagerImpl = WorkManagerImpl.getInstance(workerWrapper.applicationContext)
                            val workSpecDao = workManagerImpl.workDatabase.workSpecDao()
                            // The WorkSpec is looked up by the wrapper's id in string form. A spec
                            // that is not found fails the work, since its constraints cannot be
                            // checked.
                            val workSpec = workSpecDao.getWorkSpec(workerWrapper.id.toString())
                            if (workSpec == null) {
                                workerWrapper.future.set(ListenableWorker.Result.Failure())
                            } else {
                                val constraintsTracker = ConstraintsTracker(workManagerImpl.trackers)
                                // The cast requires the WorkManager task executor to be a
                                // WorkTaskRunner; any other executor type throws
                                // ClassCastException here.
                                val dispatcher = (workManagerImpl.workTaskExecutor as WorkTaskRunner).taskCoroutineDispatcher
                                val job = ConstraintListening.listen(constraintsTracker, workSpec, dispatcher, workerWrapper)
                                // When the wrapper's future completes for any reason, a kind 9
                                // dispatcher cancels the listening job, running synchronously on
                                // the completing thread.
                                workerWrapper.future.addListener(RunnableDispatcher(job, 9), SynchronousExecutor())
                                // The delegate starts only if the constraints hold at this moment.
                                if (constraintsTracker.constraintsMet(workSpec)) {
                                    try {
                                        val startResult = workerWrapper.delegate!!.startWork()
                                        // The delegate's result future gets a BoundRunnable of
                                        // kind 13 bound to the wrapper and that future, run on the
                                        // wrapper's background executor.
                                        startResult.addListener(BoundRunnable(13, workerWrapper, startResult), workerWrapper.backgroundExecutor)
                                    } catch (e: Throwable) {
                                        // If startWork throws, the work is retried when
                                        // areConstraintsUnmet is set (read under the lock) and fails otherwise.
                                        synchronized(workerWrapper.lock) {
                                            if (workerWrapper.areConstraintsUnmet) {
                                                workerWrapper.future.set(ListenableWorker.Result.Retry())
                                            } else {
                                                workerWrapper.future.set(ListenableWorker.Result.Failure())
                                            }
                                        }
                                    }
                                } else {
                                    // Unmet constraints at start give Retry without starting the
                                    // delegate.
                                    workerWrapper.future.set(ListenableWorker.Result.Retry())
                                }
                            }
                        }
                    } else {
                        logger.debug(ConstraintTrackingLog.TAG, "No worker to delegate to.")
                        workerWrapper.future.set(ListenableWorker.Result.Failure())
                    }
                }
            }
            // Cancels the coroutine Job given as target, as registered by kind 8 above.
            9 -> (target as Job).cancel(null)
            10 -> {
                val owner = target as androidx.lifecycle.ProcessLifecycleOwner
                val resumedCount = owner.resumedCounter
                val lifecycle = owner.registry
                // With no activity resumed, pauseSent is set and ON_PAUSE is dispatched. ON_STOP
                // follows only if none is started and pauseSent is set, including by an earlier pass.
                if (resumedCount == 0) {
                    owner.pauseSent = true
                    // pauseSent is set before ON_PAUSE is dispatched, so the stop check just below
                    // already sees it in this same pass.
                    lifecycle.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    lifecycle.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    // stopSent is set after ON_STOP has been dispatched.
                    owner.stopSent = true
                }
            }
            // Hands the auto-close callback to the Room invalidation tracker.
            11 -> (target as InvalidationTracker).onAutoCloseCallback()
            15 -> {
                val pending = target as TaskQueue.PendingTask
                // The task runs at most once: after it returns, the slot is cleared, and a later
                // run finds null and does nothing. If the task throws, the slot is not cleared.
                pending.task?.let {
                    it.run()
                    pending.task = null
                }
            }
            16 -> StateTrigger.trigger(target as StateTrigger)
            17 -> {
                val loaderTask = target as FontRequestLoader
                // The font loader is wrapped in a TaskRunnable of kind 20 and queued on the
                // loader's executor, which must be a SerialExecutorImpl or the cast throws.
                val runnable = TaskRunnable(loaderTask, 20)
                (loaderTask.executor as SerialExecutorImpl).execute(runnable)
            }
            18 -> MapSnapshotter.TAG
            19 -> {
                val ticker = (target as FrameAnimationHandler).frameCallback
                // Two clock reads are taken: now stamps frame times and drives spring steps, while
                // currentTime is compared with delayed start times.
                val now = SystemClock.uptimeMillis()
                val handler = ticker.owner
                val currentTime = SystemClock.uptimeMillis()
                val callbacks = handler.callbacks

                var i = 0
                // The loop walks the list by index and skips null slots. Finished animations are
                // nulled, not removed, so the positions of later entries do not move during the
                // pass.
                while (i < callbacks.size) {
                    val callback = callbacks[i]
                    if (callback != null) {
                        val delayedStartTimes = handler.delayedStartTimes
                        val startTime = delayedStartTimes.get(callback)
                        // A callback whose delayed start is still ahead waits for a later frame.
                        if (startTime == null || startTime < currentTime) {
                            if (startTime != null) {
                                // Once its delayed start has passed, the entry is dropped so later
                                // frames run the callback without the check.
                                delayedStartTimes.remove(callback)
                            }
                            val animation = callback as PhysicsAnimation
                            val lastFrameTime = animation.lastFrameTime

                            // A lastFrameTime of 0 marks the first frame. The time is recorded and
                            // the current value is written without a spring step, so the first
                            // frame has no delta.
                            if (lastFrameTime == 0L) {
                                animation.lastFrameTime = now
                                animation.setPropertyValue(animation.value)
                            } else {
                                animation.lastFrameTime = now
                                val durationScale = PhysicsAnimation.getAnimationHandler().durationScale
                                // A duration scale of 0 makes deltaTime Integer.MAX_VALUE, letting
                                // the spring step as far as it can in one frame. Otherwise the
                                // elapsed time is divided by the scale, e.g. 32 ms at scale 2
                                // gives a delta of 16.
                                val deltaTime = if (durationScale == 0f) {
                                    Integer.MAX_VALUE.toLong()
                                } else {
                                    ((now - lastFrameTime) / durationScale).toLong()
                                }
                                val isFinished: Boolean
                                // An end request snaps to the final position, first applying any
                                // pending position, and sets velocity to zero.
                                if (animation.endRequested) {
                                    val pendingPosition = animation.pendingPosition
                                    // Float.MAX_VALUE marks that no pending final position is set.
                                    // It is written back after the pending value is applied.
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        animation.spring.finalPosition = pendingPosition.toDouble()
                                        animation.pendingPosition = Float.MAX_VALUE
                                    }
                                    animation.value = animation.spring.finalPosition.toFloat()
                                    animation.velocity = 0f
                                    animation.endRequested = false
                                    isFinished = true
                                } else {
                                    if (animation.pendingPosition != Float.MAX_VALUE) {
                                        // With a pending target, the frame is split: half the
                                        // delta moves toward the old final position, then the
                                        // target changes and the second half moves toward the new
                                        // one. A delta of 16 gives two steps of 8.
                                        val halfDelta = deltaTime / 2
                                        val intermediateResult = animation.spring.updateValues(
                                            animation.value, animation.velocity.toDouble(), halfDelta
                                        )
                                        val spring = animation.spring
                                        spring.finalPosition = animation.pendingPosition.toDouble()
                                        animation.pendingPosition = Float.MAX_VALUE
                                        val finalResult = spring.updateValues(
                                            intermediateResult.value, intermediateResult.velocity.toDouble(), halfDelta
                                        )
                                        animation.value = finalResult.value
                                        animation.velocity = finalResult.velocity
                                    } else {
                                        val intermediateResult = animation.spring.updateValues(
                                            animation.value, animation.velocity.toDouble(), deltaTime
                                        )
                                        animation.value = intermediateResult.value
                                        animation.velocity = intermediateResult.velocity
                                    }

                                    // The stepped value is clamped to minValue and maxValue before
                                    // the rest check, so an overshoot past a bound is measured
                                    // from the bound.
                                    animation.value = Math.min(Math.max(animation.value, animation.minValue), animation.maxValue)
                                    val spring = animation.spring
                                    // The animation counts as at rest only when both velocity and
                                    // distance to the final position are under the spring's
                                    // thresholds. Then the value snaps exactly onto the final
                                    // position.
                                    if (Math.abs(animation.velocity) < spring.velocityThreshold &&
                                        Math.abs(animation.value - spring.finalPosition.toFloat()) < spring.valueThreshold
                                    ) {
                                        animation.value = animation.spring.finalPosition.toFloat()
                                        animation.velocity = 0f
                                        isFinished = true
                                    } else {
                                        isFinished = false
                                    }
                                }
                                // The value is clamped again on every path, including the
                                // end-request snap, before it is written to the property.
                                animation.value = Math.max(Math.min(animation.value, animation.maxValue), animation.minValue)
                                animation.setPropertyValue(animation.value)
                                if (isFinished) {
                                    // A finished animation is taken out of the shared handler: its
                                    // delayed start entry goes, its slot in the callback list is
                                    // nulled, and listDirty marks the list for compaction after
                                    // the pass.
                                    animation.running = false
                                    val animationHandler = PhysicsAnimation.getAnimationHandler()
                                    animationHandler.delayedStartTimes.remove(animation)
                                    val handlerCallbacks = animationHandler.callbacks
                                    val removeIndex = handlerCallbacks.indexOf(animation)
                                    if (removeIndex >= 0) {
                                        handlerCallbacks[removeIndex] = null
                                        animationHandler.listDirty = true
                                    }
                                    // Resetting lastFrameTime to 0 and clearing startValueSet
                                    // means a restart begins with a fresh first frame.
                                    animation.lastFrameTime = 0L
                                    animation.startValueSet = false
                                    val endListeners = animation.endListeners
                                    // Any end listener still present fails the pass with a NullPointerException.
                                    for (j in 0 until endListeners.size) {
                                        if (endListeners[j] != null) {
                                            endListeners[j] as AnimationEndListener
                                            throw NullPointerException()
                                        }
                                    }
                                    // Drop the end listeners that were cleared.
                                    for (j in endListeners.size - 1 downTo 0) {
                                        if (endListeners[j] == null) {
                                            endListeners.removeAt(j)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    i++
                }

                // Null slots left by finished animations are removed back to front, so each
                // removal leaves the indices still to be checked unchanged.
                if (handler.listDirty) {
                    for (index in callbacks.size - 1 downTo 0) {
                        if (callbacks[index] == null) {
                            callbacks.removeAt(index)
                        }
                    }
                    // With no callbacks left on SDK 33 and up, the duration scale listener is
                    // unregistered and its holder cleared.
                    if (callbacks.size == 0 && Build.VERSION.SDK_INT >= 33) {
                        val listenerHolder = handler.scaleListenerHolder
                        ValueAnimator.unregisterDurationScaleChangeListener(listenerHolder.listener)
                        listenerHolder.listener = null
                    }
                    handler.listDirty = false
                }
                // The next frame callback is posted only while callbacks remain, so frames stop
                // once every animation has finished.
                if (callbacks.size > 0) {
                    val provider = handler.frameProvider
                    val frameCallback = FrameCallbackAdapter(handler.frameRunnable)
                    provider.choreographer.postFrameCallback(frameCallback)
                }
            }
            21 -> {
                val tracker = target as StateSettlingTracker
                // posted is cleared first, so this tracker can be posted again while this pass
                // runs.
                tracker.posted = false
                val behavior = tracker.behavior
                val dragHelper = behavior.viewDragHelper
                // Settling continues while the drag helper reports more movement. Otherwise, when
                // the state is 2 (settling), setStateInternal receives the target state.
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    tracker.continueSettlingToState(tracker.targetState)
                } else if (behavior.state == 2) {
                    behavior.setStateInternal(tracker.targetState)
                }
            }
            22 -> {
                val fragment = target as SavedStateFragment
                val manager = fragment.childManager
                val savedState = fragment.pendingState
                // The stored state is restored into the child manager's store and then cleared, so
                // it is applied only once.
                manager.stateStore.restore(savedState)
                fragment.pendingState = null
            }
            23 -> {
                // Any observer left in the record throws the error built from the iterator. An
                // empty record passes silently.
                val iterator = (target as FragmentRecord).observers.iterator()
                if (iterator.hasNext()) {
                    throw ErrorHelpers.unexpectedElement(iterator)
                }
            }
            24 -> {
                val delegate = target as EndIconDelegate
                delegate.refreshEndIcon(true)
            }
            25 -> {
                val delegate = target as DropdownDelegate
                // The popup state is read once, and that value both drives the end icon refresh
                // and is stored in popupShown, so the two stay in agreement.
                val isShowing = delegate.autoCompleteView.isPopupShowing
                delegate.refreshEndIcon(isShowing)
                delegate.popupShown = isShowing
            }
            // The text field's edit text must be present here, or the non-null assertion throws
            // NullPointerException.
            26 -> (target as TextInputLayout).editText!!.requestLayout()
            27 -> {
                InternalMapView.TAG
                val merc = target as InternalMapView
                // The redraw is posted to the map view's message queue as a MapRedrawRunnable with
                // argument 0, not run on the spot.
                merc.post(MapRedrawRunnable(merc, 0))
            }
        }
    }
}
