// In-memory replacement of the chat app's REST backend (the real backend cannot be had here),
// built on the JDK's com.sun.net.httpserver. It listens on 127.0.0.1 only, at the port of the
// app setting api_base_url (src/main/assets/config.properties), and keeps its state in memory.
//
// HTTP conventions (the same as com.elnetec.tasks.ApiTask):
// - every endpoint is a POST to <base>/<path>, e.g. /api/auth/access-key; the body is a JSON object;
// - the caller's token, when it has one, comes as "Authorization: Bearer <token>" (or a "token"
//   field in the body); Request.requireUser() resolves it to the user or answers 401;
// - a handler returns a JSONObject (sent as is), a JSONArray (sent as {"items": [...]}) or null
//   (sent as {}); it throws BackendServer.Failure(status, code, message) for an error, which is
//   sent as {"code": code, "message": message} with that HTTP status.
//
// Adding endpoints from another file: write a class in this package whose name ends in
// "Endpoints" (e.g. ChatEndpoints, TweetEndpoints) with
//     public static void install(BackendServer server) { server.register("tweets/post", req -> ...); }
// start() finds every such class in this package and calls install() on it. Shared state:
// users(), tokens(), store(name) (a named map an area may keep its own records in).
package com.elnetec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class BackendServer {

    /** Path prefix of every endpoint, as in api_base_url. */
    public static final String PREFIX = "/api/";

    /** Answers one endpoint. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An error answer: HTTP status, the app's error code and a message for the user. */
    public static final class Failure extends Exception {
        final int status;
        final int code;

        public Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: the endpoint path (without the prefix), its JSON body and the caller's token. */
    public static final class Request {
        public final BackendServer server;
        public final String path;
        public final JSONObject body;
        public final String token;

        Request(BackendServer server, String path, JSONObject body, String token) {
            this.server = server;
            this.path = path;
            this.body = body;
            this.token = token;
        }

        /** A required string field of the body; 400 when missing. */
        public String require(String field) throws Failure {
            String value = body.optString(field, null);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, 400, "Missing field: " + field);
            }
            return value;
        }

        /** The signed-in user of the token; 401 when there is none or it is unknown. */
        public JSONObject requireUser() throws Failure {
            String userId = token == null ? null : server.tokens.get(token);
            JSONObject user = userId == null ? null : server.users.get(userId);
            if (user == null) {
                throw new Failure(401, 401, "Not signed in");
            }
            return user;
        }
    }

    private static BackendServer running;

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> stores = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    private BackendServer() {
    }

    /** Starts the server on 127.0.0.1:port with every *Endpoints class of this package installed. */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running != null) {
            return running;
        }
        BackendServer server = new BackendServer();
        server.installEndpoints();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.executor = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.executor);
        server.http.createContext(PREFIX, server::serve);
        server.http.start();
        running = server;
        return server;
    }

    /** The running server, or null. */
    public static synchronized BackendServer get() {
        return running;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Adds (or replaces) the handler of an endpoint path such as "auth/login". */
    public void register(String path, Handler handler) {
        handlers.put(path.startsWith("/") ? path.substring(1) : path, handler);
    }

    /** Users by id; each user is a JSON object of the fields the endpoints keep. */
    public Map<String, JSONObject> users() {
        return users;
    }

    /** Tokens issued at sign-in, each mapped to its user id. */
    public Map<String, String> tokens() {
        return tokens;
    }

    /** Issues a new token for the user. */
    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** The first user whose field equals the value, or null. */
    public JSONObject findUser(String field, String value) {
        for (JSONObject user : users.values()) {
            if (value != null && value.equals(user.optString(field, null))) {
                return user;
            }
        }
        return null;
    }

    /** A named map an endpoint area keeps its own records in. */
    public Map<String, Object> store(String name) {
        return stores.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Failure(405, 405, "Use POST");
            }
            Handler handler = handlers.get(path);
            if (handler == null) {
                throw new Failure(404, 404, "Unknown endpoint: " + path);
            }
            String text = readFully(exchange.getRequestBody());
            JSONObject body;
            try {
                body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Failure(400, 400, "Body is not a JSON object");
            }
            String token = null;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Bearer ")) {
                token = authorization.substring("Bearer ".length()).trim();
            } else if (body.has("token")) {
                token = body.optString("token");
            }
            Object result = handler.handle(new Request(this, path, body, token));
            if (result == null) {
                reply = new JSONObject();
            } else if (result instanceof JSONArray) {
                reply = new JSONObject().put("items", result);
            } else if (result instanceof JSONObject) {
                reply = (JSONObject) result;
            } else {
                reply = new JSONObject().put("result", result);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.code, failure.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(500, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(int code, String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("message", message);
        } catch (JSONException ignored) {
            // put() of an int and a string does not fail
        }
        return object;
    }

    private static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls install(BackendServer) on every class of this package whose name ends in "Endpoints". */
    private void installEndpoints() throws IOException {
        String pkg = BackendServer.class.getPackage().getName();
        String dir = pkg.replace('.', '/');
        ClassLoader loader = BackendServer.class.getClassLoader();
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources(dir);
        for (URL root : Collections.list(roots)) {
            if ("file".equals(root.getProtocol())) {
                File[] files = new File(URLDecoder.decode(root.getPath(), "UTF-8")).listFiles();
                if (files != null) {
                    for (File file : files) {
                        addEndpointsName(names, pkg, file.getName());
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0) {
                        addEndpointsName(names, pkg, name.substring(dir.length() + 1));
                    }
                }
            }
        }
        List<String> failures = new ArrayList<>();
        for (String name : names) {
            try {
                Method install = Class.forName(name, true, loader).getMethod("install", BackendServer.class);
                install.invoke(null, this);
            } catch (ReflectiveOperationException e) {
                failures.add(name + ": " + e);
            }
        }
        if (!failures.isEmpty()) {
            throw new IOException("Endpoints not installed: " + failures);
        }
    }

    private static void addEndpointsName(TreeSet<String> names, String pkg, String fileName) {
        if (fileName.endsWith("Endpoints.class") && !fileName.contains("$")) {
            names.add(pkg + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }
}
