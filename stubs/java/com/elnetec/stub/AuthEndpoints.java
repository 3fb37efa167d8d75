// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): sign-up and
// sign-in (phone check, login, register, forgotten and reset password), the language lists, the
// phone-book match and the one-to-one message history, which the tasks of the
// login, main and chat screens call. Answers are computed from the server's users and tokens and
// from these stores: "access_keys" (phone -> key, kept by CoreEndpoints), "pending_phones"
// (phone -> time it was first checked), "password_resets" (phone -> time), "avatars"
// (user id -> base64 image) and "messages" (one list of one-to-one message records).
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AuthEndpoints {

    /** Error code: the number has an account (go to the password step). */
    static final int CODE_REGISTERED = 217;
    /** Error code: the number was checked before and waits for its SMS code to be verified. */
    static final int CODE_WAITING_VERIFICATION = 301;

    /** Languages offered at sign-up: code, then its accents (locale tags), if any. */
    private static final String[][] LANGUAGES = {
            {"en", "en-US", "en-GB", "en-AU"},
            {"zh-CN"},
            {"zh-TW"},
            {"es", "es-ES", "es-MX"},
            {"fr", "fr-FR", "fr-CA"},
            {"de"},
            {"it"},
            {"pt", "pt-BR", "pt-PT"},
            {"ru"},
            {"ja"},
            {"ko"},
            {"ar"},
            {"id"},
            {"vi"},
            {"th"},
    };

    private AuthEndpoints() {
    }

    public static void install(BackendServer server) {
        // CheckPhoneTask: {phone, device_token} -> {available: true} for a new number; 217 when
        // the number has an account; 301 when it was checked before and is still unverified.
        server.register("auth/check-phone", request -> {
            String phone = normalizePhone(request.require("phone"));
            if (request.server.findUser("phone", phone) != null) {
                throw new BackendServer.Failure(409, CODE_REGISTERED, "This number already has an account");
            }
            Object firstCheck = request.server.store("pending_phones").putIfAbsent(phone, System.currentTimeMillis());
            if (firstCheck != null && !request.server.store("access_keys").containsKey(phone)) {
                throw new BackendServer.Failure(409, CODE_WAITING_VERIFICATION, "This number waits for verification");
            }
            return new JSONObject().put("available", true);
        });

        // ForgotPasswordTask: {phone, device_token} -> {}; 404 for a number without an account.
        server.register("auth/forgot-password", request -> {
            String phone = normalizePhone(request.require("phone"));
            if (request.server.findUser("phone", phone) == null) {
                throw new BackendServer.Failure(404, 404, "No account has this number");
            }
            request.server.store("password_resets").put(phone, System.currentTimeMillis());
            return null;
        });

        // ResetPasswordTask: {phone, access_key, password} -> {}; the key must be the one issued
        // for the number after its SMS check, and is used up.
        server.register("auth/reset-password", request -> {
            String phone = normalizePhone(request.require("phone"));
            JSONObject user = request.server.findUser("phone", phone);
            if (user == null) {
                throw new BackendServer.Failure(404, 404, "No account has this number");
            }
            checkAccessKey(request, phone);
            user.put("password", checkPassword(request.require("password")));
            request.server.store("password_resets").remove(phone);
            return null;
        });

        // LoginTask: {phone, password, device_token} -> {user, token}; 404 unknown number, 401
        // wrong password.
        server.register("auth/login", request -> {
            String phone = normalizePhone(request.require("phone"));
            JSONObject user = request.server.findUser("phone", phone);
            if (user == null) {
                throw new BackendServer.Failure(404, 404, "No account has this number");
            }
            if (!request.require("password").equals(user.optString("password"))) {
                throw new BackendServer.Failure(401, 401, "Wrong password");
            }
            user.put("device_token", request.body.optString("device_token", ""));
            String token = request.server.issueToken(SocialEndpoints.idOf(user));
            return new JSONObject().put("user", SocialEndpoints.publicUser(request.server, user, user)).put("token", token);
        });

        // RegisterTask: {phone, first_name, last_name, password, language, accent, access_key,
        // device_token, avatar_data?} -> {user, token}. The user id (also the XMPP user name) is
        // the number's digits.
        server.register("auth/register", request -> {
            String phone = normalizePhone(request.require("phone"));
            if (request.server.findUser("phone", phone) != null) {
                throw new BackendServer.Failure(409, CODE_REGISTERED, "This number already has an account");
            }
            checkAccessKey(request, phone);
            String id = phone.replace("+", "");
            JSONObject user = new JSONObject();
            user.put("id", id);
            user.put("user_id", id);
            user.put("username", id);
            user.put("jid", id + "@messenger.example");
            user.put("contact_id", id);
            user.put("phone", phone);
            user.put("first_name", request.require("first_name"));
            user.put("last_name", request.require("last_name"));
            user.put("name", (request.require("first_name") + " " + request.require("last_name")).trim());
            user.put("password", checkPassword(request.require("password")));
            user.put("language", request.require("language"));
            user.put("accent", request.body.optString("accent", ""));
            user.put("device_token", request.body.optString("device_token", ""));
            user.put("created_at", System.currentTimeMillis());
            String avatar = request.body.optString("avatar_data", "");
            if (!avatar.isEmpty()) {
                request.server.store("avatars").put(id, avatar);
                user.put("avatar", "http://127.0.0.1:" + request.server.getPort() + BackendServer.PREFIX + "avatars/" + id);
            } else {
                user.put("avatar", "");
            }
            request.server.users().put(id, user);
            request.server.store("pending_phones").remove(phone);
            String token = request.server.issueToken(id);
            return new JSONObject().put("user", SocialEndpoints.publicUser(request.server, user, user)).put("token", token);
        });

        // LanguageLoaderTask: {user} -> {settings: {code: name}}, names in English.
        server.register("languages/settings", request -> {
            JSONObject settings = new JSONObject();
            for (String[] language : LANGUAGES) {
                settings.put(language[0], displayName(language[0]));
            }
            return new JSONObject().put("settings", settings);
        });

        // ContactLoaderTask: {} -> {items: [{code, name, accents: [{accent, name}]}]}.
        server.register("languages/list", request -> {
            JSONArray items = new JSONArray();
            for (String[] language : LANGUAGES) {
                JSONArray accents = new JSONArray();
                for (int i = 1; i < language.length; i++) {
                    accents.put(new JSONObject().put("accent", language[i]).put("code", language[i])
                            .put("name", displayName(language[i])));
                }
                items.put(new JSONObject().put("code", language[0]).put("name", displayName(language[0]))
                        .put("accents", accents));
            }
            return items;
        });

        // ContactsSyncTask: {phones: [..]} -> {items: [user]}: the other users whose number is in
        // the phone book.
        server.register("contacts/sync", request -> {
            JSONObject me = request.requireUser();
            JSONArray phones = request.body.optJSONArray("phones");
            Set<String> wanted = new HashSet<>();
            for (int i = 0; phones != null && i < phones.length(); i++) {
                wanted.add(normalizePhone(phones.optString(i)).replace("+", ""));
            }
            JSONArray items = new JSONArray();
            for (JSONObject user : SocialEndpoints.sortedUsers(request.server)) {
                String digits = user.optString("phone").replace("+", "");
                if (!SocialEndpoints.idOf(user).equals(SocialEndpoints.idOf(me)) && !digits.isEmpty()
                        && (wanted.contains(digits) || endsWithAny(digits, wanted))) {
                    items.put(SocialEndpoints.publicUser(request.server, user, me));
                }
            }
            return items;
        });

        // LoadMessagesTask: {user_id, before, limit} -> {items: [message]}: the one-to-one
        // messages between the caller and user_id older than "before", newest first.
        server.register("messages/history", request -> {
            JSONObject me = request.requireUser();
            String myId = SocialEndpoints.idOf(me);
            String other = request.require("user_id");
            long before = request.body.optLong("before", Long.MAX_VALUE);
            int limit = Math.max(1, request.body.optInt("limit", 30));
            List<JSONObject> page = new ArrayList<>();
            synchronized (messages(request.server)) {
                for (JSONObject message : messages(request.server)) {
                    String sender = message.optString("sender");
                    String recipient = message.optString("recipient");
                    boolean between = (sender.equals(myId) && recipient.equals(other))
                            || (sender.equals(other) && recipient.equals(myId));
                    if (between && message.optLong("timestamp") < before) {
                        page.add(message);
                    }
                }
            }
            page.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
            JSONArray items = new JSONArray();
            for (int i = 0; i < page.size() && i < limit; i++) {
                items.put(page.get(i));
            }
            return items;
        });
    }

    /** "+1 (555) 010-2000" -> "+15550102000". */
    static String normalizePhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        return phone.trim().startsWith("+") ? "+" + digits : digits;
    }

    private static boolean endsWithAny(String digits, Set<String> numbers) {
        for (String number : numbers) {
            // a phone-book entry without the country code matches the end of the full number
            if (number.length() >= 6 && digits.endsWith(number)) {
                return true;
            }
        }
        return false;
    }

    private static void checkAccessKey(BackendServer.Request request, String phone) throws BackendServer.Failure {
        Object key = request.server.store("access_keys").get(phone);
        if (key == null) {
            key = request.server.store("access_keys").get(request.require("phone"));
        }
        if (key == null || !key.equals(request.require("access_key"))) {
            throw new BackendServer.Failure(403, 403, "The phone number is not verified");
        }
        request.server.store("access_keys").remove(phone);
        request.server.store("access_keys").remove(request.require("phone"));
    }

    private static String checkPassword(String password) throws BackendServer.Failure {
        if (password.length() < 6 || password.length() > 20) {
            throw new BackendServer.Failure(400, 400, "The password must have 6 to 20 characters");
        }
        return password;
    }

    private static String displayName(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        String language = locale.getDisplayLanguage(Locale.ENGLISH);
        String country = locale.getDisplayCountry(Locale.ENGLISH);
        return country.isEmpty() ? language : language + " (" + country + ")";
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> messages(BackendServer server) {
        return (List<JSONObject>) server.store("messages").computeIfAbsent("all",
                k -> Collections.synchronizedList(new ArrayList<JSONObject>()));
    }
}
