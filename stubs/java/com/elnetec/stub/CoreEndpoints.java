// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): the
// endpoints of the core tasks in com.elnetec.tasks.
package com.elnetec.stub;

import org.json.JSONObject;

import java.util.UUID;

public final class CoreEndpoints {

    private CoreEndpoints() {
    }

    public static void install(BackendServer server) {
        // AccessKeyTask: {phone, code, forgot_password} -> {access_key}. A new one-time key per
        // request, kept per phone number in the store "access_keys".
        server.register("auth/access-key", request -> {
            String phone = request.require("phone");
            String key = UUID.randomUUID().toString().replace("-", "");
            request.server.store("access_keys").put(phone, key);
            return new JSONObject().put("access_key", key);
        });
    }
}
