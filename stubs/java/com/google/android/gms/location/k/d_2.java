// Stand-in for a Google Play services Places class known to the code only by its shrunk name
// (not served here): its two API tokens are the Places API tokens.
package com.google.android.gms.location.k;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.places.Places;

public final class d_2 {
    public static final Api<Api.ApiOptions.NoOptions> c = Places.GEO_DATA_API;
    public static final Api<Api.ApiOptions.NoOptions> d = Places.PLACE_DETECTION_API;

    private d_2() {
    }
}
