// Stand-in for Google Play services' LocationServices (not served here). The settings check reads
// Android's LocationManager: with the providers the requests need switched on it answers SUCCESS,
// with them off RESOLUTION_REQUIRED and the system location settings screen as the fix.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // The check is worked out at once from LocationManager on the calling thread, unlike
            // Play services, which asks its own service. isAlwaysShow is never read, and the fix
            // offered is the system location settings screen rather than Play services' in-app
            // dialog.
            Context context = client.getContext();
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> all = lm.getAllProviders();
            boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
            boolean netPresent = all.contains(LocationManager.NETWORK_PROVIDER);
            boolean gpsOn = gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean netOn = netPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean needGps = false;
            for (LocationRequest r : request.getLocationRequests()) {
                if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    needGps = true;
                }
            }
            boolean satisfied = needGps ? gpsOn : (gpsOn || netOn || request.getLocationRequests().isEmpty());
            Status status;
            if (satisfied) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS);
            } else if (gpsPresent || netPresent) {
                PendingIntent fix = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings are off", fix);
            } else {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no location provider", null);
            }
            return new PendingResult<>(new LocationSettingsResult(status,
                    new LocationSettingsStates(gpsPresent, gpsOn, netPresent, netOn)));
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
