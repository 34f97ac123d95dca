// Stand-in for the app's REST API (which can't be had): a small HTTP server on this machine that answers every endpoint of APIClientRetrofitInterface from the data file catalogue.json.
package com.lanlarix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the catalogue of catalogue.json (or the file named by -Dapiserver.data), filtered by
 * channel and id and paged by offset from the request. Accounts live in memory: the first sign-in
 * with an e-mail creates the account with that password, later sign-ins must give the same
 * password. Favourites, usernames and comments are kept per server. A user has no bundle
 * subscription unless a test grants one (grantSubscription); a purchase validates only when a
 * test has registered its token (registerPurchase). Track audio is a short WAV tone that
 * the server writes on first request; images are small solid PNGs.
 *
 * Run: java -cp <classes and gson> com.lanlarix.stub.ApiServer [port]   (default port 8099)
 */
public class ApiServer {

    public static final int DEFAULT_PORT = 8099;
    private static final Pattern INVALID_USERNAME = Pattern.compile("[^\\w\\-]");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject catalogue;
    private final HttpServer server;
    private final File mediaDir;

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    private final Map<String, Account> accountsByToken = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private int nextCommentId = 1;
    private final Set<String> registeredPurchaseTokens = new LinkedHashSet<>();
    private final List<JsonElement> playbackLogs = new ArrayList<>();

    static class Account {
        String uid;
        String email;
        String password;
        boolean emailVerified;
        final Map<String, String> usernames = new LinkedHashMap<>();
        final Map<String, List<Integer>> playlists = new LinkedHashMap<>();
        final Map<String, JsonObject> marketingOptIns = new LinkedHashMap<>();
        final List<JsonObject> subscriptions = new ArrayList<>();
    }

    /** Thrown by a handler to answer with an HTTP error status. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ApiServer(int port) throws IOException {
        this(port, loadCatalogue());
    }

    public ApiServer(int port, JsonObject catalogue) throws IOException {
        this.catalogue = catalogue;
        this.mediaDir = Files.createTempDirectory("apiserver-media").toFile();
        this.mediaDir.deleteOnExit();
        for (JsonObject channel : channels()) {
            for (JsonElement c : array(channel, "comments")) {
                JsonObject comment = c.getAsJsonObject().deepCopy();
                comments.add(comment);
                nextCommentId = Math.max(nextCommentId, comment.get("id").getAsInt() + 1);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("apiserver.port", DEFAULT_PORT);
        ApiServer apiServer = new ApiServer(port);
        apiServer.start();
        System.out.println("API stand-in serving on " + apiServer.getBaseUrl());
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    // --- hooks for tests ---

    /** Subscribes the account of the e-mail to a bundle of a channel. */
    public synchronized void grantSubscription(String email, int channelId, String bundleUniqueName) {
        Account account = accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        JsonObject subscription = new JsonObject();
        subscription.addProperty("channelId", channelId);
        subscription.addProperty("bundleUniqueName", bundleUniqueName);
        subscription.addProperty("status", "ACTIVE");
        account.subscriptions.add(subscription);
    }

    /** Tells the server of a purchase a test made; validation accepts only registered tokens. */
    public synchronized void registerPurchase(String purchaseToken) {
        registeredPurchaseTokens.add(purchaseToken);
    }

    public synchronized List<Integer> getPlaylist(String email, String name) {
        Account account = accountsByEmail.get(email.toLowerCase());
        return account == null ? null : new ArrayList<>(account.playlists.getOrDefault(name, new ArrayList<>()));
    }

    public synchronized int getPlaybackLogCount() {
        return playbackLogs.size();
    }

    // --- data ---

    static JsonObject loadCatalogue() throws IOException {
        String path = System.getProperty("apiserver.data");
        InputStream in = null;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = ApiServer.class.getResourceAsStream("catalogue.json");
            if (in == null) {
                File file = new File("stubs/com/lanlarix/stub/catalogue.json");
                if (!file.exists()) {
                    throw new IOException("catalogue.json not found; set -Dapiserver.data=<file>");
                }
                in = new FileInputStream(file);
            }
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private List<JsonObject> channels() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(catalogue, "channels")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A channel by id (digits) or by cleanName. */
    private JsonObject channel(String idOrCleanName) {
        for (JsonObject channel : channels()) {
            if (idOrCleanName.equals(channel.get("id").getAsString())
                    || idOrCleanName.equals(channel.get("cleanName").getAsString())) {
                return channel;
            }
        }
        throw new HttpError(404, "no channel " + idOrCleanName);
    }

    private static JsonObject byId(JsonArray items, int id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Replaces {base} in every string of the element with the server's address as the client used it. */
    private static JsonElement withBase(JsonElement element, String base) {
        if (element == null || element.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isString() && element.getAsString().contains("{base}")) {
                return new com.google.gson.JsonPrimitive(element.getAsString().replace("{base}", base));
            }
            return element;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(withBase(e, base));
            }
            return copy;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            copy.add(entry.getKey(), withBase(entry.getValue(), base));
        }
        return copy;
    }

    /** The items from ?offset= on, at most ?limit= of them. */
    private static JsonArray page(JsonArray items, Map<String, String> query) {
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && page.size() < limit; i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private static int intParam(Map<String, String> query, String name, int defaultValue) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad " + name);
        }
    }

    // --- HTTP ---

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path);
                return;
            }
            Object body;
            synchronized (this) {
                body = route(exchange, method, path, query, base);
            }
            if (body instanceof Integer) {
                send(exchange, (Integer) body, null);
            } else {
                send(exchange, 200, withBase(body instanceof JsonElement ? (JsonElement) body : gson.toJsonTree(body), base));
            }
        } catch (HttpError e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            send(exchange, e.status, error);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            send(exchange, 500, error);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = new JsonParser().parse(reader);
            if (!element.isJsonObject()) {
                throw new HttpError(400, "JSON object expected");
            }
            return element.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new HttpError(400, "bad JSON");
        }
    }

    private Account account(HttpExchange exchange, boolean required) {
        String token = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            token = authorization.substring("Bearer ".length()).trim();
        }
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("X-Session-Id");
        }
        Account account = token != null ? accountsByToken.get(token) : null;
        if (account == null && required) {
            throw new HttpError(401, "not signed in");
        }
        return account;
    }

    private Object route(HttpExchange exchange, String method, String path, Map<String, String> query, String base)
            throws IOException {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = decode(p[i]);
        }
        int n = p.length;

        if (n == 1 && p[0].equals("version") && method.equals("GET")) {
            JsonObject version = new JsonObject();
            version.addProperty("version", catalogue.has("version") ? catalogue.get("version").getAsString() : "stub");
            return version;
        }
        if (n == 1 && p[0].equals("session") && method.equals("POST")) {
            return signIn(readBody(exchange));
        }
        if (p[0].equals("user")) {
            Account account = account(exchange, true);
            if (n == 1 && method.equals("GET")) {
                return userResponse(account);
            }
            if (n == 3 && p[1].equals("usernames") && method.equals("PUT")) {
                return updateUsername(account, p[2], readBody(exchange));
            }
            if (n == 2 && p[1].equals("marketing") && method.equals("PUT")) {
                readBody(exchange);
                return 200;
            }
            if (n == 3 && p[1].equals("marketing") && method.equals("PUT")) {
                JsonObject optIns = account.marketingOptIns.computeIfAbsent(p[2], k -> new JsonObject());
                for (Map.Entry<String, JsonElement> entry : readBody(exchange).entrySet()) {
                    optIns.add(entry.getKey(), entry.getValue());
                }
                return 200;
            }
            if (n == 2 && p[1].equals("verify-email") && method.equals("POST")) {
                account.emailVerified = true;
                return 200;
            }
            if (n == 3 && p[1].equals("playlists") && method.equals("GET")) {
                JsonArray tracks = new JsonArray();
                for (Integer trackId : account.playlists.getOrDefault(p[2], new ArrayList<>())) {
                    JsonObject track = new JsonObject();
                    track.addProperty("trackId", trackId);
                    tracks.add(track);
                }
                JsonObject playlist = new JsonObject();
                playlist.addProperty("name", p[2]);
                playlist.add("tracks", tracks);
                return playlist;
            }
            if (n == 5 && p[1].equals("playlists") && p[3].equals("tracks")) {
                List<Integer> tracks = account.playlists.computeIfAbsent(p[2], k -> new ArrayList<>());
                Integer trackId = Integer.valueOf(p[4]);
                if (method.equals("PUT")) {
                    if (tracks.contains(trackId)) {
                        return 409;
                    }
                    tracks.add(trackId);
                    return 200;
                }
                if (method.equals("DELETE")) {
                    return tracks.remove(trackId) ? 200 : 404;
                }
            }
        }
        if (p[0].equals("channels") && n >= 2) {
            if (n == 3 && p[1].equals("by-name") && method.equals("GET")) {
                return artist(channel(p[2]));
            }
            JsonObject channel = channel(p[1]);
            if (n == 2 && method.equals("GET")) {
                return artist(channel);
            }
            if (n == 3 && method.equals("GET")) {
                switch (p[2]) {
                    case "bundles":
                        return wrap("bundles", array(channel, "bundles"));
                    case "categories":
                        return wrap("categories", array(channel, "categories"));
                    case "content":
                        return wrap("items", page(contentOfType(channel, query.get("type")), query));
                    case "collections":
                        return wrap("items", page(collections(channel, query.get("type"),
                                !"false".equals(query.get("withContentIds"))), query));
                    case "videos": {
                        JsonArray channelVideos = new JsonArray();
                        for (JsonElement e : array(channel, "videos")) {
                            JsonObject video = e.getAsJsonObject().deepCopy();
                            video.add("artistId", channel.get("id"));
                            channelVideos.add(video);
                        }
                        JsonObject videos = new JsonObject();
                        videos.add("videos", channelVideos);
                        videos.add("videoCollections", array(channel, "videoCollections"));
                        return videos;
                    }
                    default:
                        break;
                }
            }
            if (n == 4 && p[2].equals("bundles") && p[3].equals("iap") && method.equals("GET")) {
                JsonArray paid = new JsonArray();
                for (JsonElement bundle : array(channel, "bundles")) {
                    if ("PAID".equals(bundle.getAsJsonObject().get("accessTypeCode").getAsString())) {
                        paid.add(bundle);
                    }
                }
                return wrap("bundles", paid);
            }
            if (n == 4 && p[2].equals("vip") && p[3].equals("posts") && method.equals("GET")) {
                Account account = account(exchange, true);
                if (!hasPaidSubscription(account, channel)) {
                    throw new HttpError(403, "no VIP subscription");
                }
                return postsPage(array(channel, "vipPosts"), query);
            }
            if (n == 4 && p[2].equals("social") && p[3].equals("posts") && method.equals("GET")) {
                return postsPage(array(channel, "socialPosts"), query);
            }
            if (n == 5 && p[2].equals("posts") && p[4].equals("comments")) {
                int postId = Integer.parseInt(p[3]);
                if (method.equals("GET")) {
                    return commentsPage(postId, 0, query);
                }
                if (method.equals("POST")) {
                    return postComment(account(exchange, true), postId, readBody(exchange));
                }
            }
            if (n == 7 && p[2].equals("posts") && p[4].equals("comments") && p[6].equals("replies") && method.equals("GET")) {
                return commentsPage(Integer.parseInt(p[3]), Integer.parseInt(p[5]), query);
            }
        }
        if (p[0].equals("posts") && n >= 3 && p[2].equals("comments")) {
            if (query.get("channel") != null) {
                channel(query.get("channel"));
            }
            int postId = Integer.parseInt(p[1]);
            if (n == 3 && method.equals("GET")) {
                return commentsPage(postId, 0, query);
            }
            if (n == 3 && method.equals("POST")) {
                return postComment(account(exchange, true), postId, readBody(exchange));
            }
            if (n == 5 && p[4].equals("replies") && method.equals("GET")) {
                return commentsPage(postId, Integer.parseInt(p[3]), query);
            }
        }
        if (n == 3 && p[0].equals("videos") && p[2].equals("stream") && method.equals("GET")) {
            return videoStream(Integer.parseInt(p[1]), query, base);
        }
        if (n == 3 && p[0].equals("iap") && p[1].equals("google") && p[2].equals("validate") && method.equals("POST")) {
            return validatePurchase(account(exchange, true), readBody(exchange));
        }
        if (n == 1 && p[0].equals("playback-logs") && method.equals("POST")) {
            account(exchange, true);
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonElement logs = new JsonParser().parse(reader);
                if (logs.isJsonArray()) {
                    for (JsonElement log : logs.getAsJsonArray()) {
                        playbackLogs.add(log);
                    }
                }
            }
            return 200;
        }
        throw new HttpError(404, "no endpoint " + method + " " + path);
    }

    private static JsonObject wrap(String key, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(key, items);
        return o;
    }

    /** The channel's own fields, without the lists the other endpoints serve. */
    private static JsonObject artist(JsonObject channel) {
        JsonObject artist = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : channel.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                artist.add(entry.getKey(), entry.getValue());
            }
        }
        return artist;
    }

    private static JsonArray contentOfType(JsonObject channel, String type) {
        if ("audio".equals(type)) {
            JsonArray audio = new JsonArray();
            for (JsonElement e : array(channel, "audio")) {
                JsonObject track = e.getAsJsonObject().deepCopy();
                track.addProperty("mediaUrl", "{base}media/tracks/" + track.get("id").getAsInt() + ".wav");
                audio.add(track);
            }
            return audio;
        }
        if ("article".equals(type)) {
            return array(channel, "articles");
        }
        throw new HttpError(400, "unknown content type " + type);
    }

    private static JsonArray collections(JsonObject channel, String type, boolean withContentIds) {
        JsonArray source;
        if ("audio".equals(type)) {
            source = array(channel, "albums");
        } else if ("article".equals(type)) {
            source = array(channel, "articleCollections");
        } else {
            throw new HttpError(400, "unknown content type " + type);
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : source) {
            JsonObject collection = e.getAsJsonObject().deepCopy();
            if (!withContentIds) {
                collection.remove("contentIds");
            }
            result.add(collection);
        }
        return result;
    }

    private JsonObject postsPage(JsonArray posts, Map<String, String> query) {
        int page = Math.max(intParam(query, "page", 1), 1);
        int limit = Math.max(intParam(query, "limit", 10), 1);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < posts.size() && items.size() < limit; i++) {
            items.add(posts.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("posts", items);
        result.addProperty("page", page);
        result.addProperty("perPage", limit);
        result.addProperty("hasMore", page * limit < posts.size());
        return result;
    }

    private JsonObject commentsPage(int postId, int parentId, Map<String, String> query) {
        JsonArray matching = new JsonArray();
        for (JsonObject comment : comments) {
            if (comment.get("nid").getAsInt() == postId && comment.get("pid").getAsInt() == parentId) {
                JsonObject copy = comment.deepCopy();
                int children = 0;
                for (JsonObject other : comments) {
                    if (other.get("pid").getAsInt() == comment.get("id").getAsInt()) {
                        children++;
                    }
                }
                copy.addProperty("children", children);
                matching.add(copy);
            }
        }
        int offset = Math.max(intParam(query, "offset", 0), 0);
        int limit = Math.max(intParam(query, "limit", 5), 1);
        Map<String, String> pageQuery = new LinkedHashMap<>();
        pageQuery.put("offset", String.valueOf(offset));
        pageQuery.put("limit", String.valueOf(limit));
        JsonObject pagination = new JsonObject();
        JsonObject current = new JsonObject();
        current.addProperty("offset", offset);
        current.addProperty("limit", limit);
        pagination.add("current", current);
        // a full page names the next offset (the client reads it), even when that page is empty
        if (offset + limit <= matching.size()) {
            JsonObject next = new JsonObject();
            next.addProperty("offset", offset + limit);
            next.addProperty("limit", limit);
            pagination.add("next", next);
        }
        JsonObject result = new JsonObject();
        result.add("comments", page(matching, pageQuery));
        result.add("pagination", pagination);
        return result;
    }

    private JsonObject postComment(Account account, int postId, JsonObject body) {
        String content = body.has("content") && !body.get("content").isJsonNull() ? body.get("content").getAsString() : "";
        if (content.trim().isEmpty()) {
            throw new HttpError(400, "empty comment");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextCommentId++);
        comment.addProperty("nid", postId);
        comment.addProperty("pid", body.has("pid") ? body.get("pid").getAsInt() : 0);
        comment.addProperty("content", content);
        comment.addProperty("children", 0);
        String author = account.usernames.isEmpty() ? account.email : account.usernames.values().iterator().next();
        comment.addProperty("author", author);
        comment.addProperty("created", String.valueOf(System.currentTimeMillis() / 1000));
        comments.add(comment);
        return comment;
    }

    private JsonObject videoStream(int postId, Map<String, String> query, String base) {
        for (JsonObject channel : channels()) {
            if (query.get("channel") != null && !query.get("channel").equals(channel.get("id").getAsString())) {
                continue;
            }
            JsonObject video = byId(array(channel, "videos"), postId);
            if (video == null) {
                video = byId(array(channel, "vipPosts"), postId);
            }
            if (video != null) {
                JsonObject stream = new JsonObject();
                stream.addProperty("url", base + "media/videos/" + postId + ".wav");
                return stream;
            }
        }
        throw new HttpError(404, "no video " + postId);
    }

    private JsonObject validatePurchase(Account account, JsonObject body) {
        boolean valid = body.has("purchaseTokens") && body.getAsJsonArray("purchaseTokens").size() > 0;
        if (valid) {
            for (JsonElement token : body.getAsJsonArray("purchaseTokens")) {
                valid &= !token.isJsonNull() && registeredPurchaseTokens.contains(token.getAsString());
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("valid", valid);
        if (valid && body.has("channelId") && (!body.has("bundleUniqueName") || body.get("bundleUniqueName").isJsonNull()) && body.has("skus")) {
            // a restore names no bundle: the bundle is the one whose plan has the purchased sku
            body.add("bundleUniqueName", bundleForSku(body.get("channelId").getAsString(), body.getAsJsonArray("skus")));
        }
        if (valid && body.has("channelId") && body.has("bundleUniqueName") && !body.get("bundleUniqueName").isJsonNull()) {
            JsonObject subscription = new JsonObject();
            subscription.add("channelId", body.get("channelId"));
            subscription.add("bundleUniqueName", body.get("bundleUniqueName"));
            subscription.addProperty("status", "ACTIVE");
            account.subscriptions.add(subscription);
        }
        return result;
    }

    private JsonElement bundleForSku(String channelId, JsonArray skus) {
        for (JsonElement bundle : array(channel(channelId), "bundles")) {
            for (JsonElement plan : array(bundle.getAsJsonObject(), "plans")) {
                JsonElement sku = plan.getAsJsonObject().get("sku");
                if (sku != null && skus.contains(sku)) {
                    return bundle.getAsJsonObject().get("uniqueName");
                }
            }
        }
        return null;
    }

    private boolean hasPaidSubscription(Account account, JsonObject channel) {
        int channelId = channel.get("id").getAsInt();
        for (JsonObject subscription : account.subscriptions) {
            if (subscription.get("channelId").getAsInt() != channelId) {
                continue;
            }
            for (JsonElement bundle : array(channel, "bundles")) {
                JsonObject b = bundle.getAsJsonObject();
                if (b.get("uniqueName").getAsString().equals(subscription.get("bundleUniqueName").getAsString())
                        && "PAID".equals(b.get("accessTypeCode").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- accounts ---

    private JsonObject signIn(JsonObject body) {
        String email = body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString().trim() : "";
        String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            throw new HttpError(400, "e-mail and password required");
        }
        Account account = accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            account = new Account();
            account.uid = "u" + (accountsByEmail.size() + 1);
            account.email = email;
            account.password = password;
            accountsByEmail.put(email.toLowerCase(), account);
        } else if (!account.password.equals(password)) {
            throw new HttpError(401, "wrong password");
        }
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.add("user", user(account));
        return result;
    }

    private JsonObject userResponse(Account account) {
        JsonObject result = new JsonObject();
        result.add("user", user(account));
        return result;
    }

    /** Every account is registered with every channel of the catalogue. */
    private JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("email", account.email);
        user.addProperty("emailVerified", account.emailVerified);
        user.add("usernamesByChannelUniqueName", gson.toJsonTree(account.usernames));
        user.add("marketingOptInsByChannelUniqueName", gson.toJsonTree(account.marketingOptIns));
        JsonArray subscriptions = new JsonArray();
        for (JsonObject subscription : account.subscriptions) {
            subscriptions.add(subscription);
        }
        user.add("bundleSubscriptions", subscriptions);
        user.add("channelRoles", new JsonArray());
        Set<Integer> subscribedChannels = new LinkedHashSet<>();
        for (JsonObject subscription : account.subscriptions) {
            subscribedChannels.add(subscription.get("channelId").getAsInt());
        }
        user.add("channelSubscriptions", gson.toJsonTree(subscribedChannels));
        JsonArray registrations = new JsonArray();
        for (JsonObject channel : channels()) {
            registrations.add(channel.get("cleanName").getAsString());
        }
        user.add("channelRegistrations", registrations);
        return user;
    }

    private JsonObject updateUsername(Account account, String channelUniqueName, JsonObject body) {
        String username = body.has("username") && !body.get("username").isJsonNull() ? body.get("username").getAsString() : "";
        if (username.isEmpty() || INVALID_USERNAME.matcher(username).find()) {
            throw new HttpError(400, "invalid username");
        }
        for (Account other : accountsByEmail.values()) {
            if (other != account && username.equalsIgnoreCase(other.usernames.get(channelUniqueName))) {
                throw new HttpError(409, "username taken");
            }
        }
        account.usernames.put(channelUniqueName, username);
        return userResponse(account);
    }

    // --- media ---

    private void serveMedia(HttpExchange exchange, String path) throws IOException {
        try {
            Matcher audio = Pattern.compile("^/media/(tracks|videos)/(\\d+)\\.wav$").matcher(path);
            Matcher image = Pattern.compile("^/media/images/([\\w\\-]+)\\.png$").matcher(path);
            File file;
            String type;
            if (audio.matches()) {
                int id = Integer.parseInt(audio.group(2));
                int seconds = audio.group(1).equals("tracks") ? trackSeconds(id) : 6;
                if (seconds <= 0) {
                    throw new HttpError(404, "no track " + id);
                }
                file = new File(mediaDir, audio.group(1) + "-" + id + ".wav");
                synchronized (this) {
                    if (!file.exists()) {
                        Files.write(file.toPath(), wav(seconds, 220 + (id % 12) * 40));
                    }
                }
                type = "audio/wav";
            } else if (image.matches()) {
                file = new File(mediaDir, "image-" + image.group(1) + ".png");
                synchronized (this) {
                    if (!file.exists()) {
                        Files.write(file.toPath(), png(image.group(1).hashCode()));
                    }
                }
                type = "image/png";
            } else {
                throw new HttpError(404, "no media " + path);
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (HttpError e) {
            exchange.sendResponseHeaders(e.status, -1);
        } finally {
            exchange.close();
        }
    }

    /** The track's duration from the catalogue, at most 10 s; 0 when unknown. */
    private int trackSeconds(int trackId) {
        for (JsonObject channel : channels()) {
            JsonObject track = byId(array(channel, "audio"), trackId);
            if (track != null) {
                int seconds = track.has("duration") && !track.get("duration").isJsonNull() ? track.get("duration").getAsInt() : 5;
                return Math.max(1, Math.min(seconds, 10));
            }
        }
        return 0;
    }

    /** A 16-bit mono 22050 Hz PCM WAV of a sine tone. */
    static byte[] wav(int seconds, int frequency) {
        int rate = 22050;
        int samples = rate * seconds;
        int dataLength = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLength);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataLength);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, dataLength);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.05));
            writeShort(out, (int) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000 * fade));
        }
        return out.toByteArray();
    }

    /** A 16x16 PNG in one colour. */
    static byte[] png(int seed) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (seed & 0x7f7f7f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
