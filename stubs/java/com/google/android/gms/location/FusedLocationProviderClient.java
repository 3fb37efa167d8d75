// Stand-in for Google Play services' fused location provider (not served here). It is fed by Android's
// own LocationManager: a request first delivers the freshest last known location of the enabled
// providers, then forwards the providers' updates until the callback is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Priorities map to platform providers (HIGH_ACCURACY to GPS and network, NO_POWER to passive
     * only, the rest to network then GPS) instead of Play services' fused sources.
     */
    private static List<String> providersFor(LocationRequest request) {
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return java.util.Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        }
        if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
            return Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
        }
        return java.util.Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
    }

    /** The freshest last known location of all providers; needs the location permission. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            source.setResult(freshestKnown(manager().getAllProviders()));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private Location freshestKnown(List<String> providers) {
        LocationManager lm = manager();
        Location best = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // A null looper means the main thread here, while Play services then calls back on the
        // calling thread's looper.
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final LocationManager lm = manager();
        removeListener(callback);
        try {
            List<String> providers = providersFor(request);
            final Location known = freshestKnown(providers);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (listeners.get(callback) == this) {
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(callback, listener);
            boolean anyEnabled = false;
            for (String provider : providers) {
                if (lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider)) {
                    anyEnabled = true;
                    // The fastest interval is the only rate limit and getInterval is never read,
                    // whereas Play services aims for the interval and uses the fastest one only as
                    // a cap.
                    lm.requestLocationUpdates(provider, Math.max(request.getFastestInterval(), 0L), 0f, listener, handler.getLooper());
                }
            }
            final boolean available = anyEnabled || known != null;
            final LocationListener posted = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(callback) != posted) {
                        return;
                    }
                    callback.onLocationAvailability(new LocationAvailability(available));
                    if (known != null) {
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(known)));
                    }
                }
            });
            source.setResult(null);
        } catch (SecurityException e) {
            removeListener(callback);
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private void removeListener(LocationCallback callback) {
        LocationListener old = listeners.remove(callback);
        if (old != null) {
            manager().removeUpdates(old);
        }
    }
}
