// Stand-in for the routes server (and its SMS gateway) that cannot be had here: HTTPS on 127.0.0.1:443, state seeded from stubs/routes.json.
package routesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every url the app calls, computing each reply from {@link #state()}: the seed file after {@link #reset()}
 * plus whatever the app wrote since. As the app's callers parse them, money goes out as strings and several
 * fields (sum_total, rout_date, positions, way_points, start_finish, products, pay_fact, state_way_point, ETA,
 * TOA, contact_info, phones, emails, counterparty, clients) as JSON text inside strings. Everything but
 * check_phone, check_pin_auth and the images under /media/ (Glide loads those without a token) needs
 * "Authorization: Token &lt;token from check_pin_auth&gt;", else 401.
 */
public final class RoutesServer implements HttpHandler {

    private static final char[] PASS = "changeit".toCharArray();
    private static final List<String> STATUSES = Arrays.asList("IN_PROGRESS", "DOWN", "REJECT");
    private static RoutesServer running;
    // JDK-wide, so a copy of this class in another classloader (another Robolectric sandbox) can close our port
    private static final Logger PORT_OWNER = Logger.getLogger("routesserver.port443");

    private volatile HttpsServer server;
    private JSONObject state;
    private final Map<String, byte[]> media = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once per classloader; the copy started last owns the port. */
    public static synchronized RoutesServer start() {
        if (running == null || running.server == null) {
            try {
                running = new RoutesServer();
                running.reset();
                running.listen();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private void listen() throws IOException, GeneralSecurityException {
        for (Handler h : PORT_OWNER.getHandlers()) {
            PORT_OWNER.removeHandler(h);
            h.close();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("routes.keystore"))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's security providers, and SunJSSE cannot build its table of
        // named groups from Conscrypt's EC parameters: the first engine, which builds it, is made with Conscrypt set aside.
        Provider first = Security.getProviders()[0];
        if ("Conscrypt".equals(first.getName())) {
            Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                Security.insertProviderAt(first, 1);
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
        PORT_OWNER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { }
            @Override public void flush() { }
            @Override public void close() {
                server.stop(0);
                server = null;
            }
        });
    }

    /** Reseeds the state from the data file (System property routes.data); issued tokens and the SMS outbox go too. */
    public synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("routes.data"))), StandardCharsets.UTF_8));
            for (String name : new String[]{"photos", "signatures", "refunds", "tracks", "logs", "sms"}) {
                state.put(name, new JSONArray());
            }
            state.put("tokens", new JSONObject());
            media.clear();
            // times of the day in the seed ("08:30") become today's timestamps; images are drawn for every path named
            media.put(state.getJSONObject("driver").getString("avatar"), png(state.getJSONObject("driver").getString("avatar")));
            for (JSONObject r : list("route_lists")) {
                r.put("start", today(r.getString("start"))).put("finish", today(r.getString("finish")));
            }
            for (JSONObject p : list("way_points")) {
                for (String t : new String[]{"arrival_time", "point_done_time"}) {
                    if (p.has(t)) p.put(t, today(p.getString(t)));
                }
                JSONObject client = find("clients", "counterparty_code", p.getString("counterparty_code"));
                p.put("counterparty", client.getString("name"))
                        .put("contact_manager", client.getString("contact_manager"))
                        .put("contact_manager_phone", client.getString("contact_manager_phone"));
                for (JSONObject pay : list(p.getJSONArray("pay_fact"))) {
                    pay.put("date", today(pay.getString("date")));
                }
                for (JSONObject g : list(p.getJSONArray("products"))) {
                    g.put("sum", money(g.getDouble("sum")));
                    if (g.getString("photo_id").length() > 0) media.put(g.getString("photo_id"), png(g.getString("photo_id")));
                }
            }
            for (JSONObject c : list("contact_persons")) {
                media.put(c.getString("photo"), png(c.getString("photo")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The live state: driver, route_lists (state "new" / "in_work" / "closed"; the one "in_work" is the active route),
     * way_points (point_pass_status, point_pass_commentary, point_done_time, pin, pay_fact, products with status),
     * tasks, contact_persons, clients, photos, signatures, refunds, tracks, logs, sms (the SMS outbox) and tokens.
     */
    public synchronized JSONObject state() {
        return state;
    }

    /** The last PIN the SMS gateway sent to that phone, null if none. */
    public synchronized String lastPin(String phoneDigits) {
        String pin = null;
        for (JSONObject sms : list("sms")) {
            if (sms.optString("phone").equals(phoneDigits)) pin = sms.optString("pin");
        }
        return pin;
    }

    private record Reply(int code, String type, byte[] bytes) { }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(ex.getRequestMethod(), uri.getRawPath(), query(uri), ex.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = json(400, detail(String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, detail(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.bytes().length == 0 ? -1 : reply.bytes().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes());
        }
    }

    private Reply answer(String method, String path, Map<String, String> query, String auth, String body) throws JSONException {
        if (path.startsWith("/media/")) {
            byte[] image = media.get(path);
            return image == null ? json(404, detail("Не найдено.")) : new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
        }
        String[] p = Arrays.copyOf(path.substring(1).split("/"), 3);   // "clients/KL1/search/" -> clients, KL1, search
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);   // the app encodes with URLEncoder
        }
        String call = method + " " + p[0];
        if (call.equals("GET check_phone")) return checkPhone(p[1], "true".equals(query.get("send_sms")));
        if (call.equals("POST check_pin_auth")) return checkPin(new JSONObject(body));
        JSONObject driver = state.getJSONObject("driver");
        if (auth == null || !auth.startsWith("Token ") || !same(state.getJSONObject("tokens").opt(auth.substring(6)), driver.get("phone"))) {
            return json(401, detail("Недопустимый токен."));
        }
        switch (call) {
            case "GET check_authentication":
                return json(200, new JSONObject().put("user_id", driver.get("user_id")).put("first_name", driver.get("first_name"))
                        .put("last_name", driver.get("last_name")).put("phone", driver.get("phone")).put("avatar", driver.get("avatar"))
                        .put("organization", driver.get("organization")).put("show_move", driver.getBoolean("show_move")));
            case "GET routs": return routs();
            case "POST activate_route_list": return activate(new JSONObject(body));
            case "POST deactivate_driver_route_lists": return deactivate(driver, new JSONObject(body));
            case "GET rout_positions": return routPositions(p[1]);
            case "PUT rout_position":
            case "PATCH rout_position": return pointStatus(point(p[1]), new JSONObject(body));
            case "GET tasks": return tasks(point(query.get("way_point")));
            case "PUT tasks":
            case "PATCH tasks": return task(p[1], new JSONObject(body));
            case "GET contact_persons": return contactPerson(p[1]);
            case "GET photo_destination": return photos(p[1] + "/" + p[2], query.get("del"));
            case "POST photo_destination": return savePhoto(p[1] + "/" + p[2], new JSONObject(body));
            case "GET clients": return "search".equals(p[2]) ? searchClients(p[1]) : json(404, detail("Не найдено."));
            case "POST way_points": return newWayPoint(new JSONObject(body));
            case "POST get_back_goods": return refund(new JSONObject(body));
            case "POST way_point_products": return productStatus(new JSONObject(body));
            case "POST get_pincod_ajax": return goodsPin(point(new JSONObject(body).opt("create_id")));
            case "GET signatures": return signature(p[1]);
            case "POST add_payments": return addPayments(route(p[1]), point(p[2]), new JSONObject(body));
            case "POST send_tracking": return append("tracks", new JSONObject(body));
            case "POST send_log": return append("logs", new JSONObject(body));
            default: return json(404, detail("Не найдено."));
        }
    }

    // ---------------------------------------------------------------- sign-in and the SMS gateway

    private Reply checkPhone(String phone, boolean sendSms) throws JSONException {
        JSONObject d = state.getJSONObject("driver");
        if (!d.getString("phone").equals(phone)) return json(200, new JSONObject().put("result", "Phone does not exist."));
        if (sendSms) {
            String pin = String.format("%04d", random.nextInt(10000));   // any 4 digits, leading zeros too: the app sends the PIN as a JSON string
            state.getJSONArray("sms").put(new JSONObject().put("phone", phone).put("pin", pin).put("time", LocalDateTime.now().toString()));
            // Unlike a real SMS gateway, nothing is sent to the phone. The PIN is only kept in the
            // sms list, where lastPin reads it, and printed to standard output.
            System.out.println("SMS to +" + phone + ": PIN " + pin);
        }
        return json(200, new JSONObject().put("result", "Phone exists.").put("first_name", d.get("first_name"))
                .put("last_name", d.get("last_name")).put("avatar", d.get("avatar"))
                .put("driver_phone", d.get("phone")).put("manager_phone", d.get("manager_phone")));
    }

    private Reply checkPin(JSONObject body) throws JSONException {
        String pin = lastPin(body.optString("phone"));
        if (pin == null || !pin.equals(body.optString("pin"))) {
            return json(400, new JSONObject().put("non_field_errors", new JSONArray().put("Неверный PIN-код.")));
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        state.getJSONObject("tokens").put(token.toString(), body.optString("phone"));
        return json(200, new JSONObject().put("token", token.toString()));
    }

    // ---------------------------------------------------------------- route lists

    private Reply routs() throws JSONException {
        JSONArray routs = new JSONArray();
        JSONObject inWork = new JSONObject().put("result", "all_closed");
        for (JSONObject r : list("route_lists")) {
            if ("in_work".equals(r.getString("state"))) inWork.put("result", "opened").put("active_route_list_id", r.get("id"));
            List<JSONObject> points = points(r.get("id"));
            double sum = 0, km = 0, lat = r.getDouble("start_latitude"), lng = r.getDouble("start_longitude");
            int places = 0, tasks = 0;
            JSONArray positions = new JSONArray();
            for (JSONObject p : points) {
                sum += p.getDouble("sum_pay");
                places += p.getInt("places_count");
                tasks += tasksOf(p.get("id")).size();
                positions.put(new JSONObject().put("id", p.get("id"))
                        .put("geo_coords_latitude", p.get("geo_coords_latitude")).put("geo_coords_longitude", p.get("geo_coords_longitude")));
                if (p.getDouble("geo_coords_latitude") > 0) {   // unplanned points have no coordinates yet
                    km += km(lat, lng, p.getDouble("geo_coords_latitude"), p.getDouble("geo_coords_longitude"));
                    lat = p.getDouble("geo_coords_latitude");
                    lng = p.getDouble("geo_coords_longitude");
                }
            }
            km += km(lat, lng, r.getDouble("end_latitude"), r.getDouble("end_longitude"));
            long min = Duration.between(LocalDateTime.parse(r.getString("start")), LocalDateTime.parse(r.getString("finish"))).toMinutes();
            JSONObject date = new JSONObject().put("start", r.get("start")).put("finish", r.get("finish"))
                    .put("duration_accum_text", String.format("%d ч %02d мин", min / 60, min % 60))
                    .put("distance_accum_text", String.format(Locale.ROOT, "%.1f км", km));
            JSONObject total = new JSONObject().put("total_sum", sum).put("currency", state.getJSONObject("currency").toString());
            routs.put(new JSONObject().put("id", r.get("id")).put("name", r.get("name")).put("state", r.get("state"))
                    .put("points_total", points.size()).put("places_total", places).put("task_total", tasks)
                    .put("sum_total", total.toString()).put("rout_date", date.toString()).put("positions", positions.toString())
                    .put("start_latitude", r.get("start_latitude")).put("start_longitude", r.get("start_longitude"))
                    .put("end_latitude", r.get("end_latitude")).put("end_longitude", r.get("end_longitude")));
        }
        return json(200, new JSONObject().put("routs", routs).put("route_in_work", inWork).put("google_api_key", state.get("google_api_key")));
    }

    private Reply activate(JSONObject body) throws JSONException {
        JSONObject route = route(body.get("route_list_id"));
        if (route == null) return json(404, detail("Маршрутный лист не найден."));
        for (JSONObject r : list("route_lists")) {
            if (r != route && "in_work".equals(r.getString("state"))) r.put("state", "closed");
        }
        route.put("state", "in_work");
        return json(200, new JSONObject().put("result", "opened").put("active_route_list_id", route.get("id")));
    }

    private Reply deactivate(JSONObject driver, JSONObject body) throws JSONException {
        if (!same(body.get("driver_id"), driver.get("user_id"))) return json(400, detail("Чужой водитель."));
        for (JSONObject r : list("route_lists")) {
            if ("in_work".equals(r.getString("state"))) r.put("state", "closed");
        }
        return json(200, new JSONObject().put("result", "all_closed"));
    }

    // ---------------------------------------------------------------- points, tasks, contacts, clients

    private Reply routPositions(String id) throws JSONException {
        JSONObject r = route(id);
        if (r == null) return json(404, detail("Маршрутный лист не найден."));
        JSONArray wayPoints = new JSONArray();
        for (JSONObject p : points(r.get("id"))) wayPoints.put(wayPoint(p));
        JSONObject startFinish = new JSONObject().put("start_latitude", r.get("start_latitude")).put("start_longitude", r.get("start_longitude"))
                .put("end_latitude", r.get("end_latitude")).put("end_longitude", r.get("end_longitude"));
        return json(200, new JSONObject().put("way_points", wayPoints.toString()).put("start_finish", startFinish.toString()));
    }

    /** A way point as rout_positions and way_points/ send it; its PIN stays here. */
    private JSONObject wayPoint(JSONObject p) throws JSONException {
        double order = p.getDouble("sum_order");
        JSONArray products = p.getJSONArray("products");
        if (products.length() > 0) {
            order = 0;
            for (JSONObject g : list(products)) order += g.getDouble("sum");
        }
        JSONObject eta = p.has("arrival_time") ? new JSONObject().put("arrival_time", p.get("arrival_time")) : new JSONObject();
        JSONObject toa = p.has("point_done_time") ? new JSONObject().put("point_done_time", p.get("point_done_time")) : new JSONObject();
        return new JSONObject().put("id", p.get("id")).put("route_list", p.get("route_list")).put("sort_id", p.get("sort_id"))
                .put("point_pass_status", p.get("point_pass_status")).put("point_pass_commentary", p.optString("point_pass_commentary"))
                .put("counterparty", p.get("counterparty")).put("counterparty_code", p.get("counterparty_code")).put("address", p.get("address"))
                .put("geo_coords_latitude", String.valueOf(p.get("geo_coords_latitude")))
                .put("geo_coords_longitude", String.valueOf(p.get("geo_coords_longitude")))
                .put("contact_person", p.get("contact_person")).put("contact_person_phone", p.get("contact_person_phone"))
                .put("id_contact_person", p.get("id_contact_person"))
                .put("contact_manager", p.get("contact_manager")).put("contact_manager_phone", p.get("contact_manager_phone"))
                .put("commentary", p.get("commentary")).put("formula_places", p.get("formula_places")).put("places_count", p.get("places_count"))
                .put("sum_order", money(order)).put("sum_pay", money(p.getDouble("sum_pay"))).put("sum_pay_valute", p.get("sum_pay_valute"))
                .put("pin_protection", p.getBoolean("pin_protection")).put("tasks_count", String.valueOf(tasksOf(p.get("id")).size()))
                .put("products", products.toString()).put("pay_fact", p.getJSONArray("pay_fact").toString())
                .put("state_way_point", new JSONObject().put("ETA", eta.toString()).put("TOA", toa.toString()).toString());
    }

    /** 0 waiting, 1 done, 2 rejected, 3 on the way; done and rejected points get their time of arrival (TOA). */
    private Reply pointStatus(JSONObject p, JSONObject body) throws JSONException {
        if (p == null) return json(404, detail("Точка не найдена."));
        int status = body.getInt("point_pass_status");
        if (status < 0 || status > 3) return json(400, detail("Неверный статус точки."));
        p.put("point_pass_status", status);
        if (body.has("point_pass_commentary")) p.put("point_pass_commentary", body.getString("point_pass_commentary"));
        if (status == 1 || status == 2) p.put("point_done_time", body.optString("point_done_time", now()));
        return json(200, wayPoint(p));
    }

    private Reply tasks(JSONObject p) throws JSONException {
        JSONArray tasks = new JSONArray();
        if (p != null) for (JSONObject t : tasksOf(p.get("id"))) tasks.put(t);
        return json(200, tasks);
    }

    private Reply task(String id, JSONObject body) throws JSONException {
        JSONObject t = find("tasks", "id", id);
        if (t == null) return json(404, detail("Задача не найдена."));
        if (!STATUSES.contains(body.getString("status"))) return json(400, detail("Неверный статус задачи."));
        t.put("status", body.getString("status"));
        if (body.has("reject_comment")) t.put("reject_comment", body.getString("reject_comment"));
        return json(200, t);
    }

    private Reply contactPerson(String id) throws JSONException {
        JSONObject c = find("contact_persons", "id", id);
        if (c == null) return json(404, detail("Контактное лицо не найдено."));
        JSONObject client = find("clients", "counterparty_code", c.get("counterparty_code"));
        JSONObject info = new JSONObject().put("phones", c.getJSONArray("phones").toString()).put("emails", c.getJSONArray("emails").toString());
        return json(200, new JSONObject().put("id", c.get("id")).put("name", c.get("name")).put("position", c.get("position"))
                .put("photo", c.get("photo")).put("contact_info", info.toString()).put("counterparty", client.toString()));
    }

    /** An exact code finds that client only; otherwise every client whose code or name contains the text. */
    private Reply searchClients(String text) throws JSONException {
        JSONArray found = new JSONArray();
        JSONObject exact = find("clients", "counterparty_code", text);
        if (exact != null) {
            found.put(exact);
        } else {
            for (JSONObject c : list("clients")) {
                String s = (c.getString("counterparty_code") + " " + c.getString("name")).toLowerCase();
                if (s.contains(text.toLowerCase())) found.put(c);
            }
        }
        return json(200, new JSONObject().put("clients", found.toString()));
    }

    /** An unplanned point at the end of the route; its coordinates are not known yet. */
    private Reply newWayPoint(JSONObject body) throws JSONException {
        JSONObject r = route(body.get("route_list"));
        if (r == null) return json(400, new JSONObject().put("route_list", new JSONArray().put("Маршрутный лист не найден.")));
        JSONObject client = find("clients", "counterparty_code", body.getString("counterparty_code"));
        JSONObject p = new JSONObject().put("id", nextId("way_points")).put("route_list", r.get("id")).put("sort_id", points(r.get("id")).size())
                .put("counterparty_code", body.getString("counterparty_code")).put("counterparty", body.getString("counterparty"))
                .put("contact_manager", body.getString("contact_manager")).put("contact_manager_phone", body.getString("contact_manager_phone"))
                .put("address", client == null ? "" : client.getString("address")).put("geo_coords_latitude", 0.0).put("geo_coords_longitude", 0.0)
                .put("contact_person", "").put("contact_person_phone", "").put("id_contact_person", JSONObject.NULL)
                .put("commentary", "Внеплановая точка").put("formula_places", "").put("places_count", 0)
                .put("sum_order", 0.0).put("sum_pay", 0.0).put("sum_pay_valute", state.getJSONObject("currency").get("code"))
                .put("pin_protection", false).put("point_pass_status", 0).put("arrival_time", now())
                .put("pay_fact", new JSONArray()).put("products", new JSONArray());
        state.getJSONArray("way_points").put(p);
        return json(201, wayPoint(p));
    }

    // ---------------------------------------------------------------- goods, refunds, payments

    private Reply productStatus(JSONObject body) throws JSONException {
        if (!STATUSES.contains(body.getString("status"))) return json(400, detail("Неверный статус товара."));
        for (JSONObject p : list("way_points")) {
            for (JSONObject g : list(p.getJSONArray("products"))) {
                if (same(g.get("id"), body.get("id"))) {
                    return json(200, g.put("status", body.getString("status")).put("reject_comment", body.optString("reject_comment")));
                }
            }
        }
        return json(404, detail("Товар не найден."));
    }

    private Reply goodsPin(JSONObject p) throws JSONException {
        if (p == null) return json(404, detail("Точка не найдена."));
        if (!p.getBoolean("pin_protection")) return json(400, new JSONObject().put("result", "PIN-код не требуется."));
        return json(200, new JSONObject().put("result", p.getString("pin")));
    }

    /** A customer refund against a route list; an empty application id is refused. */
    private Reply refund(JSONObject body) throws JSONException {
        if (body.optString("bid").trim().isEmpty()) return json(400, new JSONObject().put("bid", new JSONArray().put("Это поле не может быть пустым.")));
        JSONObject r = route(body.opt("route_list"));
        if (r == null) return json(400, new JSONObject().put("route_list", new JSONArray().put("Маршрутный лист не найден.")));
        JSONObject refund = new JSONObject().put("id", nextId("refunds")).put("bid", body.getString("bid").trim())
                .put("route_list", r.get("id")).put("date", body.optString("date", now()));
        state.getJSONArray("refunds").put(refund);
        return json(200, refund);
    }

    /** Keeps the signature (served back by path too) and adds each payment to the point's pay_fact. */
    private Reply addPayments(JSONObject r, JSONObject p, JSONObject body) throws JSONException {
        if (r == null || p == null || !same(p.get("route_list"), r.get("id"))) return json(404, detail("Точка маршрута не найдена."));
        String dataUrl = body.getString("picture_signature_data_url");
        int id = nextId("signatures");
        String image = "/media/signatures/" + id + ".jpg";
        media.put(image, decode(dataUrl));
        state.getJSONArray("signatures").put(new JSONObject().put("id", id).put("way_point", p.get("id"))
                .put("customer_code", body.optString("customer_code")).put("name", body.optString("name"))
                .put("picture_signature_data_url", dataUrl).put("image", image).put("place", body.opt("place")));
        for (JSONObject pay : list(body.getJSONArray("payments"))) {
            p.getJSONArray("pay_fact").put(new JSONObject().put("sum", money(pay.getDouble("sum_payment")))
                    .put("currency", pay.getInt("currency_code")).put("date", pay.getString("date_payment"))
                    .put("type_of_payment", pay.getString("type_of_payment")).put("signature_id", String.valueOf(id)));
        }
        return json(201, new JSONObject().put("signature_id", id).put("pay_fact", p.getJSONArray("pay_fact")));
    }

    private Reply signature(String id) throws JSONException {
        JSONObject s = find("signatures", "id", id);
        if (s == null) return json(404, detail("Подпись не найдена."));
        return json(200, s);
    }

    // ---------------------------------------------------------------- photos of a destination ("code/lat:lon")

    private Reply photos(String key, String delete) throws JSONException {
        JSONArray all = state.getJSONArray("photos");
        if (delete != null) {
            int i = 0;
            while (i < all.length() && !(same(all.getJSONObject(i).get("id"), delete) && key.equals(all.getJSONObject(i).getString("key")))) i++;
            if (i == all.length()) return json(404, detail("Фото не найдено."));
            media.remove(all.getJSONObject(i).getString("image"));
            all.remove(i);
        }
        JSONArray photos = new JSONArray();
        for (JSONObject ph : list(all)) {
            if (key.equals(ph.getString("key"))) photos.put(new JSONObject().put("id", ph.get("id")).put("image", ph.get("image")));
        }
        return json(200, photos);
    }

    private Reply savePhoto(String key, JSONObject body) throws JSONException {
        byte[] jpeg = decode(body.getString("image"));
        if (jpeg.length == 0) return json(400, new JSONObject().put("image", new JSONArray().put("Пустое изображение.")));
        int id = nextId("photos");
        String image = "/media/photo_destination/" + id + ".jpg";
        media.put(image, jpeg);
        state.getJSONArray("photos").put(new JSONObject().put("id", id).put("key", key).put("image", image));
        return json(201, new JSONObject().put("id", id).put("image", image));
    }

    // ---------------------------------------------------------------- tracking and log

    private Reply append(String name, JSONObject body) throws JSONException {
        int id = nextId(name);
        state.getJSONArray(name).put(body.put("id", id));
        return json(201, new JSONObject().put("id", id));
    }

    // ---------------------------------------------------------------- lookups in the state

    private List<JSONObject> list(String name) {
        return list(state.optJSONArray(name));
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private JSONObject find(String name, String field, Object value) {
        for (JSONObject o : list(name)) {
            if (same(o.opt(field), value)) return o;
        }
        return null;
    }

    private int nextId(String name) {
        int id = 0;
        for (JSONObject o : list(name)) id = Math.max(id, o.optInt("id"));
        return id + 1;
    }

    private JSONObject route(Object id) {
        return find("route_lists", "id", id);
    }

    private JSONObject point(Object id) {
        return find("way_points", "id", id);
    }

    private List<JSONObject> points(Object routeId) {
        List<JSONObject> points = new ArrayList<>();
        for (JSONObject p : list("way_points")) {
            if (same(p.opt("route_list"), routeId)) points.add(p);
        }
        points.sort(Comparator.comparingInt(p -> p.optInt("sort_id")));
        return points;
    }

    private List<JSONObject> tasksOf(Object pointId) {
        List<JSONObject> tasks = new ArrayList<>();
        for (JSONObject t : list("tasks")) {
            if (same(t.opt("way_point"), pointId)) tasks.add(t);
        }
        return tasks;
    }

    // ---------------------------------------------------------------- small helpers

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject detail(String message) {
        try {
            return new JSONObject().put("detail", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    /** "08:30" -> today at 08:30 ("yyyy-MM-ddTHH:mm:ss"); anything longer is kept. */
    private static String today(String time) {
        return time.length() == 5 ? LocalDate.now() + "T" + time + ":00" : time;
    }

    /** Base64 image, with or without a "data:image/jpeg;base64," prefix; Android's Base64 breaks lines. */
    private static byte[] decode(String image) {
        return Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** A 64x64 PNG drawn here (a light disc on a colour taken from the path), so no image is committed. */
    private static byte[] png(String path) {
        int size = 64, colour = 0x303030 | (path.hashCode() & 0xC0C0C0);
        byte[] raw = new byte[size * (1 + size * 3)];
        int i = 0;
        for (int y = 0; y < size; y++) {
            raw[i++] = 0;                                                   // filter: none
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2 + 4;
                int c = dx * dx + dy * dy < size * size / 10 ? 0xF0F0F0 : colour;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] zipped = new byte[raw.length + 1024];
        zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", zipped);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
