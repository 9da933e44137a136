/*
 * Stand-in for the driving school's HTTP server, which can't be had here (not the school's
 * code). It serves the calls the app makes, keeps its state in memory, seeded from
 * stubs/server/seed.json, and computes every reply from the request and that state. Errors come
 * as {"error": "<text>"} with status 200, as the app expects.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=schoolserver.SchoolServer
 * (arguments: port, default 8089; seed file, default stubs/server/seed.json)
 */
package schoolserver;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

public class SchoolServer {

    /** Largest distance, in km, from the school at which a location check passes. */
    static final double RADIUS_KM = 0.5;

    public final JSONObject db;
    private final HttpServer http;
    private final PublicKey registerKey;
    private final Map<String, String> managementTokens = new HashMap<>();
    private int nextId = 1000;

    public SchoolServer(int port, File seed) throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        registerKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(db.getString("register_public_key"))));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new SchoolServer(port, new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("School server stand-in listening on http://localhost:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Object reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            String method = ex.getRequestMethod();
            if (p[0].equals("avatar")) {
                if (method.equals("GET")) {
                    String photo = db.getJSONObject("photos").optString(p[2], null);
                    if (photo == null) {
                        send(ex, 404, "text/plain", "No photo".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    send(ex, 200, "application/octet-stream", Base64.getDecoder().decode(photo));
                    return;
                }
                reply = comparePhoto(p[2], ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (p[0].equals("login")) {
                reply = plainLogin(json(body));
            } else if (!db.getJSONObject("institutions").has(p[0])) {
                reply = error("Permit " + p[0] + " tidak dijumpai");
            } else {
                reply = route(p[0], method, p, query, json(body), ex.getRequestHeaders().getFirst("token"));
            }
        } catch (Exception e) {
            reply = error("Permintaan tidak sah: " + e.getMessage());
        }
        send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String permit, String m, String[] p, Map<String, String> q, JSONObject in, String token) throws Exception {
        String what = p.length > 1 ? p[1] : "";
        String id = p.length > 2 ? p[2] : null;
        String sub = p.length > 3 ? p[3] : null;
        String search = q.get("search");
        switch (m + " " + what + (id != null ? "/" : "") + (sub != null ? "/" + sub : "")) {
            case "POST login": return managementLogin(permit, in);
            case "POST gps": return checkLocation(permit, in);
            case "PUT gps": return saveLocation(permit, in);
            case "GET training": return trainings(search, q.get("car"));
            case "POST training": return startTraining(in);
            case "PUT training/": return endTraining(id, in);
            case "GET training//gpstrack": return new JSONObject().put("gps", find("trainings", "RECID", id).optJSONArray("gps"));
            case "POST training//tracking": return track(id, in);
            case "POST validity/": return validity(id, in);
            case "GET vehicle": return vehicles(q.get("kelas"), search);
            case "GET vehicle/": return orError(find("vehicles", "NOPLAT", id), "Kenderaan " + id + " tidak dijumpai");
            case "GET booking/": return booking("bookings", id, q);
            case "GET schedule/": return booking("schedules", id, q);
            case "GET student": return people("students", search);
            case "GET trainer": return people("staff", search);
            case "GET student//status": return status(id, q.get("kelas"));
            case "POST student/": return registerStudent(permit, in);
            case "GET partner": return filter(db.getJSONArray("partners"), search, "NAMA", "RAKAN");
            case "GET thumb/": return thumb(id);
            case "POST thumb": return saveThumb(in, token);
            case "GET course": return courses(search);
            case "POST course/": return lecturerLog(id, in.getString("jurulatih"));
            case "GET course//student": return filter(find("courses", "RECID", id).getJSONArray("students"), search, "NAMA", "NOKP");
            case "POST course//student": return courseStudentLog(id, in.getString("pelajar"));
            case "GET motor": return motorSessions(search);
            case "POST motor": return openMotor(permit, in.getString("pelatih"));
            case "PUT motor/": return closeMotor(id, in.getString("pelatih"));
            case "GET motor//list": return filter(find("motor", "RECID", id).getJSONArray("students"), search, "NAMA", "NOKP");
            case "POST motor//student": return motorStudentLog(id, in);
            case "GET attendance/": return attendance(id, m, null);
            case "POST attendance/": return attendance(id, m, null);
            case "PUT attendance/": return attendance(id, m, null);
            case "PUT attendance//break": return attendance(id, m, p.length > 4 ? "end" : "start");
            default: return error("Tiada laluan " + m + " " + String.join("/", p));
        }
    }

    // ---- logins ----

    private JSONObject plainLogin(JSONObject in) throws JSONException {
        for (JSONObject u : rows("users")) {
            if (u.getString("name").equals(in.optString("name")) && u.getString("pass").equals(in.optString("pass"))) {
                return new JSONObject().put("access_token", UUID.randomUUID().toString());
            }
        }
        return error("Nama pengguna atau kata laluan salah");
    }

    private JSONObject managementLogin(String permit, JSONObject in) throws JSONException {
        for (JSONObject u : rows("managers")) {
            if (u.getString("permit").equals(permit) && u.getString("username").equals(in.optString("username"))
                    && u.getString("password").equals(in.optString("password"))) {
                String token = UUID.randomUUID().toString();
                managementTokens.put(token, permit);
                String expiry = stamp("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis() + 3600_000));
                return new JSONObject().put("data", new JSONObject().put("token", token).put("expiry", expiry));
            }
        }
        return error("Nama pengguna atau kata laluan salah");
    }

    // ---- school location ----

    private JSONObject checkLocation(String permit, JSONObject in) throws JSONException {
        JSONObject school = db.getJSONObject("institutions").getJSONObject(permit);
        double km = distanceKm(school.getDouble("lat"), school.getDouble("lng"), in.getDouble("lat"), in.getDouble("lng"));
        if (km > RADIUS_KM) {
            return error(String.format("Lokasi %.2f KM dari institut, melebihi %.1f KM", km, RADIUS_KM));
        }
        return new JSONObject().put("valid", true).put("distance", km);
    }

    private JSONObject saveLocation(String permit, JSONObject in) throws JSONException {
        JSONObject school = db.getJSONObject("institutions").getJSONObject(permit);
        school.put("lat", in.getDouble("lat")).put("lng", in.getDouble("lng"));
        return new JSONObject().put("INSTITUT", permit).put("lat", school.get("lat")).put("lng", school.get("lng"));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- car trainings ----

    private JSONArray trainings(String search, String car) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : rows("trainings")) {
            if (car == null || car.equals(t.optString("NOPLAT"))) {
                out.put(withoutTrack(t));
            }
        }
        return filter(out, search, "NAMA", "NOKP", "JURULATIH", "NOJL", "NOPLAT");
    }

    private JSONObject withoutTrack(JSONObject t) throws JSONException {
        JSONObject copy = new JSONObject(t.toString());
        copy.remove("gps");
        return copy;
    }

    private JSONObject startTraining(JSONObject in) throws JSONException {
        JSONObject student = find("students", "NOKP", in.getString("pelajar"));
        JSONObject trainer = find("staff", "NOKP", in.getString("pelatih"));
        JSONObject vehicle = find("vehicles", "NOPLAT", in.getString("kenderaan"));
        if (student == null || trainer == null) {
            return error("Pelajar atau jurulatih tidak dijumpai");
        }
        if (vehicle == null || !vehicle.getString("KELAS").equals(in.getString("kelas"))) {
            return error("Kenderaan " + in.getString("kenderaan") + " bukan kelas " + in.getString("kelas"));
        }
        JSONObject t = new JSONObject().put("RECID", newId()).put("TARIKH", stamp("yyyy-MM-dd", new Date()))
                .put("MULA", stamp("HH:mm:ss", new Date())).put("NOKP", student.getString("NOKP"))
                .put("NAMA", student.getString("NAMA")).put("NOJL", trainer.getString("NOKP"))
                .put("JURULATIH", trainer.getString("NAMA")).put("PERINGKAT", in.getInt("kategori"))
                .put("KELAS", in.getString("kelas")).put("NOPLAT", vehicle.getString("NOPLAT")).put("gps", new JSONArray());
        db.getJSONArray("trainings").put(t);
        return withoutTrack(t);
    }

    private JSONObject endTraining(String id, JSONObject in) throws JSONException {
        JSONObject t = find("trainings", "RECID", id);
        if (t == null) {
            return error("Latihan tidak dijumpai");
        }
        if (t.has("TAMAT")) {
            return error("Latihan sudah tamat");
        }
        if (!t.getString("NOKP").equals(in.optString("pelajar")) || !t.getString("NOJL").equals(in.optString("pelatih"))) {
            return error("Pelajar atau jurulatih tidak sepadan dengan latihan");
        }
        if (t.getInt("PERINGKAT") == 4) {
            if (!in.has("KEP")) {
                return error("Keputusan QTI diperlukan");
            }
            t.put("KEP", in.getString("KEP"));
        }
        if (in.has("gps")) {
            track(id, in);
        }
        t.put("TAMAT", stamp("HH:mm:ss", new Date()));
        return withoutTrack(t);
    }

    /** Stores the training's whole track as the device sends it; an ended training is told to stop. */
    private JSONObject track(String id, JSONObject in) throws JSONException {
        JSONObject t = find("trainings", "RECID", id);
        if (t == null || t.has("TAMAT")) {
            return new JSONObject().put("delete", true);
        }
        JSONArray points = new JSONArray();
        JSONArray sent = new JSONArray(in.optString("gps", "[]"));
        for (int i = 0; i < sent.length(); i++) {
            JSONArray fix = sent.getJSONArray(i);
            points.put(new JSONObject().put("lat", fix.getDouble(0)).put("lng", fix.getDouble(1)).put("timestamp", fix.getString(2)));
        }
        t.put("gps", points);
        return new JSONObject().put("RECID", id);
    }

    // ---- people ----

    private JSONObject validity(String icno, JSONObject in) throws JSONException {
        boolean trainer = in.optBoolean("istrainer", false);
        JSONObject person = find(trainer ? "staff" : "students", "NOKP", icno);
        if (person == null) {
            return error((trainer ? "Jurulatih " : "Pelajar ") + icno + " tidak dijumpai");
        }
        if (!list(person, "KELAS").contains(in.getString("KELAS")) || !list(person, "TYPE").contains(in.getString("TYPE"))) {
            return error(person.getString("NAMA") + " tidak layak untuk " + in.getString("TYPE") + " kelas " + in.getString("KELAS"));
        }
        return new JSONObject().put("ok", true);
    }

    private JSONArray people(String table, String search) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : rows(table)) {
            out.put(new JSONObject().put("NOKP", p.getString("NOKP")).put("NAMA", p.getString("NAMA")));
        }
        return filter(out, search, "NAMA", "NOKP");
    }

    private JSONArray vehicles(String kelas, String search) throws JSONException {
        List<String> classes = java.util.Arrays.asList(String.valueOf(kelas).split(","));
        JSONArray out = new JSONArray();
        for (JSONObject v : rows("vehicles")) {
            if (kelas == null || classes.contains(v.getString("KELAS"))) {
                out.put(v);
            }
        }
        return filter(out, search, "NOPLAT");
    }

    private JSONObject booking(String table, String icno, Map<String, String> q) throws JSONException {
        for (JSONObject b : rows(table)) {
            if (b.getString("NOKP").equals(icno) && b.getString("KELAS").equals(q.get("kelas"))
                    && String.valueOf(b.getInt("PERINGKAT")).equals(q.get("peringkat"))) {
                return b;
            }
        }
        return error("Tiada " + (table.equals("bookings") ? "tempahan" : "jadual") + " untuk " + icno);
    }

    private JSONObject status(String icno, String kelas) throws JSONException {
        JSONObject student = find("students", "NOKP", icno);
        if (student == null) {
            return error("Pelajar tidak dijumpai");
        }
        JSONObject out = new JSONObject().put("INFO", new JSONObject().put("NOKP", icno).put("NAMA", student.getString("NAMA")));
        JSONArray kpp01 = new JSONArray();
        for (JSONObject c : rows("courses")) {
            if (c.getString("KELAS").equals(kelas) && filter(c.getJSONArray("students"), icno, "NOKP").length() > 0) {
                kpp01.put(courseRow(c));
            }
        }
        out.put("KPP01", kpp01);
        String[] names = {"KPP02", "KPP03", null, "QTI"};
        for (int stage = 1; stage <= 4; stage++) {
            if (names[stage - 1] != null) {
                JSONArray rows = new JSONArray();
                for (JSONObject t : rows("trainings")) {
                    if (t.getString("NOKP").equals(icno) && t.getString("KELAS").equals(kelas) && t.getInt("PERINGKAT") == stage) {
                        rows.put(withoutTrack(t));
                    }
                }
                out.put(names[stage - 1], rows);
            }
        }
        return out;
    }

    /** Checks the RS256 token signed with the app's register key, then stores the student. */
    private JSONObject registerStudent(String permit, JSONObject in) throws JSONException {
        Claims c;
        try {
            c = Jwts.parserBuilder().setSigningKey(registerKey).requireIssuer("com.peltatro.training").build()
                    .parseClaimsJws(in.getString("payload")).getBody();
        } catch (Exception e) {
            return error("Token pendaftaran tidak sah: " + e.getMessage());
        }
        if (!permit.equals(c.get("PERMIT"))) {
            return error("Permit dalam token tidak sepadan");
        }
        if (find("students", "NOKP", (String) c.get("NOKP")) != null) {
            return error("Pelajar sudah berdaftar");
        }
        JSONObject student = new JSONObject(c).put("KELAS", new JSONArray()).put("TYPE", new JSONArray());
        db.getJSONArray("students").put(student);
        return new JSONObject().put("success", true).put("NOKP", c.get("NOKP"));
    }

    // ---- thumbprints ----

    private JSONObject thumb(String icno) throws JSONException {
        JSONObject t = db.getJSONObject("thumbs").optJSONObject(icno);
        if (t == null) {
            return error("Cap jari " + icno + " tidak wujud");
        }
        String hex = t.getString("data");
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            spaced.append(i == 0 ? "" : " ").append(hex, i, i + 2);
        }
        return new JSONObject().put("NOKP", icno).put("DATA", spaced.toString()).put("JARI", String.valueOf(t.get("jari")));
    }

    private JSONObject saveThumb(JSONObject in, String token) throws JSONException {
        if (token == null || !managementTokens.containsKey(token)) {
            return error("Token pengurusan tidak sah");
        }
        String icno = in.getString("nokp");
        if (db.getJSONObject("thumbs").has(icno)) {
            return error("Cap jari pelajar sudah wujud");
        }
        db.getJSONObject("thumbs").put(icno, new JSONObject().put("data", in.getString("data")).put("jari", in.getInt("jari")));
        return new JSONObject().put("success", true);
    }

    // ---- lecture courses ----

    private JSONArray courses(String search) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : rows("courses")) {
            out.put(courseRow(c));
        }
        return filter(out, search, "KELAS", "LOKASI", "NAMAPENCERAMAH1", "NAMAPENCERAMAH2", "TARIKH");
    }

    private JSONObject courseRow(JSONObject c) throws JSONException {
        JSONObject row = new JSONObject(c.toString());
        JSONArray students = (JSONArray) row.remove("students");
        return row.put("activetotal", active(students)).put("alltotal", students.length())
                .put("NAMAPENCERAMAH1", name("staff", c.optString("PENCERAMAH1"))).put("NAMAPENCERAMAH2", name("staff", c.optString("PENCERAMAH2")));
    }

    private JSONObject lecturerLog(String id, String lecturer) throws JSONException {
        JSONObject c = find("courses", "RECID", id);
        String n = lecturer.equals(c.optString("PENCERAMAH1")) ? "1" : lecturer.equals(c.optString("PENCERAMAH2")) ? "2" : null;
        if (n == null) {
            return error("Penceramah bukan untuk kursus ini");
        }
        if (n.equals("2") && !c.has("TAMAT1")) {
            return error("Penceramah pertama belum selesai");
        }
        if (c.has("TAMAT" + n)) {
            return error("Penceramah sudah selesai");
        }
        c.put(c.has("MULA" + n) ? "TAMAT" + n : "MULA" + n, stamp("HH:mm:ss", new Date()));
        return courseRow(c);
    }

    /** Logs the student in, or out when the student has an open row. */
    private JSONObject courseStudentLog(String id, String icno) throws JSONException {
        JSONObject c = find("courses", "RECID", id);
        JSONObject student = find("students", "NOKP", icno);
        if (student == null) {
            return error("Pelajar tidak dijumpai");
        }
        JSONArray logs = c.getJSONArray("students");
        JSONObject open = openRow(logs, icno);
        if (open != null) {
            return open.put("TAMAT", stamp("HH:mm:ss", new Date()));
        }
        JSONObject log = new JSONObject().put("RECID", newId()).put("TARIKH", c.getString("TARIKH"))
                .put("MULA", stamp("HH:mm:ss", new Date())).put("NOKP", icno).put("NAMA", student.getString("NAMA"));
        logs.put(log);
        return log;
    }

    // ---- motorcycle sessions ----

    private JSONArray motorSessions(String search) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : rows("motor")) {
            out.put(motorRow(s));
        }
        return filter(out, search, "JURULATIH", "NOJL", "TARIKH");
    }

    private JSONObject motorRow(JSONObject s) throws JSONException {
        JSONObject row = new JSONObject(s.toString());
        return row.put("activetotal", active((JSONArray) row.remove("students")));
    }

    private JSONObject openMotor(String permit, String icno) throws JSONException {
        JSONObject trainer = find("staff", "NOKP", icno);
        if (trainer == null || !list(trainer, "KELAS").contains("B")) {
            return error("Jurulatih motosikal " + icno + " tidak dijumpai");
        }
        for (JSONObject s : rows("motor")) {
            if (s.getString("NOJL").equals(icno) && !s.has("TAMAT")) {
                return error("Jurulatih sudah mempunyai sesi aktif");
            }
        }
        JSONObject s = new JSONObject().put("RECID", newId()).put("TARIKH", stamp("yyyy-MM-dd", new Date()))
                .put("MULA", stamp("HH:mm:ss", new Date())).put("INSTITUT", permit).put("NOJL", icno)
                .put("JURULATIH", trainer.getString("NAMA")).put("students", new JSONArray());
        db.getJSONArray("motor").put(s);
        return motorRow(s);
    }

    private JSONObject closeMotor(String id, String icno) throws JSONException {
        JSONObject s = find("motor", "RECID", id);
        if (s == null || !s.getString("NOJL").equals(icno)) {
            return error("Sesi tidak dijumpai untuk jurulatih " + icno);
        }
        if (s.has("TAMAT")) {
            return error("Sesi sudah tamat");
        }
        return motorRow(s.put("TAMAT", stamp("HH:mm:ss", new Date())));
    }

    /** Checks the student out when the student has an open row in the session, else in. */
    private JSONObject motorStudentLog(String id, JSONObject in) throws JSONException {
        JSONObject s = find("motor", "RECID", id);
        String icno = in.getString("pelajar");
        JSONArray rows = s.getJSONArray("students");
        JSONObject open = openRow(rows, icno);
        if (open != null) {
            return open.put("TAMAT", stamp("HH:mm:ss", new Date()));
        }
        JSONObject student = find("students", "NOKP", icno);
        if (student == null) {
            return error("Pelajar tidak dijumpai");
        }
        if (s.has("TAMAT")) {
            return error("Sesi latihan sudah tamat");
        }
        JSONObject vehicle = find("vehicles", "NOPLAT", in.getString("kenderaan"));
        if (vehicle == null || !vehicle.getString("KELAS").equals(in.getString("kelas"))) {
            return error("Motosikal " + in.getString("kenderaan") + " bukan kelas " + in.getString("kelas"));
        }
        JSONObject row = new JSONObject().put("RECID", newId()).put("TARIKH", s.getString("TARIKH"))
                .put("MULA", stamp("HH:mm:ss", new Date())).put("INSTITUT", s.getString("INSTITUT"))
                .put("NOJL", s.getString("NOJL")).put("JURULATIH", s.getString("JURULATIH")).put("NOKP", icno)
                .put("NAMA", student.getString("NAMA")).put("PERINGKAT", in.getInt("peringkat"))
                .put("KELAS", in.getString("kelas")).put("NOPLAT", in.getString("kenderaan"));
        rows.put(row);
        return row;
    }

    // ---- worker attendance ----

    /** Today's record: GET reads it, POST starts the day, PUT ends it, and the break calls mark the break. */
    private JSONObject attendance(String icno, String method, String breakPart) throws JSONException {
        if (find("staff", "NOKP", icno) == null) {
            return error("Pekerja " + icno + " tidak dijumpai");
        }
        String key = icno + "@" + stamp("yyyy-MM-dd", new Date());
        JSONObject day = db.getJSONObject("attendance").optJSONObject(key);
        String now = stamp("HH:mm:ss", new Date());
        if (method.equals("GET")) {
            return day == null ? new JSONObject() : day;
        }
        if (method.equals("POST")) {
            if (day != null) {
                return error("Sudah log masuk");
            }
            day = new JSONObject().put("RECID", newId()).put("NOKP", icno).put("MULA", now);
            db.getJSONObject("attendance").put(key, day);
            return day;
        }
        if (day == null) {
            return error("Belum log masuk");
        }
        if (day.has("BALIK")) {
            return error("Sudah log keluar");
        }
        if (breakPart == null) {
            if (day.has("REHAT") && !day.has("MASUK")) {
                return error("Rehat belum tamat");
            }
            return day.put("BALIK", now);
        }
        if (breakPart.equals("start")) {
            return day.has("REHAT") ? error("Rehat sudah bermula") : day.put("REHAT", now);
        }
        if (!day.has("REHAT")) {
            return error("Rehat belum bermula");
        }
        return day.has("MASUK") ? error("Rehat sudah tamat") : day.put("MASUK", now);
    }

    // ---- photos ----

    /** Compares the uploaded photo with the stored one, pixel by pixel on a small grey copy. */
    private JSONObject comparePhoto(String icno, String contentType, byte[] body) throws Exception {
        String stored = db.getJSONObject("photos").optString(icno, null);
        if (stored == null) {
            return error("Tiada gambar untuk " + icno);
        }
        byte[] upload = multipartFile(contentType, body);
        double diff = Photos.difference(Base64.getDecoder().decode(stored), upload);
        return new JSONObject().put("verification", diff < Photos.SAME_FACE).put("difference", diff);
    }

    static byte[] multipartFile(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            throw new IOException("No file part");
        }
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- helpers ----

    /** The person's row that has no end yet, or null. */
    private static JSONObject openRow(JSONArray rows, String icno) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("NOKP").equals(icno) && !row.has("TAMAT")) {
                return row;
            }
        }
        return null;
    }

    private static int active(JSONArray rows) throws JSONException {
        int active = 0;
        for (int i = 0; i < rows.length(); i++) {
            active += rows.getJSONObject(i).has("TAMAT") ? 0 : 1;
        }
        return active;
    }

    private JSONObject orError(JSONObject row, String message) throws JSONException {
        return row != null ? row : error(message);
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> rows(String table) throws JSONException {
        JSONArray array = db.getJSONArray(table);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : rows(table)) {
            if (row.optString(key).equalsIgnoreCase(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    private String name(String table, String icno) throws JSONException {
        JSONObject p = icno.isEmpty() ? null : find(table, "NOKP", icno);
        return p == null ? "" : p.getString("NAMA");
    }

    private static List<Object> list(JSONObject row, String key) throws JSONException {
        JSONArray array = row.optJSONArray(key);
        List<Object> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.get(i));
        }
        return out;
    }

    /** Rows whose given fields contain the search text, ignoring case; no text keeps them all. */
    private static JSONArray filter(JSONArray rows, String search, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean match = search == null || search.isEmpty();
            for (String key : keys) {
                match |= row.optString(key).toLowerCase().contains(search == null ? "" : search.toLowerCase());
            }
            if (match) {
                out.put(row);
            }
        }
        return out;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String stamp(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
