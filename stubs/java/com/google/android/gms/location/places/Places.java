// Stand-in for the Google Play services Places API (not served here): the API tokens a GoogleApiClient
// is built with. No place data is served here.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API");

    private Places() {
    }
}
