/*
 * Stand-in for the school's backend, which can't be had here. A small HTTP server on this machine
 * that answers every action the app posts (form fields in, JSON out), computed from one data file
 * (stubs/data/backend-data.json or a copy of it) read again for each request, and that serves the
 * files the answers name (photos, attachment, school calendar) from stubs/files. Device sign-ins
 * and replacements are written back to the data file.
 */
package hk.dorlatra.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolBackend implements HttpHandler {
    private final File dataFile;
    private final File filesDir;
    private HttpServer server;

    public SchoolBackend(File dataFile, File filesDir) {
        this.dataFile = dataFile;
        this.filesDir = filesDir;
    }

    // listens on 127.0.0.1 (port 0: any free port); returns the port
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body;
            int status = 200;
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> params = form(readAll(exchange.getRequestBody()));
                synchronized (this) {
                    body = answer(path, params).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                File file = new File(filesDir, path);
                boolean inside = file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator);
                if (inside && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    String answer(String action, Map<String, String> p) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        if (action.equals("user/signup")) {
            return signup(data, p.get("code"));
        }
        JSONObject user = find(data.getJSONArray("users"), "id", p.get("userId"));
        if (user == null) {
            return new JSONObject().put("code", 0).put("msg", "Unknown user").toString();
        }
        String studentId = p.get("studentId");
        int updated = number(p.get("updated"));
        if (action.equals("device/loginTrack")) {
            return loginTrack(data, user, p);
        } else if (action.equals("device/replace")) {
            return replace(data, user, p);
        } else if (action.equals("user/init7")) {
            return init(data, user, p);
        } else if (action.equals("message/getNew")) {
            return newRecords(data, "message", records(data, "messages", studentsOf(data, user), updated));
        } else if (action.equals("notice/getNew")) {
            return newRecords(data, "notice", records(data, "notices", ownStudent(data, user, studentId), updated));
        } else if (action.equals("homework/getNew")) {
            return newRecords(data, "homework", records(data, "homework", ownStudent(data, user, studentId), updated));
        } else if (action.equals("leave/getNew")) {
            return newRecords(data, "leave", records(data, "leave", ownStudent(data, user, studentId), updated));
        } else if (action.equals("attendance/getNew")) {
            return newRecords(data, "attendance", records(data, "attendance", ownStudent(data, user, studentId), updated));
        } else if (action.equals("calendar/getNew4")) {
            return calendar(data, user, p.get("schoolId"));
        }
        return new JSONObject().put("code", 0).put("msg", "Unknown action " + action).toString();
    }

    private String signup(JSONObject data, String code) throws JSONException {
        JSONObject user = find(data.getJSONArray("users"), "signupCode", code);
        if (user == null) {
            return new JSONObject().put("code", 0).put("msg", "Unknown sign-up code").toString();
        }
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"id", "name", "areaCode", "tel", "password", "updated", "status"}) {
            profile.put(key, user.get(key));
        }
        return new JSONObject().put("code", 1).put("msg", "").put("profile", profile).toString();
    }

    // a known device signs in; a new one is added while the user's device limit allows
    private String loginTrack(JSONObject data, JSONObject user, Map<String, String> p) throws Exception {
        JSONObject ret = new JSONObject().put("currentVersion", data.getJSONObject("currentVersion"));
        JSONArray devices = user.getJSONArray("devices");
        JSONObject device = find(devices, "token", p.get("deviceToken"));
        if (device == null && devices.length() >= user.getInt("deviceLimit")) {
            JSONArray shown = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                shown.put(new JSONObject().put("id", d.get("id")).put("deviceType", d.get("deviceType")).put("lastLogin", d.get("lastLogin")));
            }
            return ret.put("code", 2).put("msg", "Device limit reached").put("devices", shown).toString();
        }
        if (device == null) {
            int id = 0;
            for (int i = 0; i < devices.length(); i++) {
                id = Math.max(id, devices.getJSONObject(i).getInt("id"));
            }
            device = new JSONObject().put("id", "" + (id + 1)).put("token", p.get("deviceToken"));
            devices.put(device);
        }
        device.put("deviceType", p.get("deviceType")).put("appVersion", p.get("appVersion")).put("lastLogin", now());
        save(data);
        return ret.put("code", 1).put("msg", "").toString();
    }

    private String replace(JSONObject data, JSONObject user, Map<String, String> p) throws Exception {
        JSONObject device = find(user.getJSONArray("devices"), "id", p.get("replaceId"));
        if (device == null) {
            return new JSONObject().put("code", 0).put("msg", "Unknown device").toString();
        }
        device.put("token", p.get("deviceToken")).put("deviceType", p.get("deviceType")).put("lastLogin", now());
        save(data);
        return new JSONObject().put("code", 1).put("msg", "Device replaced").toString();
    }

    // the user's students, each with its school and its records newer than the values sent
    private String init(JSONObject data, JSONObject user, Map<String, String> p) throws JSONException {
        if (user.getInt("status") == 0) {
            return new JSONObject().put("userStatus", 0).put("userMsg", user.getString("userMsg")).toString();
        }
        JSONArray students = new JSONArray();
        JSONArray own = studentsOf(data, user);
        for (int i = 0; i < own.length(); i++) {
            JSONObject student = new JSONObject(own.getJSONObject(i).toString());
            JSONArray one = new JSONArray().put(student);
            student.put("school", find(data.getJSONArray("schools"), "id", student.getString("schoolId")));
            student.put("msg", records(data, "messages", one, number(p.get("msgUpdated"))));
            student.put("ntc", records(data, "notices", one, number(p.get("ntcUpdated"))));
            student.put("att", records(data, "attendance", one, number(p.get("attUpdated"))));
            student.put("hwk", records(data, "homework", one, number(p.get("hwkUpdated"))));
            student.put("hwk_reply", records(data, "homeworkReplies", one, number(p.get("hwkUpdated"))));
            students.put(student);
        }
        return new JSONObject().put("userStatus", user.getInt("status")).put("userMsg", "")
                .put("updated", maxUpdated(data)).put("students", students).toString();
    }

    // all events of a school of the user's students, with their days
    private String calendar(JSONObject data, JSONObject user, String schoolId) throws JSONException {
        JSONArray events = new JSONArray();
        if (find(studentsOf(data, user), "schoolId", schoolId) != null) {
            JSONArray all = data.getJSONArray("events");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("schoolId").equals(schoolId)) {
                    events.put(all.getJSONObject(i));
                }
            }
        }
        return events.toString();
    }

    private String newRecords(JSONObject data, String key, JSONArray records) throws JSONException {
        return new JSONObject().put(key, records).put("updated", maxUpdated(data)).toString();
    }

    // records of the given students updated after the value sent
    private JSONArray records(JSONObject data, String table, JSONArray students, int updated) throws JSONException {
        JSONArray all = data.getJSONArray(table);
        JSONArray ret = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(i);
            if (find(students, "id", record.getString("studentId")) != null && record.getInt("updated") > updated) {
                ret.put(record);
            }
        }
        return ret;
    }

    private JSONArray studentsOf(JSONObject data, JSONObject user) throws JSONException {
        JSONArray all = data.getJSONArray("students");
        JSONArray ret = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals(user.getString("id"))) {
                ret.put(all.getJSONObject(i));
            }
        }
        return ret;
    }

    // the asked student, when it is the user's
    private JSONArray ownStudent(JSONObject data, JSONObject user, String studentId) throws JSONException {
        JSONObject student = find(studentsOf(data, user), "id", studentId);
        return student == null ? new JSONArray() : new JSONArray().put(student);
    }

    // the newest "updated" of all records: the app sends it back to get only what came later
    private int maxUpdated(JSONObject data) throws JSONException {
        int max = 0;
        for (String table : new String[]{"messages", "notices", "homework", "homeworkReplies", "leave", "attendance"}) {
            JSONArray all = data.getJSONArray(table);
            for (int i = 0; i < all.length(); i++) {
                max = Math.max(max, all.getJSONObject(i).getInt("updated"));
            }
        }
        return max;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private void save(JSONObject data) throws Exception {
        Files.write(dataFile.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static int number(String value) {
        return value == null || value.equals("") ? 0 : Integer.valueOf(value);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
