package app.tasks;

import app.api.ApiConnection;
import app.api.SignInSession;
import app.apiclient.ApiClient;
import app.appset.AppSetIdStore;
import app.common.AppUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.connection.ConnectionStatus;
import app.fragment.DialogHost;
import app.fragment.FragmentBase;
import app.fragment.FragmentRegistry;
import app.location.HomeLocationController;
import app.scroll.AutoScroller;
import app.scroll.RampScroller;
import app.sheet.SheetSettler;
import app.view.ViewSupport;
import app.webview.LatePrefetchJob;
import app.webview.PageLoadSession;
import app.webview.YandexWebViewRouter;
import app.widget.DropDownList;
import app.widget.ObjectHolder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.work.Worker;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.maplibre.android.log.Logger;

/**
 * Each kind selects a different target type; the cast in each case must match what the constructor
 * received. Any kind outside 0–21 treats target as an AppSetIdStore. The no-argument constructor
 * sets kind 7 with a null target, which does nothing.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public Object target;

    public CallbackRunnable() {
        this.kind = 7;
    }

    public CallbackRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Lock order is the dispatcher lock, then the source lock. Code that takes them in
                // the reverse order can deadlock against this.
                synchronized (((CanceledDispatcher) this.target).lock) {
                    CanceledDispatcher canceledDispatcher = (CanceledDispatcher) this.target;
                    OnCanceledListener canceledListener = canceledDispatcher.listener;
                    if (canceledListener != null) {
                        // The cast assumes the dispatcher's listener is a TaskForwarder; any other
                        // implementation throws ClassCastException.
                        CompletableTask source =
                                ((TaskForwarder) canceledListener).source;
                        synchronized (source.lock) {
                            // The first completion wins. A source that already has a result,
                            // exception or cancel is left alone, and its listeners are not drained
                            // again.
                            if (source.completed) {
                                return;
                            }
                            source.completed = true;
                            source.canceled = true;
                        }
                        // The drain still runs under the dispatcher lock, so the listeners it
                        // calls must not wait on that lock from another thread.
                        source.listeners.drain(source);
                    }
                }
                return;
            case 1:
                Worker worker = (Worker) this.target;
                // Any Throwable, Errors included, goes to the failure path instead of escaping the
                // runnable.
                try {
                    androidx.work.ListenableWorker.Result result = worker.doWork();
                    ((SettableFuture) ViewSupport.hidden(worker, "mFuture")).set(result);
                    return;
                } catch (Throwable throwable) {
                    ((SettableFuture) ViewSupport.hidden(worker, "mFuture")).setException(throwable);
                    return;
                }
            case 2:
                PageLoadSession pageLoadSession = (PageLoadSession) this.target;
                // The late prefetch starts only while the session is unfinished; a finished
                // session makes this a no-op.
                if (!pageLoadSession.finished.get()) {
                    BuildersKt.launch(
                            YandexWebViewRouter.scope,
                            EmptyCoroutineContext.INSTANCE,
                            CoroutineStart.DEFAULT,
                            new LatePrefetchJob(pageLoadSession));
                    return;
                }
                return;
            case 3:
                HomeLocationController homeLocationController = (HomeLocationController) this.target;
                // The refresh repeats every 15 s while active and not destroyed. Clearing active or
                // setting destroyed ends the loop at the next tick, because nothing reposts it.
                if (homeLocationController.getActive() && !homeLocationController.getDestroyed()) {
                    homeLocationController.refreshDisplay();
                    homeLocationController.getHandler().postDelayed(this, 15000L);
                    return;
                }
                return;
            case 4:
                SheetSettler settler = (SheetSettler) this.target;
                // Cleared first so that a new settle can be posted even while this one continues.
                settler.posted = false;
                BottomSheetBehavior behavior = settler.behavior;
                ViewDragHelper dragHelper = (ViewDragHelper) ViewSupport.hidden(behavior, "viewDragHelper");
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    settler.settleTo(settler.targetState);
                } else if (behavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    ViewSupport.callHidden(behavior, "setStateInternal", settler.targetState);
                }
                return;
            case 5:
                // Exceptions are logged and swallowed, so one failing task does not end the
                // executor's thread. Errors still propagate.
                try {
                    ((Runnable) this.target).run();
                    return;
                } catch (Exception e) {
                    AppUtils.logError("Executor", "Background execution failure.", e);
                    return;
                }
            case 6:
                AutoScroller autoScroller = (AutoScroller) this.target;
                if (autoScroller.animating) {
                    boolean needsReset = autoScroller.needsReset;
                    RampScroller scroller = autoScroller.scroller;
                    // A reset restarts the ramp at the current animation time. stopTime -1 means
                    // no stop has been requested yet.
                    if (needsReset) {
                        autoScroller.needsReset = false;
                        long startTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.stopTime = -1L;
                        scroller.deltaTime = startTime;
                        scroller.stopValue = 0.5f;
                    }
                    // Stops once the ramp-down after stopTime has fully elapsed, or as soon as the
                    // scroller no longer wants to animate.
                    if (scroller.stopTime > 0
                            && AnimationUtils.currentAnimationTimeMillis()
                            > scroller.stopTime + scroller.rampDownDuration
                            || !autoScroller.shouldAnimate()) {
                        autoScroller.animating = false;
                        return;
                    }
                    View view = autoScroller.target;
                    // Sends one ACTION_CANCEL to the view so it drops any touch gesture
                    // in progress before scrolling starts.
                    if (autoScroller.needsCancel) {
                        autoScroller.needsCancel = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // deltaTime is 0 only if start time was never set. Without this check, the
                    // first delta would be measured from time zero.
                    if (scroller.deltaTime == 0) {
                        throw new RuntimeException(
                                "Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float rampValue = scroller.getValueAt(currentAnimationTimeMillis);
                    long elapsed = currentAnimationTimeMillis - scroller.deltaTime;
                    scroller.deltaTime = currentAnimationTimeMillis;
                    // The factor 4r − 4r² peaks at r = 0.5 (giving 1.0) and is 0 at r = 0 and r =
                    // 1. For example, with 16 ms elapsed, r = 0.5 and velocity 10, the view
                    // scrolls 160 px.
                    autoScroller.scrollTargetBy(
                            (int) (elapsed * (rampValue * 4.0f + -4.0f * rampValue * rampValue) * scroller.velocity));
                    // loads the view helper's static state
                    WeakHashMap viewMap = ViewSupport.viewMap;
                    // Reposts for the next animation frame; the loop ends only through one of the
                    // returns above.
                    view.postOnAnimation(this);
                    return;
                }
                return;
            case 7:
                return;
            case 8:
                ViewSupport.callHidden(this.target, "setDragState", 0);
                return;
            case 9:
                DialogHost dialogHost = (DialogHost) this.target;
                dialogHost.dismissListener.onDismiss(dialogHost.dialog);
                return;
            case 10:
                FragmentBase fragment = (FragmentBase) this.target;
                // ensureAnimationInfo is called only when animationInfo already exists.
                if (fragment.animationInfo != null) {
                    fragment.ensureAnimationInfo();
                }
                return;
            case 11:
                ((FragmentRegistry) this.target).executePendingActions(true);
                return;

            case 12:
                View editText = (View) ViewSupport.hidden(ViewSupport.hidden(this.target, "endLayout"), "endIconView");
                // The click is performed first, then drawables jump straight to their final state.
                editText.performClick();
                editText.jumpDrawablesToCurrentState();
                return;
            case 13:
                String path = (String) this.target;
                try {
                    File file = new File(path);
                    // A path that does not exist is skipped silently. A failed delete and any
                    // exception are logged, never thrown.
                    if (file.exists()) {
                        if (file.delete()) {
                            Logger.d("Mbgl-FileUtils", "File deleted to save space: " + path);
                            return;
                        } else {
                            Logger.e("Mbgl-FileUtils", "Failed to delete file: " + path);
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    Logger.e("Mbgl-FileUtils", "Failed to delete file: ", e);
                    return;
                }
            case 14:
                DropDownList dropDownList = (DropDownList) this.target;
                // hoverResolver is cleared before the drawable state is refreshed.
                dropDownList.hoverResolver = null;
                dropDownList.drawableStateChanged();
                return;
            case 15:
                ActionMenuView menuView = (ActionMenuView) ViewSupport.hidden(this.target, "mMenuView");
                // Either the menu view or its presenter may be missing; in both cases nothing
                // happens.
                if (menuView != null) {
                    Object presenter = ViewSupport.hidden(menuView, "mPresenter");
                    if (presenter != null) {
                        ViewSupport.callHidden(presenter, "showOverflowMenu");
                    }
                }
                return;
            case 16:
                ((ApiConnection) this.target).handleConnected();
                return;
            case 17:
                // ObjectHolder.value must hold an ApiConnection. The message starts with the
                // runtime class name of its client.
                ApiClient client = ((ApiConnection) ((ObjectHolder) this.target).value).client;
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 18:
                ((SignInSession) this.target).listener.reportResult(new ConnectionStatus(4));
                return;
            case 19:
                Object fastScroller = this.target;
                int animationState = (int) ViewSupport.hidden(fastScroller, "mAnimationState");
                ValueAnimator valueAnimator = (ValueAnimator) ViewSupport.hidden(fastScroller, "mShowHideAnimator");
                // State 1 cancels the running animator first; state 2 does not. Both move to state
                // 3 and fade from the current animated value to 0 over 500 ms. Any other state is
                // left as it is.
                if (animationState != 1) {
                    if (animationState == 2) {
                        ViewSupport.setHidden(fastScroller, "mAnimationState", 3);
                        valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                        valueAnimator.setDuration(500);
                        valueAnimator.start();
                        return;
                    }
                    return;
                }
                valueAnimator.cancel();
                ViewSupport.setHidden(fastScroller, "mAnimationState", 3);
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            case 20:
                RecyclerView recyclerView = (RecyclerView) this.target;
                // Acts only when the first layout is complete and no layout is already pending.
                if ((boolean) ViewSupport.hidden(recyclerView, "mFirstLayoutComplete") && !recyclerView.isLayoutRequested()) {
                    if (!(boolean) ViewSupport.hidden(recyclerView, "mIsAttached")) {
                        recyclerView.requestLayout();
                        return;
                    } else if ((boolean) ViewSupport.hidden(recyclerView, "mLayoutSuppressed")) {
                        ViewSupport.setHidden(recyclerView, "mLayoutWasDefered", true);
                        return;
                    } else {
                        ViewSupport.callHidden(recyclerView, "consumePendingUpdateOperations");
                        return;
                    }
                }
                return;
            case 21:
                ViewSupport.callHidden(this.target, "checkForGaps");
                return;
            default:
                AppSetIdStore appSetIdStore = (AppSetIdStore) this.target;
                SharedPreferences preferences = AppSetIdStore.getPreferences(appSetIdStore.context);
                String lastUsedMessage = "Failed to clear app set ID last used time for App ";
                // -1 means no last-used time is stored; that ID never expires here. Otherwise the
                // expiry is the stored time plus 33,696,000,000 ms (390 days).
                long expiry = preferences.getLong("app_set_id_last_used_time", -1L);
                if (expiry != -1) {
                    expiry += 33696000000L;
                }
                if (expiry != -1 && System.currentTimeMillis() > expiry) {
                    SharedPreferences idPreferences = AppSetIdStore.getPreferences(appSetIdStore.context);
                    Context context = appSetIdStore.context;
                    // commit() writes synchronously, so its result is known here. Both removals
                    // are attempted, and a failure in either is only logged.
                    boolean commit = idPreferences.edit().remove("app_set_id").commit();
                    String tag = "AppSet";
                    if (!commit) {
                        String packageName = String.valueOf(context.getPackageName());
                        Log.e(tag, packageName.length() != 0 ? "Failed to clear app set ID generated for App ".concat(packageName) : new String("Failed to clear app set ID generated for App "));
                    }
                    if (!context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).edit().remove("app_set_id_last_used_time").commit()) {
                        String packageName = String.valueOf(context.getPackageName());
                        if (packageName.length() != 0) {
                            lastUsedMessage = lastUsedMessage.concat(packageName);
                        } else {
                            lastUsedMessage = new String(lastUsedMessage);
                        }
                        Log.e(tag, lastUsedMessage);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
