// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): the social
// endpoints (user search, follow, followers/following, profile, nearby users and location, SMS
// invitations) that the tasks in com.elnetec.task, com.elnetec.tasks and com.elnetec.h call.
// Answers are computed from the server's users and from this area's stores:
// "follows" (user id -> set of followed user ids) and "locations" (user id -> search config).
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SocialEndpoints {

    static final int PAGE_SIZE = 20;
    /** Users farther away than this are not "nearby". */
    static final double NEARBY_KM = 50;

    private SocialEndpoints() {
    }

    public static void install(BackendServer server) {
        // ContactSearchTask: {keyword} -> {items: [user]}; matches name, username or phone.
        server.register("users/search", request -> {
            JSONObject me = request.requireUser();
            String keyword = request.require("keyword").toLowerCase(Locale.ROOT).trim();
            JSONArray items = new JSONArray();
            for (JSONObject user : sortedUsers(request.server)) {
                if (idOf(user).equals(idOf(me))) {
                    continue;
                }
                if (matches(user, keyword)) {
                    items.put(publicUser(request.server, user, me));
                }
            }
            return items;
        });

        // FollowTask: {user_id, follow} -> {followed}.
        server.register("users/follow", request -> {
            JSONObject me = request.requireUser();
            String target = request.require("user_id");
            if (target.equals(idOf(me))) {
                throw new BackendServer.Failure(400, 400, "You cannot follow yourself");
            }
            userOrFail(request.server, target);
            Set<String> followed = follows(request.server, idOf(me));
            boolean follow = request.body.optBoolean("follow", true);
            if (follow) {
                followed.add(target);
            } else {
                followed.remove(target);
            }
            return new JSONObject().put("followed", followed.contains(target));
        });

        // LoadFollowersTask / LoadFollowingTask: {user_id, page} -> {items: [user], page}.
        server.register("users/followers", request -> {
            JSONObject me = request.requireUser();
            String userId = request.require("user_id");
            int page = Math.max(1, request.body.optInt("page", 1));
            List<JSONObject> all = followersOf(request.server, userId);
            return new JSONObject().put("items", page(request.server, all, page, me)).put("page", page);
        });
        server.register("users/following", request -> {
            JSONObject me = request.requireUser();
            String userId = request.require("user_id");
            int page = Math.max(1, request.body.optInt("page", 1));
            List<JSONObject> all = followingOf(request.server, userId);
            return new JSONObject().put("items", page(request.server, all, page, me)).put("page", page);
        });

        // LoadProfileTask: {user_id} -> {user, tweet_count, follower_count, following_count,
        // tweets (newest first page), followers, following (first pages)}.
        server.register("users/profile", request -> {
            JSONObject me = request.requireUser();
            JSONObject user = userOrFail(request.server, request.require("user_id"));
            String userId = idOf(user);
            List<JSONObject> followers = followersOf(request.server, userId);
            List<JSONObject> following = followingOf(request.server, userId);
            List<JSONObject> tweets = FeedEndpoints.tweetsOf(request.server, Collections.singletonList(userId), Long.MAX_VALUE);
            JSONArray tweetPage = new JSONArray();
            for (int i = 0; i < tweets.size() && i < PAGE_SIZE; i++) {
                tweetPage.put(FeedEndpoints.publicTweet(request.server, tweets.get(i), me));
            }
            return new JSONObject()
                    .put("user", publicUser(request.server, user, me))
                    .put("tweet_count", tweets.size())
                    .put("follower_count", followers.size())
                    .put("following_count", following.size())
                    .put("tweets", tweetPage)
                    .put("followers", page(request.server, followers, 1, me))
                    .put("following", page(request.server, following, 1, me));
        });

        // UpdateLocationTask: {latitude, longitude, min_age, max_age, visible_gender, gender} ->
        // {config}. Empty coordinates clear the caller's location.
        server.register("users/location", request -> {
            JSONObject me = request.requireUser();
            JSONObject config = new JSONObject()
                    .put("latitude", request.body.optString("latitude", ""))
                    .put("longitude", request.body.optString("longitude", ""))
                    .put("min_age", request.body.optInt("min_age", 18))
                    .put("max_age", request.body.optInt("max_age", 99))
                    .put("visible_gender", request.body.optString("visible_gender", "Other"))
                    .put("gender", request.body.optString("gender", "Other"));
            request.server.store("locations").put(idOf(me), config);
            return new JSONObject().put("config", config);
        });

        // LoadNearbyUsersTask: {page, limit} -> {items: [user with distance_km], page}. Users
        // within NEARBY_KM of the caller's last location, nearest first, who match the caller's
        // search gender and age range and whose own visibility setting admits the caller.
        server.register("users/nearby", request -> {
            JSONObject me = request.requireUser();
            int page = Math.max(1, request.body.optInt("page", 1));
            int limit = Math.max(1, request.body.optInt("limit", PAGE_SIZE));
            Map<String, Object> locations = request.server.store("locations");
            JSONObject mine = (JSONObject) locations.get(idOf(me));
            List<JSONObject> found = new ArrayList<>();
            if (mine != null && hasPosition(mine)) {
                for (Map.Entry<String, Object> entry : locations.entrySet()) {
                    if (entry.getKey().equals(idOf(me))) {
                        continue;
                    }
                    JSONObject theirs = (JSONObject) entry.getValue();
                    JSONObject user = request.server.users().get(entry.getKey());
                    if (user == null || !hasPosition(theirs)) {
                        continue;
                    }
                    double km = distanceKm(mine, theirs);
                    if (km > NEARBY_KM || !admits(mine, user) || !visibleTo(theirs, me)) {
                        continue;
                    }
                    JSONObject item = publicUser(request.server, user, me);
                    item.put("distance_km", Math.round(km * 10) / 10.0);
                    found.add(item);
                }
            }
            found.sort((a, b) -> Double.compare(a.optDouble("distance_km"), b.optDouble("distance_km")));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
                items.put(found.get(i));
            }
            return new JSONObject().put("items", items).put("page", page);
        });

        // SmsInviteTask: {language} -> {body}: the invitation text in that language (English when
        // the language has no text here), with the inviter's name and the invite link.
        server.register("invites/sms", request -> {
            JSONObject me = request.requireUser();
            String language = request.body.optString("language", "en").toLowerCase(Locale.ROOT);
            String template;
            switch (language.length() >= 2 ? language.substring(0, 2) : language) {
                case "nl":
                    template = "{0} nodigt je uit voor Elnetec. Download de app: {1}";
                    break;
                case "de":
                    template = "{0} l\u00e4dt dich zu Elnetec ein. Lade die App herunter: {1}";
                    break;
                case "fr":
                    template = "{0} vous invite sur Elnetec. T\u00e9l\u00e9chargez l'application : {1}";
                    break;
                case "es":
                    template = "{0} te invita a Elnetec. Descarga la aplicaci\u00f3n: {1}";
                    break;
                default:
                    template = "{0} invites you to Elnetec. Get the app: {1}";
            }
            String link = "https://chatapp.example/invite/" + idOf(me);
            return new JSONObject().put("body", template.replace("{0}", displayName(me)).replace("{1}", link));
        });
    }

    static String idOf(JSONObject user) {
        String id = user.optString("id", "");
        return id.isEmpty() ? user.optString("user_id", "") : id;
    }

    static String displayName(JSONObject user) {
        String name = (user.optString("first_name", "") + " " + user.optString("last_name", "")).trim();
        if (name.isEmpty()) {
            name = user.optString("name", "");
        }
        return name.isEmpty() ? user.optString("username", idOf(user)) : name;
    }

    static JSONObject userOrFail(BackendServer server, String userId) throws BackendServer.Failure {
        JSONObject user = server.users().get(userId);
        if (user == null) {
            user = server.findUser("username", userId);
        }
        if (user == null) {
            throw new BackendServer.Failure(404, 404, "Unknown user: " + userId);
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    static Set<String> follows(BackendServer server, String userId) {
        return (Set<String>) server.store("follows").computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    /** A copy of the user for other clients: no secrets, plus follow state seen by the caller. */
    static JSONObject publicUser(BackendServer server, JSONObject user, JSONObject caller) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.contains("password") || key.contains("token") || key.contains("access_key")) {
                copy.remove(key);
            }
        }
        String id = idOf(user);
        boolean self = caller != null && id.equals(idOf(caller));
        copy.put("followed", caller != null && follows(server, idOf(caller)).contains(id));
        copy.put("can_follow", !self);
        return copy;
    }

    static List<JSONObject> sortedUsers(BackendServer server) {
        List<JSONObject> users = new ArrayList<>(server.users().values());
        users.sort((a, b) -> displayName(a).compareToIgnoreCase(displayName(b)));
        return users;
    }

    private static boolean matches(JSONObject user, String keyword) {
        String[] fields = {"first_name", "last_name", "name", "username", "phone", "phone_number"};
        String digits = keyword.replaceAll("[^0-9]", "");
        for (String field : fields) {
            String value = user.optString(field, "").toLowerCase(Locale.ROOT);
            if (!value.isEmpty() && value.contains(keyword)) {
                return true;
            }
            if (field.startsWith("phone") && digits.length() >= 3 && value.replaceAll("[^0-9]", "").contains(digits)) {
                return true;
            }
        }
        return displayName(user).toLowerCase(Locale.ROOT).contains(keyword);
    }

    static List<JSONObject> followersOf(BackendServer server, String userId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject user : sortedUsers(server)) {
            if (follows(server, idOf(user)).contains(userId)) {
                result.add(user);
            }
        }
        return result;
    }

    static List<JSONObject> followingOf(BackendServer server, String userId) {
        Set<String> ids = follows(server, userId);
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject user : sortedUsers(server)) {
            if (ids.contains(idOf(user))) {
                result.add(user);
            }
        }
        return result;
    }

    private static JSONArray page(BackendServer server, List<JSONObject> users, int page, JSONObject caller) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < users.size() && i < page * PAGE_SIZE; i++) {
            items.put(publicUser(server, users.get(i), caller));
        }
        return items;
    }

    private static boolean hasPosition(JSONObject config) {
        return !config.optString("latitude", "").isEmpty() && !config.optString("longitude", "").isEmpty();
    }

    private static double distanceKm(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(Double.parseDouble(a.optString("latitude")));
        double lat2 = Math.toRadians(Double.parseDouble(b.optString("latitude")));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(b.optString("longitude")) - Double.parseDouble(a.optString("longitude")));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Whether the user fits the searcher's gender and age filter (unknown values pass). */
    private static boolean admits(JSONObject searcherConfig, JSONObject user) {
        String wanted = searcherConfig.optString("gender", "Other");
        String gender = user.optString("gender", "");
        if (!"Other".equalsIgnoreCase(wanted) && !gender.isEmpty() && !wanted.equalsIgnoreCase(gender)) {
            return false;
        }
        int age = ageOf(user);
        return age < 0 || (age >= searcherConfig.optInt("min_age", 0) && age <= searcherConfig.optInt("max_age", 200));
    }

    /** Whether the user's visibility setting admits the viewer's gender (unknown values pass). */
    private static boolean visibleTo(JSONObject ownerConfig, JSONObject viewer) {
        String visible = ownerConfig.optString("visible_gender", "Other");
        String gender = viewer.optString("gender", "");
        return "Other".equalsIgnoreCase(visible) || gender.isEmpty() || visible.equalsIgnoreCase(gender);
    }

    /** Age in years from "age" or a "birthday" of the form yyyy-MM-dd; -1 when unknown. */
    private static int ageOf(JSONObject user) {
        if (user.has("age")) {
            return user.optInt("age", -1);
        }
        String birthday = user.optString("birthday", "");
        if (birthday.length() >= 4) {
            try {
                int year = Integer.parseInt(birthday.substring(0, 4));
                return Calendar.getInstance().get(Calendar.YEAR) - year;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
}
