/*
 * Shows a paged list of users near the device, fetched 20 at a time by LoadNearbyUsersTask. When
 * the activity starts, the Google API client connects, and onConnected builds a high-accuracy
 * request. With both location permissions granted, it checks the location settings and asks for
 * updates. The first fix is posted with the current filters by UpdateLocationTask, whose returned
 * SearchConfig replaces configs and reloads page 1. The filter screen is launched with request
 * code 100, and the configs it returns reset the list. The overflow button instead posts empty
 * coordinates and closes the screen once that succeeds. The flags loading, locationReceived and
 * clearingLocation decide which branch each task callback takes.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.models.SearchConfig;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.LoadNearbyUsersTask;
import com.elnetec.tasks.UpdateLocationTask;
import com.elnetec.widget.adapters.UserListAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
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
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;

public class NearbyActivity extends BaseActivity implements TaskCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    RecyclerView recyclerView;
    UserListAdapter adapter;
    LinearLayoutManager layoutManager;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    FusedLocationProviderClient locationClient;
    View progressBar;
    TextView filterText;
    /**
     * Last page number received from LoadNearbyUsersTask; the scroll listener asks for page + 1.
     */
    int page;

    /**
     * True from a list task's start until its completion or any failure; while it is set, the
     * scroll listener requests no further pages.
     */
    boolean loading;

    /**
     * Set by the first fix and never cleared, so later reconnects in onConnected skip asking for a
     * location again.
     */
    boolean locationReceived;

    /**
     * Marks the running UpdateLocationTask as the empty-coordinate post. Its start then shows the
     * blocking progress, and its success finishes the activity.
     */
    boolean clearingLocation;

    SearchConfig configs;

    /**
     * Builds the client but does not connect it; onStart connects and onStop disconnects. The
     * fused client created alongside it delivers the actual updates.
     */
    private void initLocationClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        builder.addApi(Places.GEO_DATA_API);
        builder.addApi(Places.PLACE_DETECTION_API);
        apiClient = builder.build();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Depends on onConnected having set locationRequest, and does nothing while the client is
     * disconnected.
     */
    private void requestLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    result.getLocationSettingsStates();
                    Status status = result.getStatus();
                    // Only RESOLUTION_REQUIRED is acted on, by starting the system dialog with
                    // request code 102; success and every other status fall through with no
                    // action.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings can be fixed by asking the user
                            try {
                                status.startResolutionForResult(NearbyActivity.this, 102);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
            });
            // Updates are requested right after the settings check is sent, not inside its
            // callback, so they do not wait for the outcome of that dialog.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only one location fix is needed
            locationClient.removeLocationUpdates(this);
            locationReceived = true;
            // getLastLocation is the newest fix in the batch; its coordinates go to the server as
            // strings together with the current filters.
            Location loc = locationResult.getLastLocation();
            UpdateLocationTask task = new UpdateLocationTask(
                    NearbyActivity.this,
                    NearbyActivity.this,
                    String.valueOf(loc.getLatitude()),
                    String.valueOf(loc.getLongitude()),
                    configs.getMinAge(),
                    configs.getMaxAge(),
                    configs.getVisibleGender(),
                    configs.getGender());
            task.execute();

        }
    };

    public void initViews() {
        setToolbarTitle(R.string.txt_people_near_your);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The client is created here so that onStart, which runs after onCreate, has one to
        // connect.
        initLocationClient();


        setRightButton(R.drawable.ic_action_more_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyActivity.this);
                builder.setMessage(R.string.msg_clear_location);
                builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before execute so that onTaskStarted, onTaskCompleted and
                        // onTaskFailed can tell this post apart from the one sent for a new fix.
                        clearingLocation = true;
                        UpdateLocationTask task = new UpdateLocationTask(
                                NearbyActivity.this,
                                NearbyActivity.this,
                                "",
                                "",
                                configs.getMinAge(),
                                configs.getMaxAge(),
                                configs.getVisibleGender(),
                                configs.getGender());
                        task.execute();
                    }
                });
                builder.setNegativeButton(R.string.txt_no, null);
                builder.create().show();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progress_bar);
        filterText = (TextView) findViewById(R.id.tv_filter);
        // Builds the filter summary, for example the female label followed by ", 18  - 35"; any
        // gender besides Male and Female uses the "all" label. onActivityResult repeats this for
        // new configs.
        String gender = getString(configs.getGender() == SearchConfig.Gender.Male ? R.string.txt_gender_male : configs.getGender() == SearchConfig.Gender.Female ? R.string.txt_gender_female : R.string.txt_all);
        gender += ", " + configs.getMinAge() + "  - " + configs.getMaxAge();
        filterText.setText(gender);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        adapter = new UserListAdapter(new ArrayList<Contact>(), new UserListAdapter.UserClickListener() {
            @Override
            public void onUserClick(Contact contact, int position) {
                Intent intent = new Intent(NearbyActivity.this, UserInforActivity.class);
                intent.putExtra("user", contact);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int firstVisible, visibleCount, totalCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // firstVisible advances only on downward scrolls, so scrolling up keeps the
                // earlier value.
                if (dy > 0) {
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                }
                totalCount = layoutManager.getItemCount();
                visibleCount = layoutManager.getChildCount();

                // Load the next page of 20 when the end of a full page is reached
                if (!loading && adapter.getItemCount() % 20 == 0) {
                    // For example, with 40 items loaded, first visible 32 and 8 visible, 32 + 8 >=
                    // 40, so page + 1 = 3 is requested. A short last page, such as 37 items, fails
                    // the modulo test and ends paging.
                    if (firstVisible + visibleCount >= totalCount) {
                        LoadNearbyUsersTask task = new LoadNearbyUsersTask(NearbyActivity.this, NearbyActivity.this, page + 1, 20);
                        task.execute();
                    }
                }
            }
        });
        // The first page loads at once, before any location fix; a completed UpdateLocationTask
        // loads page 1 again.
        LoadNearbyUsersTask task = new LoadNearbyUsersTask(this, this, 1, 20);
        task.execute();
        findViewById(R.id.btn_configs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NearbyActivity.this, NearByFilterActivity.class);
                intent.putExtra("configs", configs);
                // Request code 100 is the one onActivityResult handles.
                startActivityForResult(intent, 100);
            }
        });
        findViewById(R.id.btn_complete_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NearbyActivity.this, EditProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // The list progress bar shows only for an empty list; later pages load without it.
        if (task instanceof LoadNearbyUsersTask) {
            loading = true;
            progressBar.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else if (task instanceof UpdateLocationTask) {
            // Posting a fix shows no progress; only the clear-location post blocks the screen.
            if (clearingLocation) showProgress(true);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        // Resets the state for both task types, since the failed task's type is not checked.
        showProgress(false);
        showError(error);
        loading = false;
        clearingLocation = false;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        if (task instanceof LoadNearbyUsersTask) {
            progressBar.setVisibility(View.GONE);
            List<Contact> nearbies = (List<Contact>) data;
            // The task's own page number decides between replacing and appending: page 1 replaces
            // the list, and later pages append to it.
            page = ((LoadNearbyUsersTask) task).getPage();
            if (page == 1) {
                adapter.setItems(nearbies);
            } else {
                adapter.addItems(nearbies);
            }
            loading = false;
        } else if (task instanceof UpdateLocationTask) {
            showProgress(false);
            if (clearingLocation) {
                // Success of the empty-coordinate post closes the screen.
                finish();
            } else {
                // The stored config now holds the posted position, which the filter screen sends
                // back with its edits.
                configs = (SearchConfig) data;
                LoadNearbyUsersTask firstPage = new LoadNearbyUsersTask(this, this, 1, 20);
                firstPage.execute();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_nearby;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (!locationReceived) {
            // Asks for fixes every 5000 ms at high accuracy; the callback removes itself after the
            // first one.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(5000L);
            locationRequest.setFastestInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Both fine and coarse permission must already be granted, and nothing here asks for
            // them. Without them no updates are requested, and the list keeps its first load.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the filter screen (code 100) is handled; cancelling that screen
        // keeps the current list and filters.
        if (resultCode == RESULT_OK && requestCode == 100) {
            configs = (SearchConfig) data.getSerializableExtra("configs");
            String gender = getString(configs.getGender() == SearchConfig.Gender.Male ? R.string.txt_gender_male : configs.getGender() == SearchConfig.Gender.Female ? R.string.txt_gender_female : R.string.txt_all);
            gender += ", " + configs.getMinAge() + "  - " + configs.getMaxAge();
            filterText.setText(gender);
            // The list is emptied before page 1 is fetched, so onTaskStarted shows the progress
            // bar.
            adapter.setItems(new ArrayList<Contact>());
            LoadNearbyUsersTask task = new LoadNearbyUsersTask(this, this, 1, 20);
            task.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = (SearchConfig) getIntent().getSerializableExtra("configs");
        initViews();
    }


    @Override
    protected void onStart() {
        // Connecting leads to onConnected, which asks for a fix unless one was already received.
        apiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A fix still awaited is asked for again by onConnected after onStart reconnects.
        locationClient.removeLocationUpdates(locationCallback);
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // Request code 10 with a granted first permission redraws the screen through
                // refreshViews.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshViews();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The complete-profile button shows only while the own contact has an empty first name.
        // This is checked on every resume, so the button hides after returning from
        // EditProfileActivity with a name set.
        if (TextUtils.isEmpty(ElneTecApplication.getOwnContact(this).getFirstName())) {
            findViewById(R.id.btn_complete_profile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_complete_profile).setVisibility(View.GONE);
        }
    }
}
