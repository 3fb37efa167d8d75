// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): the news and
// product lists of the news screens (NewsLoaderTask, LoadNewsTask, ProductLoadTask) and the
// profile changes of EditProfileActivity's tabs (name and photo, password, phone number). News and
// products live in the stores "news" and "products" (id -> record); the server starts with a few
// sample records in them, so the lists have something to show. Their links point at the
// placeholder site app.example, which this server never dials.
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ContentEndpoints {

    private static final long HOUR = 60L * 60 * 1000;

    private ContentEndpoints() {
    }

    public static void install(BackendServer server) {
        seed(server);

        // NewsLoaderTask / LoadNewsTask: {category: "latest" | "no_go_zone"} -> {items: [news]},
        // newest first.
        server.register("news/list", request -> {
            String category = request.body.optString("category", "latest");
            List<JSONObject> news = new ArrayList<>();
            for (Object record : request.server.store("news").values()) {
                JSONObject item = (JSONObject) record;
                if (category.equals(item.optString("category"))) {
                    news.add(item);
                }
            }
            news.sort((a, b) -> Long.compare(b.optLong("published_at"), a.optLong("published_at")));
            return new JSONArray(news);
        });

        // ProductLoadTask: {} -> {items: [product]}, by name.
        server.register("products/list", request -> {
            List<JSONObject> products = new ArrayList<>();
            for (Object record : request.server.store("products").values()) {
                products.add((JSONObject) record);
            }
            products.sort((a, b) -> a.optString("title").compareToIgnoreCase(b.optString("title")));
            return new JSONArray(products);
        });

        // ProfileFragment: {first_name, last_name, avatar_data?} -> {user}. A photo given
        // replaces the stored one.
        server.register("users/update-profile", request -> {
            JSONObject me = request.requireUser();
            String firstName = request.require("first_name").trim();
            String lastName = request.require("last_name").trim();
            me.put("first_name", firstName);
            me.put("last_name", lastName);
            me.put("name", (firstName + " " + lastName).trim());
            if (!request.body.optString("gender", "").isEmpty()) {
                me.put("gender", request.body.getString("gender"));
            }
            String avatar = request.body.optString("avatar_data", "");
            if (!avatar.isEmpty()) {
                String id = SocialEndpoints.idOf(me);
                request.server.store("avatars").put(id, avatar);
                me.put("avatar", "http://127.0.0.1:" + request.server.getPort() + BackendServer.PREFIX + "avatars/" + id);
            }
            return new JSONObject().put("user", SocialEndpoints.publicUser(request.server, me, me));
        });

        // ChangePasswordFragment: {old_password, new_password} -> {}; 401 when the current
        // password is wrong, 400 when the new one has not 6 to 20 characters.
        server.register("users/change-password", request -> {
            JSONObject me = request.requireUser();
            if (!request.require("old_password").equals(me.optString("password"))) {
                throw new BackendServer.Failure(401, 401, "The current password is wrong");
            }
            String password = request.require("new_password");
            if (password.length() < 6 || password.length() > 20) {
                throw new BackendServer.Failure(400, 400, "The password must have 6 to 20 characters");
            }
            me.put("password", password);
            return null;
        });

        // PhoneFragment: {phone} -> {user}; 409 (code 217) when another account has the number.
        server.register("users/change-phone", request -> {
            JSONObject me = request.requireUser();
            String phone = AuthEndpoints.normalizePhone(request.require("phone"));
            JSONObject owner = request.server.findUser("phone", phone);
            if (owner != null && owner != me) {
                throw new BackendServer.Failure(409, AuthEndpoints.CODE_REGISTERED, "This number already has an account");
            }
            me.put("phone", phone);
            return new JSONObject().put("user", SocialEndpoints.publicUser(request.server, me, me));
        });
    }

    /** The sample records the stores start with. */
    private static void seed(BackendServer server) {
        long now = System.currentTimeMillis();
        Map<String, Object> news = server.store("news");
        news.put("n1", item("n1", "latest", "Clinics extend opening hours this week",
                "Walk-in clinics in the city centre stay open until 22:00 from Monday to Friday.",
                "City Health Office", now - 2 * HOUR));
        news.put("n2", item("n2", "latest", "New travel advice for the holidays",
                "Check the entry rules of your destination before you book, and keep your documents at hand.",
                "Travel Desk", now - 26 * HOUR));
        news.put("n3", item("n3", "latest", "Free translation help at the central library",
                "Volunteers help with forms and letters in twelve languages every Saturday morning.",
                "Community News", now - 50 * HOUR));
        news.put("z1", item("z1", "no_go_zone", "Harbour road closed for repairs",
                "The harbour road is closed to traffic and pedestrians until further notice.",
                "Traffic Centre", now - 3 * HOUR));
        news.put("z2", item("z2", "no_go_zone", "Flooding near the river park",
                "Stay away from the river park paths after heavy rain; some bridges are under water.",
                "Weather Service", now - 30 * HOUR));
        Map<String, Object> products = server.store("products");
        products.put("p1", product("p1", "Gentle hand soap", "Fragrance-free liquid soap for sensitive skin, 500 ml."));
        products.put("p2", product("p2", "Hand sanitiser gel", "Alcohol-based gel with aloe vera, 100 ml travel size."));
        products.put("p3", product("p3", "Moisturising cream", "Daily face and body cream, quickly absorbed."));
        products.put("p4", product("p4", "Sun protection lotion", "SPF 50 lotion, water resistant."));
    }

    private static JSONObject item(String id, String category, String title, String description, String source, long time) {
        try {
            return new JSONObject().put("id", id).put("category", category).put("title", title)
                    .put("description", description).put("image_url", "").put("source", source)
                    .put("url", "https://app.example/news/" + id).put("published_at", time);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject product(String id, String title, String description) {
        try {
            return new JSONObject().put("id", id).put("title", title).put("description", description)
                    .put("image_url", "").put("source", "").put("url", "https://app.example/products/" + id)
                    .put("published_at", 0);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
