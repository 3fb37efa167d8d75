/*
 * Lets the user pick a place on a Google map and send it back to the caller, or only shows a place
 * passed in under the "location" extra. A pick comes from a map tap, a Places autocomplete result
 * or a one-shot fused location fix. Taps and fixes are reverse geocoded into a PlaceInfo. The pick
 * is kept in selectedLocation, with mapMarker as its single marker and the detail panel showing
 * its name and address. The GoogleApiClient is built in onCreate, connected in onStart and
 * disconnected in onStop. Once it is connected and both location permissions are held, the current
 * position is fetched if nothing is picked yet, and the done button returns the pick with
 * RESULT_OK.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.elnetec.R;
import com.elnetec.model.PlaceInfo;
import com.elnetec.utils.JidUtils;
import com.elnetec.utils.LocaleUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareLocationActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.k.f.b_2, GoogleMap.OnMapClickListener {

    /**
     * The current pick. It is null until one is found, restored or passed in, and goes back to
     * null when a tapped point cannot be geocoded. It is saved across recreation and is what the
     * done button returns.
     */
    PlaceInfo selectedLocation;
    /**
     * Null until onMapReady runs, so every use of the map outside the map's own callbacks is
     * guarded by a null check.
     */
    GoogleMap map;
    View detailLayout;
    TextView nameView;
    TextView addressView;
    TextView searchField;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    /**
     * At most one marker for the pick. A tap replaces it and an autocomplete result moves it.
     * While it exists, a location fix does not overwrite the pick.
     */
    Marker mapMarker;
    /**
     * Delivers position fixes to locationCallback. It is created together with apiClient in
     * setupClients.
     */
    FusedLocationProviderClient locationClient;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if(map!= null) {
            // The blue location layer is turned on only when both fine and coarse permission are
            // held. Otherwise both are requested with code 13, and the answer is handled in
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                map.setMyLocationEnabled(true);
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},13);
            }
            // A preset, restored or already found location gets a titled marker, the detail panel
            // and a camera at zoom 16. The click listener is registered only when no location was
            // passed in, so a shown location cannot be replaced by tapping.
            if (selectedLocation != null) {
                LatLng latLng = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
                mapMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(selectedLocation.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                showLocationDetail(selectedLocation);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
            if (getIntent().getSerializableExtra("location") == null) {
                map.setOnMapClickListener(this);
            }
            // Returning false below lets the map also run its default my-location action. Updates
            // are requested here only when the GPS provider is off. In that case the settings
            // check can also bring up the system location dialog.
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    //get current location
                    if (ActivityCompat.checkSelfPermission(ShareLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(ShareLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                        if (!isGpsEnabled()){
                            ShareLocationActivity.this.requestLocationUpdates();
                        }
                    }else {
                        ActivityCompat.requestPermissions(ShareLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},13);
                    }
                    return false;
                }
            });
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            View mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
            //location of my location button
            try {
                // Finds the view with id 2 in the parent of the view with id 1 inside the map
                // fragment's view. It moves that view to the bottom-right corner with 30 px right
                // and bottom margins. If any lookup returns null, the NullPointerException is
                // caught and the layout is left as it was.
                View locationButton = ((View) mapView.findViewById(1).getParent()).findViewById(2);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.setMargins(0, 0, 30, 30);
            }catch (NullPointerException e){

            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap starts a new pick, so the search text and any old marker are cleared before
        // geocoding.
        searchField.setText("");
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
        // If geocoding fails, the pick becomes null and the panel is hidden. The done button then
        // does nothing until another pick is made, because no marker is left either.
        selectedLocation = resolveAddress(latLng);
        if (selectedLocation != null) {
            // Unlike a passed-in or restored location, the marker for a tap carries no title.
            mapMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
            showLocationDetail(selectedLocation);
        }else{
            detailLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Checks only the GPS provider. A device with network location on but GPS off counts as
     * disabled here.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_location;
    }

    /**
     * Handles a single fix and then unregisters itself, so each requestLocationUpdates call moves
     * the camera at most once. The fix becomes the pick only while no marker exists, so it never
     * replaces a tap or autocomplete result that is already marked.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // getLastLocation gives the newest fix in the delivered batch.
            LatLng latLng = new LatLng(result.getLastLocation().getLatitude(), result.getLastLocation().getLongitude());
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
            if (mapMarker == null) {
                selectedLocation = resolveAddress(latLng);
                if (selectedLocation != null) {
                    // Before the map is ready, onMapReady adds the marker for the selection.
                    if (map != null) {
                        mapMarker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                    }
                    showLocationDetail(selectedLocation);
                }else{
                    // A fix that cannot be geocoded clears the pick and hides the panel. mapMarker
                    // stays null, so a later fix can try again.
                    detailLayout.setVisibility(View.GONE);
                }
            }

            locationClient.removeLocationUpdates(this);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {

        }
    };

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Hands the PlaceInfo back to the caller under the "location" extra with RESULT_OK, then
     * closes the screen.
     */
    private void returnResult(PlaceInfo place) {
        Intent data = new Intent();
        data.putExtra("location", place);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reverse geocodes a point with the app locale and builds a PlaceInfo from the first match. It
     * returns null when the lookup throws, finds nothing, or the match has no address lines. The
     * name is the feature name unless JidUtils.isIgnorable rejects it; otherwise it is built from
     * street number and street. For example, "12" and "Main St" give "12 Main St", only "Main St"
     * gives "Main St", and only "12" gives "12 ". The name may end up empty.
     */
    private PlaceInfo resolveAddress(LatLng latLng) {
        Geocoder geocoder = new Geocoder(this, LocaleUtils.getLocale());
        List<Address> addresses = null;

        try {
            // Asks for at most one result. An I/O failure or an out-of-range coordinate is logged
            // and treated as no result.
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (IOException | IllegalArgumentException ioException) {
            Log.e("Error", "", ioException);
        }
        if (addresses == null || addresses.size() == 0) {
            return null;

        }

        Address address = addresses.get(0);
        ArrayList<String> addressFragments = new ArrayList<String>();

        // getMaxAddressLineIndex is -1 when the match has no lines. The loop is then skipped, and
        // the empty list is caught below.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressFragments.add(address.getAddressLine(i));
        }

        String name = "";
        if (address.getFeatureName() != null && !JidUtils.isIgnorable(address.getFeatureName())) {
            name += address.getFeatureName();
        }
        if (name.length() == 0) {
            if (address.getSubThoroughfare() != null) {
                name += address.getSubThoroughfare();
            }
            if (name.length() != 0) {
                name += " ";
            }
            if (address.getThoroughfare() != null) {
                name += address.getThoroughfare();
            }
        }

        // Unlike an empty geocoder reply, this case also shows a message to the user. For lines
        // "A" and "B", the address becomes "A, B".
        if (addressFragments.size() == 0) {
            showMessage(R.string.msg_fail_getting_location_detail);
            return null;
        }
        return new PlaceInfo(name, (TextUtils.join(", ", addressFragments)), latLng.latitude, latLng.longitude);
    }

    /**
     * Makes the panel visible. Callers hide it themselves when a pick fails.
     */
    private void showLocationDetail(PlaceInfo place) {
        detailLayout.setVisibility(View.VISIBLE);
        nameView.setText(place.getName());
        addressView.setText(place.getAddress());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the pick across recreation. onCreate reads this value before it looks at the
        // intent extra.
        outState.putSerializable("location", selectedLocation);
        super.onSaveInstanceState(outState);
    }

    /**
     * The back key is swallowed. This code closes the screen only through the left button or by
     * returning a result.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extra, so a recreated screen keeps the latest pick.
        // initViews runs after selectedLocation is set, and it builds apiClient before onStart
        // connects it.
        if (savedInstanceState != null) {
            selectedLocation = (PlaceInfo) savedInstanceState.getSerializable("location");
        } else if (getIntent().hasExtra("location")) {
            selectedLocation = (PlaceInfo) getIntent().getSerializableExtra("location");
        }
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
        // Code 13 is used by every permission request in this activity. The check reads the
        // current permission state rather than grantResults. A fix is fetched only when the map is
        // ready and nothing is picked or marked yet.
        if(permissionCode == 13) {
            if (map != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                if (mapMarker == null && selectedLocation == null) {
                    requestLocationUpdates();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so denied permissions are asked for again each time the screen
        // comes back.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED ){
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},13);
        }
    }

    @Override
    protected void onStart() {
        // apiClient must already exist here. setupClients builds it from onCreate, which runs
        // before onStart.
        apiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // After the next connect, onConnected runs again and rebuilds locationRequest.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // locationRequest is created only here, with a 10 s interval, a 5 s fastest interval and
        // high accuracy. requestLocationUpdates depends on it and does nothing unless apiClient is
        // connected.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            // The current position is fetched only for an empty screen, so a passed-in, restored
            // or already chosen place is kept.
            if (mapMarker == null && selectedLocation == null) {
                requestLocationUpdates();
            }
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 is the Places autocomplete overlay launched from the search bar.
        super.onActivityResult(requestCode, resultCode, data);
        afterActivityResult();
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                // The pick is set even when the map is not ready yet. In that case onMapReady
                // later adds its marker, panel and camera move.
                selectedLocation = new PlaceInfo(place.getName().toString(), place.getAddress().toString(), place.getLatLng().latitude, place.getLatLng().longitude);

                if (map != null) {
                    LatLng latLng = place.getLatLng();
                    // The existing marker is moved rather than replaced, which keeps a single
                    // marker on the map.
                    if (mapMarker != null) {
                        mapMarker.setPosition(latLng);
                    } else {
                        mapMarker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                    }

                    showLocationDetail(selectedLocation);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                }
                searchField.setText(place.getName());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);

            }
        }
    }

    /**
     * Does nothing unless apiClient is connected. It checks the device settings against
     * locationRequest and, when a change is needed, asks the system to show its dialog with code
     * 102. Without waiting for that check, it registers locationCallback for updates. That
     * registration needs only coarse permission here.
     */
    private void requestLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(ShareLocationActivity.this, 102);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;

                    }

                }
            });

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    /**
     * Called first in initViews from onCreate, so the client exists before onStart connects it.
     * Connection results come back to onConnected and onConnectionFailed in this activity.
     */
    private void setupClients() {
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                addApi(Places.GEO_DATA_API).
                addApi(Places.PLACE_DETECTION_API).
                build();

        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * The map loads asynchronously and is reported to onMapReady later. For that reason, the views
     * used by the map callbacks are looked up here right after the request is made.
     */
    public void initViews() {
        setupClients();
        setTitleText(getIntent().getStringExtra("title"));
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        searchField = findViewById(R.id.tv_search);
        detailLayout = findViewById(R.id.layout_location_detail);
        nameView = findViewById(R.id.tv_location_name);
        addressView = findViewById(R.id.tv_location_address);
        // Only a location passed in is display-only; a pick restored from saved state stays editable.
        if (getIntent().getSerializableExtra("location") != null) {
            findViewById(R.id.layout_map_search).setVisibility(View.GONE);
        } else {
            findViewById(R.id.search_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                .build(ShareLocationActivity.this);
                        // The overlay's result arrives in onActivityResult.
                        startActivityForResult(intent, 101);
                    } catch (GooglePlayServicesRepairableException e) {
                        // TODO: Handle the error.
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Done returns the pick. If only a marker exists, it geocodes the marker's position
            // again. Nothing happens if both are missing or geocoding fails.
            setRightButton(R.mipmap.ic_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedLocation != null) {
                        returnResult(selectedLocation);
                    } else if (mapMarker != null) {
                        PlaceInfo place = resolveAddress(mapMarker.getPosition());
                        if (place != null) {
                            returnResult(place);
                        }
                    }
                }
            });
        }

        // Tapping the panel recentres the camera on the pick at zoom 16.
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLocation != null && map != null) {
                    LatLng latLng = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                }
            }
        });
    }
}
