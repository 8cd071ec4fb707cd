// Stand-in for the app's servers, for tests and local runs; not the real services.
// One HTTPS server answers for the news API, the identity portal, the publications site (and its
// media) and the update server, told apart by the Host header. All state lives in memory; content
// (sources, news, publications, offers, app info, update) is read live from the loaded data file.
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import org.json.*;

public final class StandInServer {
  static final String APP = "app.news.example", AUTH = "auth.portal.example", SITE = "news-site.example",
      UPD = "updates.vendor.example", WP = "/wp-json/labinfo/v1";
  private static final SecureRandom RND = new SecureRandom();
  private static StandInServer running;

  private final JSONObject content;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final JSONArray metrics = new JSONArray();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, Sess> access = new HashMap<>(), refresh = new HashMap<>();
  private final List<Ticket> tickets = new ArrayList<>();
  private int nextAppId = 1, nextMsgId = 1, nextDeletion = 1;

  private static final class User {
    String subject, email, password, name, code, resetCode;
    boolean verified, marketing, offersPush = true, supportPush = true;
    int appId;
    final Set<Integer> read = new HashSet<>(), fav = new HashSet<>();
    final Map<String, Boolean> show = new HashMap<>(), push = new HashMap<>();
    final Map<String, boolean[]> tags = new HashMap<>();
    final JSONArray legal = new JSONArray();
    JSONObject appPush, idPush, deletion;
  }

  private static final class Sess {
    final String id = hex(8);
    final User user;
    final boolean app;
    String access, refresh;

    Sess(User user, boolean app) { this.user = user; this.app = app; }
  }

  private static final class Ticket {
    String id, category, subject, status = "new", created, updated, installation;
    User owner;
    final List<JSONObject> msgs = new ArrayList<>();
    int seen;
  }

  private static final class Bin {
    final String type;
    final byte[] data;

    Bin(String type, byte[] data) { this.type = type; this.data = data; }
  }

  private static final class Fail extends RuntimeException {
    final int status;
    final JSONObject body;

    Fail(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  private static final class Req {
    String method, path, host, hostHeader, auth;
    Map<String, List<String>> query = new HashMap<>();
    JSONObject body = new JSONObject();

    String q(String k, String def) { List<String> v = query.get(k); return v == null ? def : v.get(0); }

    /** Wildcard segments when "METHOD path" fits the pattern (e.g. "GET /news/*"), else null. */
    String[] at(String pattern) {
      String[] a = (method + " " + path).split("/"), b = pattern.split("/");
      if (a.length != b.length) return null;
      List<String> out = new ArrayList<>();
      for (int i = 0; i < a.length; i++) {
        if (b[i].equals("*")) out.add(a[i]);
        else if (!b[i].equals(a[i])) return null;
      }
      return out.toArray(new String[0]);
    }

    /** An error in the shape of the service this request went to. */
    Fail fail(int status, String code, String message) {
      if (AUTH.equals(host)) return new Fail(status, j("detail", j("code", code, "message", message)));
      if (SITE.equals(host)) return new Fail(status, j("code", code, "message", message, "data", j("status", status)));
      return new Fail(status, j("detail", message));
    }
  }

  // ---- public API ----

  public static synchronized StandInServer start(String dataFile, String keystore, String password) {
    if (running != null) return running;
    try {
      StandInServer s = new StandInServer(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
      s.listen(keystore, password.toCharArray());
      return running = s;
    } catch (Exception e) { throw new IllegalStateException("stand-in failed to start: " + e, e); }
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? args[0] : "stubs/data.json", args.length > 1 ? args[1] : System.getProperty("standin.keystore", "target/stubs/stub-keystore.p12"),
        args.length > 2 ? args[2] : "changeit");
    System.out.println("stand-in listening on 127.0.0.1:" + port());
    Thread.currentThread().join();
  }

  public synchronized String lastCode(String email) { return codes.get(norm(email)); }

  public JSONObject content() { return content; }

  public synchronized void expireAccessTokens() { access.clear(); }

  public synchronized void operatorReply(String publicId, String body) {
    for (Ticket t : tickets) {
      if (t.id.equals(publicId)) {
        message(t, "support", body);
        t.status = "answered";
        return;
      }
    }
    throw new IllegalArgumentException("no ticket " + publicId);
  }

  public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

  public synchronized JSONArray metrics() {
    JSONArray copy = new JSONArray();
    for (int i = 0; i < metrics.length(); i++) copy.put(parse(metrics.opt(i).toString()));
    return copy;
  }

  // ---- server plumbing ----

  private StandInServer(String json) {
    content = parse(json);
    for (JSONObject u : objs(content, "users")) newUser(s(u, "email"), s(u, "password"), s(u, "display_name")).verified = true;
  }

  private static int port() { return Integer.getInteger("standin.port", 443); }

  private void listen(String keystore, char[] password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newFixedThreadPool(8, r -> {
      Thread t = new Thread(r, "stand-in");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  private void handle(HttpExchange ex) {
    int status = 200;
    Object out;
    try {
      Req r = new Req();
      r.method = ex.getRequestMethod();
      r.path = ex.getRequestURI().getPath();
      r.hostHeader = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
      r.host = r.hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
      r.auth = ex.getRequestHeaders().getFirst("Authorization");
      requests.add(r.method + " " + r.path);
      String raw = ex.getRequestURI().getRawQuery();
      for (String part : raw == null ? new String[0] : raw.split("&")) {
        int i = part.indexOf('=');
        if (part.isEmpty()) continue;
        r.query.computeIfAbsent(dec(i < 0 ? part : part.substring(0, i)), k -> new ArrayList<>())
            .add(i < 0 ? "" : dec(part.substring(i + 1)));
      }
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      if (!text.isEmpty()) {
        try { r.body = new JSONObject(text); } catch (Exception e) { throw r.fail(400, "bad_request", "Некорректный JSON в запросе"); }
      }
      synchronized (this) { out = route(r); }
    } catch (Fail f) {
      status = f.status;
      out = f.body;
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      out = j("detail", "Внутренняя ошибка стенда: " + e);
    }
    try {
      boolean bin = out instanceof Bin;
      byte[] bytes = bin ? ((Bin) out).data : out.toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", bin ? ((Bin) out).type : "application/json; charset=utf-8");
      ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    } catch (Exception e) {
      ex.close();
    }
  }

  private Object route(Req r) throws Exception {
    String p = r.path;
    if (r.host.equals(APP) && p.startsWith("/api/")) {
      r.path = p.substring(4);
      return app(r);
    }
    if (r.host.equals(AUTH)) return identity(r);
    if (r.host.equals(SITE) && p.startsWith(WP + "/")) {
      r.path = p.substring(WP.length());
      return publications(r);
    }
    if (r.host.equals(SITE) && r.method.equals("GET") && p.startsWith("/media/")) {
      JSONObject media = content.optJSONObject("media");
      if (!s(media, p).isEmpty()) return new Bin(p.endsWith(".jpg") ? "image/jpeg" : "image/png", b64(s(media, p)));
    }
    if (r.host.equals(UPD) && p.startsWith("/labinfo-mobile/")) {
      r.path = p.substring(15);
      return update(r);
    }
    throw r.fail(404, "not_found", "Не найдено");
  }

  // ---- identity portal ----

  private Object identity(Req r) throws Exception {
    JSONObject b = r.body;
    String[] m;
    switch (r.method + " " + r.path) {
      case "POST /v1/auth/register": {
        String email = norm(s(b, "email"));
        if (!email.contains("@")) throw r.fail(422, "invalid_email", "Укажите корректный e-mail");
        if (s(b, "password").length() < 8) throw r.fail(422, "weak_password", "Пароль должен быть не короче 8 символов");
        if (!b.optBoolean("accept_bundle") || !b.optBoolean("accept_pdn"))
          throw r.fail(422, "consent_required", "Нужно принять условия и согласие на обработку персональных данных");
        if (users.containsKey(email)) throw r.fail(409, "email_taken", "Этот e-mail уже зарегистрирован");
        User u = newUser(email, s(b, "password"), s(b, "display_name"));
        u.marketing = b.optBoolean("accept_marketing");
        mail(u, u.code = code());
        return j("email", email, "verification_required", true, "message", "Мы отправили код подтверждения на " + email);
      }
      case "POST /v1/auth/verify-email": {
        User u = users.get(norm(s(b, "email")));
        if (u == null || u.code == null || !u.code.equals(s(b, "code").trim())) throw r.fail(400, "invalid_code", "Неверный код");
        u.verified = true;
        u.code = null;
        return session(newSession(u, false));
      }
      case "POST /v1/auth/email-verification/resend": {
        User u = users.get(norm(s(b, "email")));
        if (u != null && !u.verified) mail(u, u.code = code());
        return j("message", "Если адрес ждёт подтверждения, мы отправили новый код");
      }
      case "POST /v1/auth/login":
        return session(newSession(login(r, s(b, "email"), s(b, "password")), false));
      case "POST /v1/auth/refresh":
        return session(rotate(r));
      case "GET /v1/me":
        return idUser(me(r));
      case "POST /v1/auth/logout":
        drop(sess(r, true));
        return j("message", "Сеанс завершён");
      case "POST /v1/auth/password-reset/request": {
        User u = users.get(norm(s(b, "email")));
        if (u != null) mail(u, u.resetCode = code());
        return j("message", "Если адрес зарегистрирован, мы отправили код для сброса пароля");
      }
      case "POST /v1/auth/password-reset/confirm": {
        User u = users.get(norm(s(b, "email")));
        if (u == null || u.resetCode == null || !u.resetCode.equals(s(b, "code").trim())) throw r.fail(400, "invalid_code", "Неверный код");
        if (s(b, "new_password").length() < 8) throw r.fail(422, "weak_password", "Пароль должен быть не короче 8 символов");
        u.password = s(b, "new_password");
        u.resetCode = null;
        u.verified = true;
        for (Sess s : new ArrayList<>(refresh.values())) if (s.user == u) drop(s);
        return j("message", "Пароль изменён, войдите с новым паролем");
      }
      case "GET /v1/public/app-info":
        return parse(String.valueOf(content.optJSONObject("app_info")));
      case "POST /v1/legal/accept": {
        User u = me(r);
        JSONObject doc = doc(s(b, "document_code"));
        if (doc == null) throw r.fail(400, "unknown_document", "Неизвестный документ");
        if (!s(doc, "version").equals(s(b, "version"))) throw r.fail(400, "version_mismatch", "Эта версия документа уже не действует");
        JSONObject rec = j("document_code", s(doc, "code"), "version", s(doc, "version"), "accepted_at", now());
        u.legal.put(rec);
        return rec;
      }
      case "POST /v1/metrics": {
        Sess s = sess(r, false);
        List<JSONObject> events = objs(b, "events");
        for (JSONObject e : events) {
          metrics.put(j("installation_id", s(b, "installation_id"), "name", s(e, "name"), "screen", s(e, "screen"),
              "subject", s == null ? null : s.user.subject, "received_at", now()));
        }
        return j("accepted", events.size());
      }
      case "POST /v1/support/tickets": {
        Sess s = sess(r, false);
        String category = s(b, "category"), subject = s(b, "subject").trim(), text = s(b, "message").trim();
        boolean known = false;
        for (JSONObject c : objs(info("support"), "categories")) known |= s(c, "code").equals(category);
        if (!known) throw r.fail(422, "invalid_category", "Выберите тему обращения из списка");
        if (subject.isEmpty() || text.isEmpty()) throw r.fail(422, "validation_error", "Заполните тему и текст обращения");
        Ticket t = new Ticket();
        t.id = String.format("SUP-%04d", tickets.size() + 1);
        t.category = category;
        t.subject = subject;
        t.installation = s(b, "installation_id");
        t.owner = s == null ? null : s.user;
        t.created = now();
        message(t, "user", text);
        t.seen = 1;
        tickets.add(t);
        return j("ticket_id", t.id, "created_at", t.created, "message", "Обращение " + t.id + " принято, ответ появится в приложении");
      }
      case "GET /v1/support/inbox": {
        User u = me(r);
        String inst = r.q("installation_id", "");
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets) {
          if (t.owner == null && !inst.isEmpty() && inst.equals(t.installation)) t.owner = u; // guest tickets join the account
          if (t.owner == u) mine.add(t);
        }
        mine.sort(Comparator.comparing((Ticket t) -> t.updated).thenComparing(t -> t.id).reversed());
        JSONArray items = new JSONArray();
        int total = 0;
        for (Ticket t : mine) {
          int unread = 0;
          for (int i = t.seen; i < t.msgs.size(); i++) if (s(t.msgs.get(i), "sender_type").equals("support")) unread++;
          total += unread;
          JSONObject summary = ticketJson(t);
          set(summary, "unread_count", unread);
          set(summary, "last_message", t.msgs.get(t.msgs.size() - 1).opt("body"));
          items.put(summary);
        }
        return j("items", items, "unread_total", total);
      }
      case "GET /v1/offers": {
        JSONArray items = new JSONArray(), tags = new JSONArray();
        for (JSONObject o : objs(content, "offers")) items.put(pick(o, "id", "offer_type", "category", "title", "description", "image_url", "target_url",
            "advertiser", "source_name", "erid", "starts_at", "ends_at", "priority", "tags"));
        for (JSONObject t : offerTags()) tags.put(pick(t, "code", "title", "sort_order"));
        return j("items", items, "available_tags", tags);
      }
      case "GET /v1/account/offer-preferences":
        return offerPrefs(me(r));
      case "PUT /v1/account/offer-preferences": {
        User u = me(r);
        if (b.has("offers_push_enabled")) u.offersPush = b.optBoolean("offers_push_enabled");
        if (b.has("support_push_enabled")) u.supportPush = b.optBoolean("support_push_enabled");
        for (JSONObject it : objs(b, "items")) {
          boolean show = it.optBoolean("show_enabled", true);
          u.tags.put(s(it, "code"), new boolean[] {show, show && it.optBoolean("push_enabled", true)});
        }
        return offerPrefs(u);
      }
      case "GET /v1/account/marketing-consent":
        return marketing(me(r));
      case "PUT /v1/account/marketing-consent": {
        User u = me(r);
        if (!(b.opt("enabled") instanceof Boolean)) throw r.fail(422, "validation_error", "Укажите enabled: true или false");
        u.marketing = b.optBoolean("enabled");
        return marketing(u);
      }
      case "POST /v1/account/deletion-request": {
        User u = me(r);
        if (!b.optBoolean("confirm")) throw r.fail(422, "confirmation_required", "Подтвердите удаление аккаунта");
        if (u.deletion == null) u.deletion = j("request_id", String.format("DEL-%04d", nextDeletion++), "requested_at", now(),
            "status", "pending", "message", "Запрос на удаление аккаунта зарегистрирован");
        return u.deletion;
      }
      case "POST /v1/push/register": {
        User u = me(r);
        u.idPush = pick(b, "fid", "enabled", "platform", "app_version");
        set(u.idPush, "updated_at", now());
        return j("registered", !s(b, "fid").isBlank(), "enabled", b.optBoolean("enabled"));
      }
    }
    if ((m = r.at("GET /v1/support/tickets/*")) != null) {
      Ticket t = ticket(r, m[0]);
      t.seen = t.msgs.size();
      JSONArray msgs = new JSONArray();
      for (JSONObject msg : t.msgs) msgs.put(msg);
      return j("ticket", ticketJson(t), "messages", msgs);
    }
    if ((m = r.at("POST /v1/support/tickets/*/messages")) != null) {
      Ticket t = ticket(r, m[0]);
      String text = s(b, "message").trim();
      if (text.isEmpty()) throw r.fail(422, "validation_error", "Введите текст сообщения");
      JSONObject msg = message(t, "user", text);
      t.seen = t.msgs.size();
      if (!t.status.equals("new")) t.status = "open";
      return msg;
    }
    throw r.fail(404, "not_found", "Не найдено");
  }

  private User newUser(String email, String password, String name) {
    User u = new User();
    u.subject = "usr_" + hex(8);
    u.email = norm(email);
    u.password = password;
    u.name = name.isBlank() ? u.email.replaceFirst("@.*", "") : name.trim();
    users.put(u.email, u);
    return u;
  }

  /**
   * No e-mail is sent by this stub: the code is only stored for lastCode and printed to standard
   * output. A real identity portal mails it, as the stub's own register reply claims.
   */
  private void mail(User u, String code) {
    codes.put(u.email, code);
    System.out.println("MAIL to " + u.email + ": code " + code);
  }

  private User login(Req r, String email, String password) {
    User u = users.get(norm(email));
    if (u == null || !u.password.equals(password)) throw r.fail(401, "invalid_credentials", "Неверный e-mail или пароль");
    if (!u.verified) throw r.fail(403, "email_not_verified", "Подтвердите e-mail кодом из письма");
    return u;
  }

  private Sess newSession(User u, boolean app) {
    Sess s = new Sess(u, app);
    issue(s);
    return s;
  }

  /** New token pair; the old refresh token dies, an old access token lives on until logout or expiry. */
  private void issue(Sess s) {
    refresh.remove(s.refresh);
    s.access = hex(32);
    s.refresh = hex(32);
    access.put(s.access, s);
    refresh.put(s.refresh, s);
  }

  private void drop(Sess s) {
    access.values().removeIf(x -> x == s);
    refresh.remove(s.refresh);
  }

  private Sess rotate(Req r) {
    Sess s = refresh.get(s(r.body, "refresh_token"));
    if (s == null || s.app != r.host.equals(APP)) throw r.fail(401, "invalid_refresh_token", "Сессия истекла, войдите снова");
    issue(s);
    return s;
  }

  /** The caller's session for this service; null when no token was sent and none is required. */
  private Sess sess(Req r, boolean required) {
    String h = r.auth == null ? "" : r.auth.trim();
    if (h.isEmpty() && !required) return null;
    Sess s = access.get(h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h);
    if (s == null || s.app != r.host.equals(APP)) throw r.fail(401, "unauthorized", "Требуется вход");
    return s;
  }

  private User me(Req r) { return sess(r, true).user; }

  private JSONObject session(Sess s) {
    return j("session_id", s.id, "access_token", s.access, "refresh_token", s.refresh, "token_type", "bearer",
        "access_expires_in", 1800, "refresh_expires_in", 2592000, "user", s.app ? appUser(s.user) : idUser(s.user));
  }

  private static JSONObject idUser(User u) {
    return j("identity_subject", u.subject, "email", u.email, "display_name", u.name, "role", "user", "is_email_verified", u.verified);
  }

  private JSONObject appUser(User u) {
    if (u.appId == 0) u.appId = nextAppId++;
    return j("id", u.appId, "identity_subject", u.subject, "display_name", u.name, "role", "user");
  }

  private JSONObject info(String key) {
    JSONObject i = content.optJSONObject("app_info");
    return i == null ? null : i.optJSONObject(key);
  }

  private JSONObject doc(String code) {
    JSONObject i = content.optJSONObject("app_info");
    for (JSONObject d : objs(i, "documents")) if (s(d, "code").equals(code)) return d;
    return null;
  }

  private JSONObject marketing(User u) {
    JSONObject d = doc("marketing");
    return j("enabled", u.marketing, "current_version", d == null ? null : d.opt("version"), "url", d == null ? null : d.opt("url"));
  }

  private List<JSONObject> offerTags() {
    List<JSONObject> tags = objs(content, "offer_tags");
    tags.sort(Comparator.comparingInt(t -> t.optInt("sort_order")));
    return tags;
  }

  private JSONObject offerPrefs(User u) {
    JSONArray items = new JSONArray();
    for (JSONObject t : offerTags()) {
      boolean[] p = u.tags.getOrDefault(s(t, "code"), new boolean[] {true, true});
      items.put(j("code", s(t, "code"), "title", s(t, "title"), "show_enabled", p[0], "push_enabled", p[1]));
    }
    return j("offers_push_enabled", u.offersPush, "support_push_enabled", u.supportPush, "items", items);
  }

  private Ticket ticket(Req r, String id) {
    User u = me(r);
    for (Ticket t : tickets) if (t.id.equals(id) && t.owner == u) return t;
    throw r.fail(404, "not_found", "Обращение не найдено");
  }

  private static JSONObject ticketJson(Ticket t) {
    return j("public_id", t.id, "category", t.category, "subject", t.subject, "status", t.status, "created_at", t.created, "updated_at", t.updated);
  }

  private JSONObject message(Ticket t, String sender, String body) {
    JSONObject msg = j("id", nextMsgId++, "sender_type", sender, "body", body, "created_at", now());
    t.msgs.add(msg);
    t.updated = s(msg, "created_at");
    return msg;
  }

  // ---- news API ----

  private Object app(Req r) {
    JSONObject b = r.body;
    String[] m;
    switch (r.method + " " + r.path) {
      case "POST /auth/login":
        return session(newSession(login(r, s(b, "username"), s(b, "password")), true));
      case "POST /auth/identity/exchange": {
        Sess id = access.get(s(b, "access_token"));
        if (id == null || id.app) throw r.fail(401, null, "Вход на портале недействителен, войдите снова");
        return session(newSession(id.user, true));
      }
      case "POST /auth/refresh":
        return session(rotate(r));
      case "POST /auth/logout":
        drop(sess(r, true));
        return j("ok", true);
      case "GET /me":
        return appUser(me(r));
      case "GET /news/sources": {
        Sess s = sess(r, false);
        JSONArray items = new JSONArray();
        for (JSONObject src : objs(content, "sources")) items.put(sourceJson(src, s == null ? null : s.user));
        return j("items", items);
      }
      case "GET /news":
        return news(r);
      case "GET /news/stats": {
        Sess s = sess(r, false);
        List<JSONObject> all = visible(s == null ? null : s.user);
        int unread = 0, fav = 0;
        for (JSONObject it : all) {
          if (!it.optBoolean("is_read")) unread++;
          if (it.optBoolean("is_favorite")) fav++;
        }
        return j("unread_count", unread, "favorite_count", fav, "total_count", all.size());
      }
      case "POST /push/register": {
        User u = me(r);
        String inst = s(b, "installation_id").trim();
        u.appPush = j("enabled", b.optBoolean("enabled"), "device_registered", !inst.isEmpty(), "server_configured", false,
            "target_type", "fid", "installation_id", inst);
        return u.appPush;
      }
      case "GET /push/status": {
        User u = me(r);
        return u.appPush != null ? u.appPush : j("enabled", false, "device_registered", false, "server_configured", false, "target_type", "fid");
      }
      case "POST /push/test":
        me(r);
        throw r.fail(409, null, "Push-сервер не настроен на стенде");
    }
    if ((m = r.at("PATCH /news/sources/*/settings")) != null) {
      User u = me(r);
      JSONObject src = source(m[0]);
      if (src == null) throw r.fail(404, null, "Источник не найден");
      settings(u, b, "s:" + src.optInt("id"));
      return sourceJson(src, u);
    }
    if ((m = r.at("PATCH /news/groups/*/settings")) != null) {
      User u = me(r);
      boolean known = false;
      for (JSONObject src : objs(content, "sources")) known |= group(src)[0].equals(m[0]);
      if (!known) throw r.fail(404, null, "Группа не найдена");
      settings(u, b, "g:" + m[0]);
      return j("code", m[0], "show_in_feed", flag(u, false, "g:" + m[0]), "push_enabled", flag(u, true, "g:" + m[0]));
    }
    if ((m = r.at("PATCH /news/*/read")) != null || (m = r.at("PATCH /news/*/favorite")) != null) {
      User u = me(r);
      JSONObject n = null;
      for (JSONObject x : objs(content, "news")) if (String.valueOf(x.optInt("id")).equals(m[0])) n = x;
      if (n == null) throw r.fail(404, null, "Новость не найдена");
      int id = n.optInt("id");
      Set<Integer> set = r.path.endsWith("/read") ? u.read : u.fav;
      if (b.optBoolean("value")) set.add(id);
      else set.remove(id);
      return j("id", id, "is_read", u.read.contains(id), "is_favorite", u.fav.contains(id));
    }
    throw r.fail(404, null, "Не найдено");
  }

  private Object news(Req r) {
    Sess s = sess(r, false);
    String mode = r.q("mode", "new"), sort = r.q("sort", "discovered"), q = lower(r.q("q", "").trim());
    if (!List.of("new", "all", "favorites").contains(mode)) throw r.fail(422, null, "Неизвестный режим ленты: " + mode);
    if (!List.of("discovered", "published").contains(sort)) throw r.fail(422, null, "Неизвестная сортировка: " + sort);
    int offset = Math.max(0, num(r, r.q("offset", "0"))), limit = Math.min(500, Math.max(1, num(r, r.q("limit", "50"))));
    Set<Integer> ids = new HashSet<>();
    for (String v : r.query.getOrDefault("source_ids", List.of())) for (String x : v.split(",")) if (!x.isBlank()) ids.add(num(r, x));
    LocalDate from = date(r, "date_from"), to = date(r, "date_to");
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject it : visible(s == null ? null : s.user)) {
      LocalDate d = day(s(it, "discovered_at"));
      if (mode.equals("new") && it.optBoolean("is_read") || mode.equals("favorites") && !it.optBoolean("is_favorite")) continue;
      if (!ids.isEmpty() && !ids.contains(it.optInt("source_id"))) continue;
      if (from != null && d.isBefore(from) || to != null && d.isAfter(to)) continue;
      if (!q.isEmpty() && !lower(s(it, "title") + "\n" + s(it, "summary")).contains(q)) continue;
      list.add(it);
    }
    String key = sort.equals("published") ? "published_at" : "discovered_at";
    list.sort(Comparator.comparing((JSONObject it) -> ts(s(it, key).isEmpty() ? s(it, "discovered_at") : s(it, key)))
        .thenComparingInt(it -> it.optInt("id")).reversed());
    JSONArray items = new JSONArray();
    for (int i = offset; i < list.size() && i < offset + limit; i++) items.put(list.get(i));
    return j("mode", mode, "sort", sort, "limit", limit, "offset", offset, "total", list.size(), "items", items);
  }

  /** News items the user (null = guest) gets to see, as response objects. */
  private List<JSONObject> visible(User u) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject n : objs(content, "news")) {
      JSONObject src = source(s(n, "source_id"));
      if (src == null) continue;
      JSONObject sj = sourceJson(src, u);
      if (!sj.optBoolean("show_in_feed") || !sj.optBoolean("group_show_in_feed")) continue;
      int id = n.optInt("id");
      String pub = s(n, "published_at");
      out.add(j("id", id, "title", s(n, "title"), "summary", n.opt("summary"), "source_url", s(n, "source_url"),
          "published_at", pub.isEmpty() ? null : pub, "published_date", pub.isEmpty() ? null : day(pub).toString(),
          "discovered_at", s(n, "discovered_at"), "source_id", sj.opt("id"), "source_code", sj.opt("code"),
          "source_name", sj.opt("name"), "source_group_code", sj.opt("group_code"), "source_group_name", sj.opt("group_name"),
          "source_legal_notice", sj.opt("legal_notice"), "is_read", u != null && u.read.contains(id),
          "is_favorite", u != null && u.fav.contains(id), "source_color", sj.opt("color_hex")));
    }
    return out;
  }

  private JSONObject source(String id) {
    for (JSONObject src : objs(content, "sources")) if (String.valueOf(src.optInt("id")).equals(id)) return src;
    return null;
  }

  /** {code, name, order} of the source's group. */
  private String[] group(JSONObject src) {
    String code = s(src, "group_code");
    for (JSONObject g : objs(content, "groups")) {
      if (s(g, "code").equals(code)) return new String[] {code, s(g, "name"), String.valueOf(g.optInt("order", 100))};
    }
    return code.isEmpty() ? new String[] {"other", "Прочее", "100"} : new String[] {code, code, "100"};
  }

  private JSONObject sourceJson(JSONObject src, User u) {
    int id = src.optInt("id");
    String[] g = group(src);
    return j("id", id, "code", s(src, "code"), "name", s(src, "name"), "site_url", src.opt("site_url"), "group_code", g[0],
        "group_name", g[1], "group_order", Integer.parseInt(g[2]), "legal_notice", src.opt("legal_notice"),
        "show_in_feed", flag(u, false, "s:" + id), "push_enabled", flag(u, true, "s:" + id),
        "group_show_in_feed", flag(u, false, "g:" + g[0]), "group_push_enabled", flag(u, true, "g:" + g[0]),
        "color_hex", src.opt("color_hex"));
  }

  /** Per-user show (default on) or push (default off) switch for "s:<id>" or "g:<code>". */
  private static boolean flag(User u, boolean push, String key) {
    return u == null ? !push : (push ? u.push : u.show).getOrDefault(key, !push);
  }

  private static void settings(User u, JSONObject b, String key) {
    if (b.has("show_in_feed")) u.show.put(key, b.optBoolean("show_in_feed"));
    if (b.has("push_enabled")) u.push.put(key, b.optBoolean("push_enabled"));
  }

  // ---- publications site ----

  private Object publications(Req r) {
    List<JSONObject> all = objs(content, "publications");
    all.sort(Comparator.comparing((JSONObject x) -> ts(s(x, "date"))).thenComparingInt(x -> x.optInt("id")).reversed());
    String[] m;
    if (r.at("GET /publications") != null) {
      int page = Math.min(100000, Math.max(1, num(r, r.q("page", "1")))), per = Math.min(100, Math.max(1, num(r, r.q("per_page", "10"))));
      String q = lower(r.q("search", "").trim());
      Set<String> want = new HashSet<>();
      for (String t : r.q("topics", "").split(",")) if (!t.isBlank()) want.add(t.trim());
      List<JSONObject> hits = new ArrayList<>();
      for (JSONObject x : all) {
        boolean topic = want.isEmpty();
        JSONArray tp = x.optJSONArray("topics");
        for (int i = 0; tp != null && i < tp.length(); i++) topic |= want.contains(tp.optString(i));
        if (topic && (q.isEmpty() || lower(s(x, "title") + "\n" + s(x, "excerpt") + "\n" + s(x, "content")).contains(q))) hits.add(x);
      }
      JSONArray posts = new JSONArray(), topics = new JSONArray();
      for (int i = (page - 1) * per; i < hits.size() && i < page * per; i++) posts.put(post(hits.get(i), "excerpt"));
      for (JSONObject t : objs(content, "topics")) topics.put(pick(t, "slug", "name"));
      return j("posts", posts, "total", hits.size(), "total_pages", Math.max(1, (hits.size() + per - 1) / per), "page", page,
          "per_page", per, "available_topics", topics);
    }
    if (r.at("GET /publications/status") != null) {
      String latest = "";
      for (JSONObject x : all) if (latest.isEmpty() || ts(s(x, "modified")).isAfter(ts(latest))) latest = s(x, "modified");
      return j("total", all.size(), "latest_id", all.isEmpty() ? 0 : all.get(0).optInt("id"), "latest_modified", latest);
    }
    if ((m = r.at("GET /publications/*")) != null) {
      for (JSONObject x : all) if (String.valueOf(x.optInt("id")).equals(m[0])) return post(x, "content");
      throw r.fail(404, "rest_post_invalid_id", "Публикация не найдена");
    }
    throw r.fail(404, "rest_no_route", "Маршрут не найден");
  }

  private static JSONObject post(JSONObject x, String text) {
    return pick(x, "id", "type", "title", "link", "date", "modified", "thumb", "topics", text);
  }

  // ---- update server ----

  private Object update(Req r) throws Exception {
    JSONObject u = content.optJSONObject("update");
    if (u == null) throw r.fail(404, null, "Обновлений нет");
    byte[] apk = u.has("apk_base64") ? b64(s(u, "apk_base64")) : s(u, "apk_text").getBytes(StandardCharsets.UTF_8);
    if (r.at("GET /manifest") != null) {
      if (!s(u, "product").equals(r.q("product", "")) || !s(u, "channel").equals(r.q("channel", "")))
        throw r.fail(404, null, "Неизвестный продукт или канал обновлений");
      int current = num(r, r.q("version_code", "0"));
      return j("product", s(u, "product"), "channel", s(u, "channel"), "version_code", u.optInt("version_code"),
          "version_name", s(u, "version_name"), "apk_url", "https://" + r.hostHeader + "/labinfo-mobile/" + s(u, "apk_file"),
          "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)), "size", apk.length,
          "mandatory", current < u.optInt("min_supported_version_code"), "notes", s(u, "notes"));
    }
    if (r.method.equals("GET") && r.path.equals("/" + s(u, "apk_file"))) return new Bin("application/vnd.android.package-archive", apk);
    throw r.fail(404, null, "Файл не найден");
  }

  // ---- small helpers (only the org.json calls shared by Android's org.json and org.json:json) ----

  static JSONObject j(Object... kv) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
    return o;
  }

  static void set(JSONObject o, String key, Object value) {
    try { o.put(key, value == null ? JSONObject.NULL : value); } catch (Exception e) { throw new IllegalArgumentException(e); }
  }

  static JSONObject parse(String text) {
    try { return new JSONObject(text); } catch (Exception e) { throw new IllegalArgumentException("bad JSON: " + e, e); }
  }

  static JSONObject pick(JSONObject from, String... keys) {
    JSONObject o = new JSONObject();
    for (String k : keys) set(o, k, from.opt(k));
    return o;
  }

  /** String value, "" when missing or JSON null. */
  static String s(JSONObject o, String key) {
    Object v = o == null ? null : o.opt(key);
    return v == null || v == JSONObject.NULL ? "" : v.toString();
  }

  static List<JSONObject> objs(JSONObject o, String key) {
    List<JSONObject> list = new ArrayList<>();
    JSONArray a = o == null ? null : o.optJSONArray(key);
    for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
    return list;
  }

  private static int num(Req r, String v) {
    try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw r.fail(422, "validation_error", "Некорректное число: " + v); }
  }

  private static LocalDate date(Req r, String key) {
    String v = r.q(key, "").trim();
    try { return v.isEmpty() ? null : LocalDate.parse(v); } catch (RuntimeException e) {
      throw r.fail(422, "validation_error", "Дата должна быть в формате ГГГГ-ММ-ДД: " + v);
    }
  }

  /** ISO-8601 with offset, or local date-time taken as UTC; anything else sorts as oldest. */
  private static Instant ts(String v) {
    try { return OffsetDateTime.parse(v).toInstant(); } catch (RuntimeException e) {
      try { return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC); } catch (RuntimeException e2) { return Instant.EPOCH; }
    }
  }

  private static LocalDate day(String v) { return LocalDate.ofInstant(ts(v), ZoneOffset.UTC); }

  private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

  private static String code() { return String.format("%06d", RND.nextInt(1_000_000)); }

  private static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RND.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static byte[] b64(String v) { return Base64.getMimeDecoder().decode(v); }

  private static String dec(String v) { return URLDecoder.decode(v, StandardCharsets.UTF_8); }

  private static String lower(String v) { return v.toLowerCase(Locale.ROOT); }

  private static String norm(String email) { return email == null ? "" : lower(email.trim()); }
}
