package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.models.SearchConfig;

import org.json.JSONObject;

/**
 * Posts the user's position (empty strings clear it) with the nearby-search filter: age range,
 * the gender searched for and the gender the user is visible to. The result is the stored
 * configuration.
 */
public class UpdateLocationTask extends ApiTask<Void, SearchConfig> {
    private final String latitude;
    private final String longitude;
    private final int minAge;
    private final int maxAge;
    private final SearchConfig.Gender visibleGender;
    private final SearchConfig.Gender gender;

    public UpdateLocationTask(Context context, TaskCallback callback, String latitude, String longitude,
                              int minAge, int maxAge, SearchConfig.Gender visibleGender, SearchConfig.Gender gender) {
        super(context, callback);
        this.latitude = latitude;
        this.longitude = longitude;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.visibleGender = visibleGender;
        this.gender = gender;
    }

    @Override
    protected SearchConfig call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("latitude", latitude != null ? latitude : "");
        body.put("longitude", longitude != null ? longitude : "");
        body.put("min_age", minAge);
        body.put("max_age", maxAge);
        body.put("visible_gender", visibleGender != null ? visibleGender.name() : SearchConfig.Gender.Other.name());
        body.put("gender", gender != null ? gender.name() : SearchConfig.Gender.Other.name());
        JSONObject config = post("users/location", body).getJSONObject("config");
        SearchConfig result = new SearchConfig();
        result.setLatitude(config.optString("latitude", ""));
        result.setLongitude(config.optString("longitude", ""));
        result.setMinAge(config.optInt("min_age", minAge));
        result.setMaxAge(config.optInt("max_age", maxAge));
        result.setVisibleGender(SearchConfig.Gender.valueOf(config.optString("visible_gender", "Other")));
        result.setGender(SearchConfig.Gender.valueOf(config.optString("gender", "Other")));
        return result;
    }
}
