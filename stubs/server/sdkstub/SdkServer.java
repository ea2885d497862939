package sdkstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's server, for runs and tests on this machine: it listens on
 * 127.0.0.1:18765, where the server_url setting points every ServerConfig URL. It does the work of
 * the calls that the SDK makes. An answer is {"result": ...}; an error is a 400 with
 * {"err_code": n, "err_msg": "..."}.
 */
public final class SdkServer {

    public static final int PORT = 18765;

    private static SdkServer running;

    private final Gson gson = new Gson();

    /** The tracker's reports, each the parameters it sent. */
    public final List<Map<String, String>> tracked = new CopyOnWriteArrayList<Map<String, String>>();

    /** Accounts by name, and the account that each token_key signs in. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();

    /** Cloud saves by "player id/key name". */
    private final Map<String, byte[]> archives = new ConcurrentHashMap<>();

    /** The feedback sent, each the parameters it came with. */
    public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<Map<String, String>>();

    /** The gift set that sdk_activity_paygift gives: stubs/server/paygift.json. */
    public volatile String giftSet;

    /** The methods' list: the flags allowed (hex) and the 32 priorities. */
    public volatile String priorityCode = "7fffffff";
    public volatile int[] priorities = new int[32];

    /** The methods' limits: {"id": "0x4", "day_amount": ..., "month_amount": ...}. */
    public final List<Map<String, Object>> limits = new CopyOnWriteArrayList<Map<String, Object>>();

    /** The orders created, each the parameters it came with. */
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<Map<String, String>>();

    /** The order records reported, by player id. */
    public final Map<String, List<JsonObject>> orderRecords = new ConcurrentHashMap<>();

    /** Redeem codes that the server takes, with their product identifiers: none unless a test adds one. */
    public final Map<String, String> redeemCodes = new ConcurrentHashMap<>();

    /** QQ access tokens that the authorize page gave, with their open ids. */
    private final Map<String, String> qqTokens = new ConcurrentHashMap<>();

    /** Sina access tokens that its authorize page gave. */
    private final Map<String, String> sinaTokens = new ConcurrentHashMap<>();

    /** The WeChat share text that get_weixin_template gives; null makes it answer an error. */
    public volatile String weixinTemplate = "Share ttppt with your friends!";

    /** The time that get_server_time gives, or 0 for the clock's. */
    public volatile long serverTime = 0;

    /** An answer written as it is, without "result" around it. */
    static final class Raw {
        final JsonObject body;

        Raw(JsonObject body) {
            this.body = body;
        }
    }

    /** An answer that sends the client on to another URL. */
    static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    static final class Account {
        final String id;
        final String password;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private SdkServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sdk-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        giftSet = new String(Files.readAllBytes(Paths.get("stubs/server/paygift.json")), StandardCharsets.UTF_8);
    }

    /**
     * Starts the server once for this process, and gives it.
     */
    public static synchronized SdkServer start() {
        if (running == null) {
            try {
                running = new SdkServer();
            } catch (IOException e) {
                throw new RuntimeException("the SDK server stand-in can not listen on " + PORT, e);
            }
        }
        return running;
    }

    /** An error answer. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One call: its path, its parameters (query and form) and its body. */
    static final class Call {
        final String path;
        final Map<String, String> params;
        final byte[] body;
        final String authorization;

        Call(String path, Map<String, String> params, byte[] body, String authorization) {
            this.path = path;
            this.params = params;
            this.body = body;
            this.authorization = authorization;
        }

        String param(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(1, "missing " + name);
            }
            return value;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Call call = new Call(exchange.getRequestURI().getPath().substring(1), params, body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
            Object result;
            try {
                result = route(call);
            } catch (Failure failure) {
                JsonObject error = new JsonObject();
                error.addProperty("err_code", failure.code);
                error.addProperty("err_msg", failure.getMessage());
                reply(exchange, 400, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (result instanceof Redirect) {
                exchange.getResponseHeaders().set("Location", ((Redirect) result).location);
                reply(exchange, 302, "text/plain", new byte[0]);
            } else if (result instanceof Raw) {
                reply(exchange, 200, "application/json", ((Raw) result).body.toString().getBytes(StandardCharsets.UTF_8));
            } else if (result instanceof byte[]) {
                reply(exchange, 200, "application/octet-stream", (byte[]) result);
            } else {
                JsonObject answer = new JsonObject();
                answer.add("result", gson.toJsonTree(result));
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private Object route(Call call) throws Failure {
        if (call.path.startsWith("archives/")) {
            byte[] archive = archives.get(URLDecoder.decode(call.path.substring(9), StandardCharsets.UTF_8));
            if (archive == null) {
                throw new Failure(404, "no such archive");
            }
            return archive;
        }
        switch (call.path) {
            case "time":
                return Map.of("time", System.currentTimeMillis());
            case "track":
                tracked.add(call.params);
                return Map.of("code", 0);
            case "account/register": {
                String name = call.param("login_name");
                Account account = new Account("p" + (accounts.size() + 1), call.param("login_password"));
                if (accounts.putIfAbsent(name, account) != null) {
                    throw new Failure(2, "the name " + name + " is taken");
                }
                return signIn(account);
            }
            case "account/login": {
                Account account = accounts.get(call.param("login_name"));
                if (account == null || !account.password.equals(call.param("login_password"))) {
                    throw new Failure(3, "wrong name or password");
                }
                return signIn(account);
            }
            case "sns/social_login":
                if ("4".equals(call.param("provider"))) {
                    return Map.of("redirect", base() + "tencent/authorize");
                }
                throw new Failure(1, "unknown provider " + call.params.get("provider"));
            // Unlike QQ's own authorize page, which has the user sign in and approve the app, this
            // gives a new access token and open id at once, with no sign-in and no check of the
            // calling app.
            case "tencent/authorize": {
                String token = UUID.randomUUID().toString().replace("-", "");
                String openId = UUID.randomUUID().toString().replace("-", "");
                qqTokens.put(token, openId);
                return new Redirect("auth://tauth.qq.com/tencentsns/callback?#access_token=" + token + "&openid=" + openId
                        + "&expires_in=7776000");
            }
            case "tencent/social_login_callback": {
                String openId = call.params.get("openid");
                JsonObject answer = new JsonObject();
                if (openId == null || !openId.equals(qqTokens.get(call.params.get("access_token")))) {
                    // "authorization failed", its characters escaped as /uXXXX
                    answer.addProperty("msg", "/u6388/u6743/u5931/u8d25");
                } else {
                    Map<String, String> tokens = signIn(account("qq:" + openId));
                    answer.addProperty("status", "ok");
                    answer.addProperty("token_key", tokens.get("token_key"));
                    answer.addProperty("token_secret", tokens.get("token_secret"));
                }
                return new Redirect("skynet://sns/tencent|" + URLEncoder.encode(answer.toString(), StandardCharsets.UTF_8));
            }
            case "tencent/open_id_login":
                return signIn(account("qq:" + call.param("open_id")));
            case "renren/social_login": {
                String name = "renren:" + call.param("username");
                String password = call.param("password");
                Account account = accounts.computeIfAbsent(name, n -> new Account("p" + (accounts.size() + 1), password));
                if (!account.password.equals(password)) {
                    throw new Failure(3, "wrong name or password");
                }
                return signIn(account);
            }
            case "renren/token":
                return Map.of("redirect", base() + "renren/authorize");
            case "renren/authorize":
                return new Redirect(base() + "renren/callback#access_token=" + UUID.randomUUID() + "&expires_in=2592000");
            case "sina/auth_url":
                return Map.of("url", base() + "sina/authorize?client_id=" + PORT + "&redirect_uri="
                        + URLEncoder.encode(base() + "sina/callback", StandardCharsets.UTF_8) + "&response_type=token");
            // Unlike Sina's authorize page, which has the user sign in and sends the token on to
            // the redirect_uri it was given, this ignores client_id and redirect_uri and at once
            // redirects to this server's sina/callback with a new token.
            case "sina/authorize": {
                String token = UUID.randomUUID().toString().replace("-", "");
                sinaTokens.put(token, UUID.randomUUID().toString());
                return new Redirect(base() + "sina/callback#access_token=" + token + "&expires_in=86400");
            }
            case "sina_sns_callback": {
                String uid = sinaTokens.get(call.param("access_token"));
                if (uid == null) {
                    throw new Failure(7, "unknown access token");
                }
                return signIn(account("sina:" + uid));
            }
            case "get_weixin_template": {
                call.param("sign");
                if (weixinTemplate == null) {
                    throw new Failure(8, "no template");
                }
                JsonObject data = new JsonObject();
                data.addProperty("weixin_msg", weixinTemplate);
                JsonObject body = new JsonObject();
                body.add("data", data);
                return new Raw(body);
            }
            case "get_server_time":
                return Map.of("time", serverTime != 0 ? serverTime : System.currentTimeMillis());
            case "players/me":
                return Map.of("player_id", player(call).id);
            case "players/upload_game_archive":
                archives.put(player(call).id + "/" + call.param("keyname"), call.body);
                return Map.of();
            case "players/get_game_archive_url": {
                String name = player(call).id + "/" + call.param("keyname");
                if (!archives.containsKey(name)) {
                    throw new Failure(4, "no archive " + call.param("keyname"));
                }
                return Map.of("url", base() + "archives/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            }
            case "sdk_activity_paygift":
                return gson.fromJson(giftSet, JsonObject.class);
            case "pay/priority":
                return Map.of("code", priorityCode, "priority", priorities);
            case "pay/limits":
                return limits;
            case "pay/orders": {
                player(call);
                call.param("product_id");
                orders.add(call.params);
                return Map.of("id", "order-" + orders.size());
            }
            case "pay/order_records":
                for (JsonElement record : gson.fromJson(call.param("records"), JsonArray.class)) {
                    orderRecords.computeIfAbsent(player(call).id, id -> new CopyOnWriteArrayList<>())
                            .add(record.getAsJsonObject());
                }
                return Map.of();
            case "pay/redeem": {
                String identifier = redeemCodes.get(call.param("code"));
                if (identifier == null) {
                    throw new Failure(6, "invalid code");
                }
                return Map.of("identifier", identifier);
            }
            case "feedback/create":
                call.param("desc");
                feedbacks.add(call.params);
                return Map.of();
            default:
                throw new Failure(404, "no such call: " + call.path);
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    private Map<String, String> signIn(Account account) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, account);
        return Map.of("token_key", key, "token_secret", UUID.randomUUID().toString());
    }

    /** The account of a social sign-in, made at its first sign-in. */
    private Account account(String name) {
        return accounts.computeIfAbsent(name, n -> new Account("p" + (accounts.size() + 1), UUID.randomUUID().toString()));
    }

    /** The account whose token the call's Authorization header carries. */
    private Account player(Call call) throws Failure {
        String header = call.authorization == null ? "" : call.authorization;
        int start = header.indexOf("token=\"") + 7;
        Account account = start < 7 ? null : sessions.get(header.substring(start, header.indexOf('"', start)));
        if (account == null) {
            throw new Failure(401, "not signed in");
        }
        return account;
    }

    /** Whether an account has this name and password. */
    public boolean hasAccount(String name, String password) {
        Account account = accounts.get(name);
        return account != null && account.password.equals(password);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
