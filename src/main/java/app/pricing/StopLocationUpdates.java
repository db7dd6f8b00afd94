/*
 * Function1 that ignores its argument, removes the listener from the location manager, and returns
 * Unit, so it fits Kotlin callbacks that take one argument.
 */
package app.pricing;

import android.location.LocationManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StopLocationUpdates implements Function1 {
    public final LocationManager locationManager;
    public final OneShotLocationListener listener;

    public StopLocationUpdates(LocationManager locationManager, OneShotLocationListener listener) {
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object obj) {
        this.locationManager.removeUpdates(this.listener);
        return Unit.INSTANCE;
    }
}
