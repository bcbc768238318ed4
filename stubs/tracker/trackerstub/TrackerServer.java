/*
 * Stand-in for the tracker server, which can't be had here: a small HTTP server (the JDK's own)
 * doing the work of the app's seven mbl.* calls from its own state, loaded from tracker-data.json
 * beside this file. Unknown or missing credentials get status 400 and a short text body.
 */
package trackerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {

    private final HttpServer httpServer;
    private final JSONObject version;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<Integer, JSONObject> registrations = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Set<String>> participations = new HashMap<>();
    private final Map<String, List<JSONObject>> locations = new HashMap<>();
    private final Map<String, String> logs = new HashMap<>();

    public static TrackerServer start(int port, Path data) throws IOException, JSONException {
        return new TrackerServer(port, new JSONObject(Files.readString(data)));
    }

    private TrackerServer(int port, JSONObject data) throws IOException, JSONException {
        version = data.getJSONObject("version");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            passwords.put(accounts.getJSONObject(i).getString("username"), accounts.getJSONObject(i).getString("password"));
        }
        JSONArray regs = data.getJSONArray("registrations");
        for (int i = 0; i < regs.length(); i++) {
            registrations.put(regs.getJSONObject(i).getInt("registrationId"), regs.getJSONObject(i));
        }
        JSONArray evs = data.getJSONArray("events");
        for (int i = 0; i < evs.length(); i++) {
            events.add(evs.getJSONObject(i));
        }
        JSONObject parts = data.getJSONObject("participations");
        for (Iterator<String> users = parts.keys(); users.hasNext(); ) {
            String user = users.next();
            JSONArray uuids = parts.getJSONArray(user);
            for (int i = 0; i < uuids.length(); i++) {
                participationsOf(user).add(uuids.getString(i));
            }
        }
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The fixes this user uploaded, oldest first. */
    public synchronized List<JSONObject> locations(String user) {
        return new ArrayList<>(locations.getOrDefault(user, List.of()));
    }

    /** The last log this user uploaded, or null. */
    public synchronized String log(String user) {
        return logs.get(user);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            if (call.equals("mbl.uploadLogcat")) {
                JSONObject form = new JSONObject();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                logs.put(user(form), form.optString("logcatContent"));
                answer = "Log received";
            } else {
                answer = answer(call, new JSONObject(body.isEmpty() ? "{}" : body)).toString();
            }
        } catch (RefusedException e) {
            status = 400;
            answer = e.getMessage();
        } catch (JSONException e) {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && answer.startsWith("{")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject request) throws JSONException, RefusedException {
        switch (call) {
            case "mbl.checkForUpdates":
                return new JSONObject(version.toString());
            case "mbl.getActiveEvents":
                return activeEvents(user(request));
            case "mbl.eventUserAddRemove": {
                String user = user(request);
                String eventUuid = request.getString("eventUuid");
                if (events.stream().noneMatch(e -> e.optString("eventUuid").equals(eventUuid))) {
                    throw new RefusedException("Unknown event " + eventUuid);
                }
                Set<String> joined = participationsOf(user);
                if (!joined.remove(eventUuid)) {
                    joined.add(eventUuid);
                }
                return activeEvents(user);
            }
            case "mbl.updateUserLocation": {
                String user = user(request);
                JSONArray fixes = request.getJSONArray("locations");
                List<JSONObject> stored = locations.computeIfAbsent(user, u -> new ArrayList<>());
                for (int i = 0; i < fixes.length(); i++) {
                    stored.add(fixes.getJSONObject(i));
                }
                return new JSONObject().put("stored", fixes.length());
            }
            case "mbl.requestRegistrationByRegistrationId": {
                JSONObject registration = registrations.get(request.getInt("registrationId"));
                if (registration == null) {
                    return new JSONObject();
                }
                return new JSONObject()
                        .put("registrationObject", new JSONObject().put("name", registration.getString("name")))
                        .put("duplicate", registration.optBoolean("committed"));
            }
            case "mbl.commitRegistrationByRegistrationId": {
                int registrationId = request.getInt("registrationId");
                JSONObject registration = registrations.computeIfAbsent(registrationId,
                        id -> newRegistration(id));
                String code = UUID.randomUUID().toString().substring(0, 8);
                registration.put("registrationIdCode", code).put("committed", true);
                return new JSONObject()
                        .put("registrationObject", new JSONObject().put("name", registration.getString("name")))
                        .put("registrationIdCode", code);
            }
            default:
                throw new RefusedException("Unknown call " + call);
        }
    }

    private static JSONObject newRegistration(int registrationId) {
        try {
            return new JSONObject().put("registrationId", registrationId).put("name", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject activeEvents(String user) throws JSONException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONArray list = new JSONArray();
        for (JSONObject event : events) {
            if (event.getString("ends").compareTo(now) > 0) {
                list.put(new JSONObject(event.toString())
                        .put("participates", participationsOf(user).contains(event.getString("eventUuid"))));
            }
        }
        return new JSONObject().put("activeEvents", list);
    }

    private Set<String> participationsOf(String user) {
        return participations.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    /** The user the credentials name: a username, or "registration:<id>". */
    private String user(JSONObject request) throws RefusedException {
        String username = request.optString("username", null);
        if (username != null && request.optString("password").equals(passwords.get(username))) {
            return username;
        }
        JSONObject registration = registrations.get(request.optInt("registrationId", -1));
        if (username == null && registration != null && registration.optBoolean("committed")
                && request.optString("registrationIdCode").equals(registration.optString("registrationIdCode"))) {
            return "registration:" + registration.optInt("registrationId");
        }
        throw new RefusedException("Wrong username or password");
    }

    private static class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }
}
