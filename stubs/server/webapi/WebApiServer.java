/*
 * Stand-in for the app's web API (NetworkHelper.DOMAIN), which can't be reached from here: a small
 * server on the JDK's HTTP server that serves the five calls NetworkHelper makes, keeping accounts
 * and activities in memory, seeded from a data file (data.tsv beside this file).
 *
 * Run: java stubs/server/webapi/WebApiServer.java PORT stubs/server/webapi/data.tsv
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class WebApiServer {
    private static final String[] SIGN_UP_FIELDS = {"email", "password", "name", "fname", "lname", "country", "gender", "birthday", "height", "weight"};
    private static final String[] ACTIVITY_FIELDS = {"id", "userID", "mode", "startedAt", "distance", "duration", "averageSpeed", "averagePace", "averageCadence", "averageHeartRate", "calories"};

    private final HttpServer server;
    private final List<Map<String, String>> accounts = new ArrayList<>();
    private final List<Map<String, String>> activities = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        WebApiServer webApi = new WebApiServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Web API stand-in on http://127.0.0.1:" + webApi.getPort());
    }

    public WebApiServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields[0].equals("user")) {
                accounts.add(record(new String[]{"id", "email", "password", "token", "name", "gender", "height", "weight", "birthday"}, fields));
            } else if (fields[0].equals("activity")) {
                activities.add(record(ACTIVITY_FIELDS, fields));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token/new.json", exchange -> answer(exchange, token(form(exchange))));
        server.createContext("/api/get_user_with_token/", exchange -> answer(exchange, userWithToken(form(exchange))));
        server.createContext("/api/web_activity_history/", exchange -> answer(exchange, history(form(exchange))));
        server.createContext("/api/web_activity_detail/", exchange -> answer(exchange, detail(form(exchange))));
        server.createContext("/api/sign_up/", exchange -> answer(exchange, signUp(form(exchange))));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> record(String[] names, String[] fields) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            record.put(names[i], fields[i + 1]);
        }
        return record;
    }

    /** A reply: its HTTP status and its body, JSON unless the status is an error. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, toJson(value));
    }

    private static final Reply FORBIDDEN = new Reply(403, "Forbidden");
    private static final Reply NOT_FOUND = new Reply(404, "Not found");

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Map<String, String> account(String field, String value) {
        for (Map<String, String> account : accounts) {
            if (account.get(field).equals(value)) return account;
        }
        return null;
    }

    /** The account that the posted user and token name, or null. */
    private Map<String, String> authorised(Map<String, String> form) {
        Map<String, String> account = account("id", String.valueOf(form.get("user")));
        return account != null && account.get("token").equals(form.get("token")) ? account : null;
    }

    private Reply token(Map<String, String> form) {
        Map<String, String> account = account("email", String.valueOf(form.get("username")));
        Map<String, Object> result = new LinkedHashMap<>();
        if (account == null || !account.get("password").equals(form.get("password"))) {
            result.put("success", "false");
        } else {
            result.put("success", "true");
            result.put("token", account.get("token"));
            result.put("user", account.get("id"));
        }
        return json(result);
    }

    private Reply userWithToken(Map<String, String> form) {
        Map<String, String> account = authorised(form);
        if (account == null) return FORBIDDEN;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", Integer.parseInt(account.get("id")));
        user.put("authentication_token", account.get("token"));
        user.put("email", account.get("email"));
        user.put("gender", account.get("gender"));
        user.put("name", account.get("name"));
        user.put("height", Double.parseDouble(account.get("height")));
        user.put("weight", Double.parseDouble(account.get("weight")));
        user.put("birthday", account.get("birthday"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user", List.of(user));
        return json(result);
    }

    /** The fields that a history row and the details both carry. */
    private static Map<String, Object> summary(Map<String, String> activity) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", Integer.parseInt(activity.get("id")));
        result.put("mode", activity.get("mode"));
        result.put("startedAt", activity.get("startedAt"));
        result.put("distance", Math.round(Double.parseDouble(activity.get("distance"))));
        result.put("duration", Math.round(Double.parseDouble(activity.get("duration"))));
        return result;
    }

    private synchronized Reply history(Map<String, String> form) {
        Map<String, String> account = authorised(form);
        if (account == null) return FORBIDDEN;
        String filter = form.getOrDefault("filter", "All Activities");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> activity : activities) {
            if (activity.get("userID").equals(account.get("id")) && (filter.equals("All Activities") || activity.get("mode").equals(filter))) {
                found.add(activity);
            }
        }
        String sort = form.getOrDefault("sort", "Date");
        Comparator<Map<String, String>> order = sort.equals("Distance") ? Comparator.comparingDouble(a -> Double.parseDouble(a.get("distance")))
                : sort.equals("Duration") ? Comparator.comparingDouble(a -> Double.parseDouble(a.get("duration")))
                : Comparator.comparing(a -> a.get("startedAt"));
        found.sort(order.reversed());
        List<Object> data = new ArrayList<>();
        for (Map<String, String> activity : found) {
            data.add(summary(activity));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        return json(result);
    }

    private synchronized Reply detail(Map<String, String> form) {
        Map<String, String> account = authorised(form);
        if (account == null) return FORBIDDEN;
        for (Map<String, String> activity : activities) {
            if (activity.get("id").equals(form.get("id")) && activity.get("userID").equals(account.get("id"))) {
                Map<String, Object> result = summary(activity);
                for (String field : new String[]{"averageSpeed", "averagePace", "averageCadence", "averageHeartRate", "calories"}) {
                    result.put(field, Double.parseDouble(activity.get(field)));
                }
                return json(result);
            }
        }
        return NOT_FOUND;
    }

    private synchronized Reply signUp(Map<String, String> form) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : SIGN_UP_FIELDS) {
            if (form.get(field) == null || form.get(field).trim().isEmpty()) {
                result.put("error", "The field " + field + " is missing.");
                return json(result);
            }
        }
        if (account("email", form.get("email")) != null) {
            result.put("error", "This email is already registered.");
            return json(result);
        }
        String birthday;
        try {
            SimpleDateFormat posted = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            stored.setTimeZone(TimeZone.getTimeZone("UTC"));
            birthday = stored.format(posted.parse(form.get("birthday")));
        } catch (ParseException e) {
            result.put("error", "The birthday is not a date.");
            return json(result);
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("id", String.valueOf(accounts.size() + 1));
        account.put("email", form.get("email"));
        account.put("password", form.get("password"));
        account.put("token", UUID.randomUUID().toString());
        account.put("name", form.get("name"));
        account.put("gender", form.get("gender"));
        account.put("height", form.get("height"));
        account.put("weight", form.get("weight"));
        account.put("birthday", birthday);
        account.put("country", form.get("country"));
        accounts.add(account);
        result.put("id", Integer.parseInt(account.get("id")));
        result.put("email", account.get("email"));
        return json(result);
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) return value.toString();
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
