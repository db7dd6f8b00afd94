/*
 * Runnable whose work is chosen by kind: 0 asks for one network location fix for a waiting
 * coroutine, 1 steps a header fling animation frame by frame, 2 enables or disables WorkManager
 * constraint proxy receivers from intent extras and then finishes the broadcast, and any other
 * kind runs a Callable and posts its result to a Consumer on a Handler. The three Object fields
 * mean different things for each kind and are cast in run, so whoever builds the task must place
 * each object in the field that branch reads. The fields are public and mutable, so they can also
 * be filled after construction.
 */
package app.pricing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Consumer;
import androidx.work.Logger;
import androidx.work.impl.utils.PackageManagerHelper;

import behavior.HeaderBehavior;
import java.util.concurrent.Callable;
import kotlinx.coroutines.CancellableContinuation;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run; fixed at construction.
     */
    public final int kind;
    public Object third;
    public Object first;
    public Object second;

    public BackgroundTask() {
        this.kind = 3;
    }

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Places behavior in third, layout in first and view in second, which are the casts the kind 1
     * branch applies.
     */
    public BackgroundTask(HeaderBehavior behavior, CoordinatorLayout layout, View view) {
        this.kind = 1;
        this.third = behavior;
        this.first = layout;
        this.second = view;
    }

    @Override
    public final void run() {
        Object result = null;
        switch (this.kind) {
            case 0: {
                CancellableContinuation continuation = (CancellableContinuation) this.first;
                // A continuation that was already cancelled or resumed gets no location request.
                if (continuation.isActive()) {
                    try {
                        ((LocationManager) this.second)
                                .requestSingleUpdate("network", (OneShotLocationListener) this.third, Looper.getMainLooper());
                    } catch (SecurityException e) {
                        // A SecurityException means location permission is missing; resuming with
                        // null keeps the awaiting coroutine from hanging, and the second isActive
                        // check avoids resuming twice, which a CancellableContinuation rejects
                        // with an exception.
                        if (continuation.isActive()) {
                            continuation.resumeWith(null);
                        }
                    }
                }
                return;
            }
            case 1: {
                // continues the fling animation until the scroller is finished
                View view = (View) this.second;
                // With no view or no scroller the loop stops without reposting and without calling
                // onFlingFinished.
                if (view != null) {
                    HeaderBehavior behavior = (HeaderBehavior) this.third;
                    OverScroller scroller = behavior.scroller;
                    if (scroller != null) {
                        // computeScrollOffset advances the scroller to the current time and
                        // returns true while the fling is still running.
                        boolean computeScrollOffset = scroller.computeScrollOffset();
                        CoordinatorLayout layout = (CoordinatorLayout) this.first;
                        if (computeScrollOffset) {
                            behavior.setHeaderTopBottomOffset(layout, view, behavior.scroller.getCurrY());
                            // Reposts this same instance for the next animation frame, so the
                            // fling keeps stepping until the scroller reports it is finished.
                            view.postOnAnimation(this);
                        } else {
                            // Reached once, on the first frame after the scroller finishes.
                            behavior.onFlingFinished(layout, view);
                        }
                    }
                }
                return;
            }
            case 2: {
                // applies the requested enabled state of each constraint proxy receiver
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.third;
                Context context = (Context) this.second;
                Intent intent = (Intent) this.first;
                try {
                    // Each extra defaults to false, so a missing key disables that proxy receiver.
                    boolean batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    Logger.get();
                    // The proxy receivers are package-private in WorkManager, so they are named here.
                    PackageManagerHelper.setComponentEnabled(context, proxy("BatteryNotLowProxy"), batteryNotLow);
                    PackageManagerHelper.setComponentEnabled(context, proxy("BatteryChargingProxy"), batteryCharging);
                    PackageManagerHelper.setComponentEnabled(context, proxy("StorageNotLowProxy"), storageNotLow);
                    PackageManagerHelper.setComponentEnabled(context, proxy("NetworkStateProxy"), networkState);
                } finally {
                    // Finishing in finally releases the broadcast's pending result even when a
                    // component toggle throws.
                    pendingResult.finish();
                }
                return;
            }
            default: {
                // a failing call delivers null to the consumer
                try {
                    // Any Exception from call leaves result null, so the consumer receives null
                    // rather than the error.
                    result = ((Callable) this.first).call();
                } catch (Exception e) {
                }
                Consumer consumer = (Consumer) this.second;
                // The effectively final copy lets the posted lambda capture the value; the
                // consumer runs on the Handler's thread, not on the one that ran call.
                Object reply = result;
                ((Handler) this.third).post(() -> consumer.accept(reply));
                return;
            }
        }
    }

    /** WorkManager's ConstraintProxy receiver of that name. */
    private static Class<?> proxy(String name) {
        try {
            // For example proxy("NetworkStateProxy") loads ConstraintProxy$NetworkStateProxy, the
            // nested class name; if the class is absent, the ClassNotFoundException is rethrown as
            // an IllegalStateException.
            return Class.forName("androidx.work.impl.background.systemalarm.ConstraintProxy$" + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
