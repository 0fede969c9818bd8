/*
 * Stand-in for the app's own server, for local runs and tests: it answers exactly the calls that
 * com.milavio.utils.UrlUtils, the Retrofit interfaces and the OkHttp code of the app make, with
 * the same paths and payloads. Users, tokens, backups, groups, files and logs are held in memory,
 * and also in <dir>/state.bin when a folder is given.
 * Plain JDK (com.sun.net.httpserver), bound to 127.0.0.1 only.
 * Usage: java StubServer [port (default 8089)] [data dir]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StubServer {
    static class State implements Serializable {
        HashMap<String, Map<String, Object>> users = new HashMap<>(), backups = new HashMap<>(), groups = new HashMap<>();
        HashMap<String, String> tokens = new HashMap<>();      // token -> user id
        HashMap<String, byte[]> files = new HashMap<>();       // key -> bytes (null: issued, not yet uploaded)
        long seq = 1000;
    }

    static State st = new State();
    static File store;
    static final SecureRandom RND = new SecureRandom();
    static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    static final Pattern GROUP_STATUS = Pattern.compile("groups/([^/]+)/status");
    static final java.nio.charset.Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    static long transaction;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        if (args.length > 1) {
            File dir = new File(args[1]);
            dir.mkdirs();
            store = new File(dir, "state.bin");
            if (store.exists()) try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) { st = (State) in.readObject(); }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String m = x.getRequestMethod(), p = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Object[] res;
            synchronized (st) {
                res = route(x, m, p, body, "http://" + x.getRequestHeaders().getFirst("Host"));
                if (!m.equals("GET") && store != null) save();
            }
            int code = (Integer) res[0];
            byte[] out = res[1] instanceof byte[] b ? b : res[1] == null ? new byte[0] : json(res[1]).getBytes(U8);
            x.getResponseHeaders().set("Content-Type", res[1] instanceof byte[] ? "application/octet-stream" : "application/json");
            x.getResponseHeaders().set("Transaction-ID", String.valueOf(++transaction));
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
            System.out.println(m + " /" + p + " -> " + code);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    static Object[] route(HttpExchange x, String m, String p, byte[] body, String base) throws Exception {
        Map<String, Object> b = m.equals("GET") || body.length == 0 || !isJson(x) ? new HashMap<>() : obj(parse(new String(body, U8)));
        if (p.startsWith("files/")) return file(m, p.substring(6), body);
        String key = m + " " + p;
        switch (key) {
            case "POST user/signin": return ok(signIn(b));
            case "PUT user/register": return ok(register(b));
            case "POST user/login": return ok(login(b, userOf(x)));
            case "POST user/convert": return ok(convert(x.getRequestHeaders().getFirst("AuthenticationToken")));
            case "POST user/anonymous": return ok(anonymous(b));
            case "GET user/forgot_password": return ok(forgotPassword(query(x, "email")));
            case "GET groups/partial": case "POST groups/partial": return ok(partialGroup(b, base));
        }
        Map<String, Object> u = key.equals("PUT user/data") ? st.users.get(st.tokens.get(str(b, "token"))) : userOf(x);
        if (u == null) return new Object[]{401, err(1005, "No valid authentication token")};
        Matcher gs = GROUP_STATUS.matcher(p);
        if (m.equals("PUT") && gs.matches()) return ok(groupStatus(u, URLDecoder.decode(gs.group(1), U8), b));
        switch (key) {
            case "PUT user/data": u.put("app_data", b.get("data")); return ok(j("success", true));
            case "POST user/authenticated/info": return ok(updateInfo(u, b, base));
            case "DELETE user/authenticated": deleteUser(u); return ok(j("result_code", 0));
            case "POST user/authenticated/terms": u.put("lsm_tos", b.get("lsm_tos")); return ok(j("success", true, "lsm_tos", b.get("lsm_tos")));
            case "POST user/authenticated/score": return ok(score(u, b));
            case "PUT user/authenticated/preferences": map(u, "preferences").putAll(b); return ok(j("success", true));
            case "POST user/authenticated/opt_in": case "POST user/authenticated/opt_out":
                u.put("opt_in", p.endsWith("opt_in")); u.put("opt_in_date", System.currentTimeMillis()); return ok(j("success", true));
            case "POST user/authenticated/app_log": return ok(appLog(u, x, body));
            case "POST caller_id": return ok(callerId(b));
            case "POST enrich": return ok(enrich(b));
            case "GET backups": return ok(listBackups(u, base));
            case "POST backups/upload": return uploadBackup(u, x, body);
            case "POST backups/delete": return ok(deleteBackups(u, b));
            case "GET groups/versions": return ok(groupVersions(u));
            case "POST groups/metadata": return ok(groupsMetadata(u, b, base));
            case "PUT groups/update": return ok(updateGroup(u, b, base));
            case "POST groups/delete": return ok(deleteGroups(u, b));
            case "POST groups/unfollow": return ok(unfollow(u, b));
        }
        return new Object[]{404, err(404, "Unknown call " + key)};
    }

    // ---------------------------------------------------------------- users

    static Map<String, Object> signIn(Map<String, Object> b) {
        Map<String, Object> u = findUser(str(b, "username"));
        if (u == null) return err(1002, "No matching user found");
        // Social types send their provider token as the password; it changes every session.
        if (num(b, "registration_type") == 0 && !hash(str(b, "password")).equals(u.get("pass")))
            return err(1003, "The email or password is incorrect");
        return j("success", true, "token", issue(u), "user", j("first_name", u.get("first_name"), "last_name", u.get("last_name"),
                "full_name", u.get("full_name"), "image_url", u.get("image_url")));
    }

    static Map<String, Object> register(Map<String, Object> b) {
        String name = str(b, "username"), email = str(b, "email");
        if (name == null || name.isEmpty()) return err(1004, "No email address found");
        if (findUser(name) != null || (email != null && findUser(email) != null)) return err(1001, "Email address already exist");
        Map<String, Object> u = newUser(num(b, "registration_type"));
        b.forEach((k, v) -> { if (!k.equals("password")) u.put(k, v); });
        u.put("pass", hash(str(b, "password")));
        return j("success", true);
    }

    /** Social (Google/Facebook) or anonymous login; a valid bearer token ties the login to that user. */
    static Map<String, Object> login(Map<String, Object> b, Map<String, Object> current) {
        long type = num(b, "registration_type");
        String token = str(b, "token");
        Map<String, Object> u = current;
        if (type != 0) {
            if (token == null || token.isEmpty()) return j("result_code", 1005, "error_message", "No valid authentication token");
            Map<String, Object> claims = jwtClaims(token);
            String id = claims != null && claims.get("email") != null ? str(claims, "email") : claims != null && claims.get("sub") != null ? str(claims, "sub") : token;
            String social = type + ":" + id;
            u = st.users.values().stream().filter(v -> social.equals(v.get("social"))).findFirst().orElse(current);
            if (u == null) u = newUser(type);
            u.put("social", social);
            u.put("registration_type", type);
            if (claims != null) for (String k : new String[]{"email", "name"}) if (claims.get(k) != null) u.putIfAbsent(k.equals("name") ? "full_name" : k, claims.get(k));
        } else if (u == null) u = newUser(0);
        for (String k : new String[]{"app_version", "os_version", "app_id", "country", "language", "device"}) u.put(k, b.get(k));
        return j("result_code", 0, "jwt", issue(u), "is_data_exist", hasData(u));
    }

    /** Exchanges a legacy token for a new one: a token this server issued keeps its user. */
    static Map<String, Object> convert(String old) {
        if (old == null || old.isEmpty()) return j("result_code", 1005, "error_message", "No valid authentication token");
        Map<String, Object> u = st.users.get(st.tokens.get(old));
        if (u == null) u = st.users.values().stream().filter(v -> ("legacy:" + old).equals(v.get("social"))).findFirst().orElse(null);
        if (u == null) { u = newUser(0); u.put("social", "legacy:" + old); }
        return j("result_code", 0, "jwt", issue(u), "is_data_exist", hasData(u));
    }

    /** Anonymous registration keyed by the device's FCM token. */
    static Map<String, Object> anonymous(Map<String, Object> b) {
        String fcm = str(b, "fcm_token");
        if (fcm == null || fcm.isEmpty()) return j("result_code", 1005, "error_message", "No FCM token");
        Map<String, Object> u = st.users.values().stream().filter(v -> list(v, "fcm_tokens").contains(fcm)).findFirst().orElseGet(() -> newUser(0));
        if (!list(u, "fcm_tokens").contains(fcm)) list(u, "fcm_tokens").add(fcm);
        for (String k : new String[]{"app_version", "os_version", "app_id", "accounts", "country", "language", "device"}) u.put(k, b.get(k));
        return j("result_code", 0, "authentication_token", issue(u));
    }

    static Map<String, Object> forgotPassword(String email) {
        Map<String, Object> u = email == null ? null : findUser(email);
        if (u == null) return err(1004, "No email address found");
        u.put("password_reset_requested", System.currentTimeMillis());
        return j("success", true);
    }

    static Map<String, Object> updateInfo(Map<String, Object> u, Map<String, Object> b, String base) {
        for (String k : new String[]{"first_name", "last_name", "full_name"}) if (b.containsKey(k)) u.put(k, b.get(k));
        if (!b.containsKey("image")) return j("success", true);
        String key = newKey();
        st.files.put(key, null);
        if (u.get("image_key") != null) st.files.remove(u.get("image_key"));
        u.put("image_key", key);
        u.put("image_url", base + "/files/" + key);
        return j("success", true, "image_url", u.get("image_url"));
    }

    static Map<String, Object> score(Map<String, Object> u, Map<String, Object> b) {
        map(u, "scores").merge(String.valueOf(b.get("score_type")), 1L, (a, c) -> (Long) a + 1);
        return j("result_code", 0);
    }

    static void deleteUser(Map<String, Object> u) {
        String id = (String) u.get("id");
        st.backups.values().removeIf(bk -> { if (!id.equals(bk.get("user"))) return false; files(bk).forEach(f -> st.files.remove(f.get("key"))); return true; });
        st.groups.values().removeIf(g -> { list(g, "followers").remove(id); if (!id.equals(g.get("owner"))) return false; st.files.remove(g.get("zip_key")); return true; });
        st.files.remove(u.get("image_key"));
        st.tokens.values().removeIf(id::equals);
        st.users.remove(id);
    }

    /** Gzipped JSON (CallerLogRequest) in the multipart part "file". */
    static Map<String, Object> appLog(Map<String, Object> u, HttpExchange x, byte[] body) throws IOException {
        byte[] file = multipart(body, boundary(x)).get("file");
        if (file == null) return j("result", j("code", 1));
        Map<String, Object> log = obj(parse(new String(gunzip(file), U8)));
        long last = 0;
        for (Object c : listOf(log.get("calls"))) if (c instanceof Map<?, ?> call) { list(u, "app_log").add(call); last = Math.max(last, num(obj(call), "id")); }
        u.put("app_log_info", j("device_id", log.get("device_id"), "sim_country_code", log.get("sim_country_code"), "address_book_country_code", log.get("address_book_country_code")));
        return j("result", j("code", 0, "last_id", last, "page_size", 1000));
    }

    // ---------------------------------------------------------------- caller id and enrichment

    static Map<String, Object> callerId(Map<String, Object> b) throws IOException {
        Map<String, Map<String, Object>> dir = directory();
        List<Object> result = new ArrayList<>();
        for (Object o : listOf(b.get("phone_numbers"))) {
            Map<String, Object> q = obj(o), e = dir.get(phoneKey(str(q, "number")));
            result.add(e == null || e.get("name") == null ? j("index", q.get("index"), "success", false)
                    : j("index", q.get("index"), "success", true, "phone", e.get("phone"), "full_name", e.get("name"), "spam", false));
        }
        return j("result", result);
    }

    static Map<String, Object> enrich(Map<String, Object> b) throws IOException {
        Map<String, Map<String, Object>> dir = directory();
        List<Object> out = new ArrayList<>();
        Object last = null;
        for (Object o : listOf(b.get("contacts"))) {
            Map<String, Object> q = obj(o), e = dir.get(phoneKey(str(q, "number")));
            boolean found = e != null && (!listOf(e.get("emails")).isEmpty() || e.get("company") != null || e.get("title") != null);
            out.add(j("id", q.get("id"), "number", q.get("number"), "success", found,
                    "enriched", found ? j("number", q.get("number"), "emails", e.get("emails"), "company", e.get("company"), "job_title", e.get("title")) : null));
            last = q.get("id");
        }
        return j("result", j("contacts", out, "page_size", 1000, "last_id", last));
    }

    /** Everything held, by phone: registered users, vCards of backups and of group zips. */
    static Map<String, Map<String, Object>> directory() throws IOException {
        Map<String, Map<String, Object>> d = new HashMap<>();
        for (Map<String, Object> u : st.users.values())
            if (u.get("phone_number") != null) entry(d, str(u, "phone_number"), str(u, "full_name"), str(u, "email"), null, null);
        for (Map<String, Object> bk : st.backups.values())
            for (Map<String, Object> f : files(bk)) vcards(d, st.files.get(f.get("key")));
        for (Map<String, Object> g : st.groups.values()) {
            byte[] zip = g.get("zip_key") == null ? null : st.files.get(g.get("zip_key"));
            if (zip == null) continue;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (!e.isDirectory()) vcards(d, in.readAllBytes());
            }
        }
        return d;
    }

    static void vcards(Map<String, Map<String, Object>> d, byte[] data) {
        if (data == null) return;
        String name = null, org = null, title = null;
        List<String> tels = new ArrayList<>(), emails = new ArrayList<>();
        String[] lines = new String(data, U8).replaceAll("\r?\n[ \t]", "").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int c = line.indexOf(':');
            if (c < 0) continue;
            boolean qp = line.substring(0, c).toUpperCase().contains("QUOTED-PRINTABLE");
            while (qp && line.endsWith("=") && i + 1 < lines.length) line = line.substring(0, line.length() - 1) + lines[++i];
            String prop = line.substring(0, c).split(";")[0].replaceAll("^.*\\.", "").toUpperCase(), v = line.substring(c + 1);
            if (qp) v = quotedPrintable(v);
            // An escaped ";" is set aside (char 1) so that the component separators can be split on.
            v = v.replace("\\,", ",").replace("\\;", "\u0001").trim();
            switch (prop) {
                case "BEGIN": name = org = title = null; tels.clear(); emails.clear(); break;
                case "FN": name = part(v, -1); break;
                case "N": if (name == null) name = (part(v, 1) + " " + part(v, 0)).trim(); break;
                case "TEL": tels.add(v); break;
                case "EMAIL": emails.add(v); break;
                case "ORG": org = part(v, 0); break;
                case "TITLE": title = part(v, -1); break;
                case "END":
                    for (String t : tels) for (String e : emails.isEmpty() ? List.of("") : emails)
                        entry(d, t, name == null || name.isEmpty() ? null : name, e.isEmpty() ? null : e, org == null || org.isEmpty() ? null : org, title == null || title.isEmpty() ? null : title);
            }
        }
    }

    static void entry(Map<String, Map<String, Object>> d, String number, String name, String email, String org, String title) {
        String key = phoneKey(number);
        if (key.isEmpty()) return;
        Map<String, Object> e = d.computeIfAbsent(key, k -> j("phone", number.replaceAll("\\D", ""), "emails", new ArrayList<>()));
        e.putIfAbsent("name", name);
        if (email != null && !list(e, "emails").contains(email)) list(e, "emails").add(email);
        if (org != null) e.putIfAbsent("company", org);
        if (title != null) e.putIfAbsent("title", title);
        e.values().removeIf(Objects::isNull);
    }

    /** The last 9 digits, so national and international forms of one number meet. */
    static String phoneKey(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    /** Component i of a structured value, or the whole value for -1. */
    static String part(String v, int i) {
        String[] s = v.split(";", -1);
        return (i < 0 ? v : i < s.length ? s[i] : "").replace('\u0001', ';').trim();
    }

    static String quotedPrintable(String v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '=' && i + 2 < v.length()) { out.write(Integer.parseInt(v.substring(i + 1, i + 3), 16)); i += 2; }
            else out.write(c);
        }
        return out.toString(U8);
    }

    // ---------------------------------------------------------------- backups

    static Object[] uploadBackup(Map<String, Object> u, HttpExchange x, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(body, boundary(x));
        if (!parts.containsKey("metadata")) return new Object[]{400, j("result_code", 1, "error_message", "No metadata part")};
        Map<String, Object> meta = obj(parse(new String(parts.get("metadata"), U8)));
        String id = String.valueOf(++st.seq);
        List<Object> files = new ArrayList<>();
        for (Map.Entry<String, byte[]> p : parts.entrySet()) {
            if (!p.getKey().startsWith("vcard_")) continue;
            String name = p.getKey().substring(6), key = newKey();
            Object account = listOf(meta.get("vcards")).stream().map(StubServer::obj).filter(v -> name.equals(v.get("filename"))).findFirst().map(v -> v.get("account")).orElse(null);
            st.files.put(key, p.getValue());
            files.add(j("file_name", name, "account", account, "key", key, "vcard_id", ++st.seq, "size", (long) p.getValue().length,
                    "num_of_contacts", (long) new String(p.getValue(), U8).split("BEGIN:VCARD", -1).length - 1));
        }
        meta.remove("vcards");
        st.backups.put(id, j("id", id, "user", u.get("id"), "date", System.currentTimeMillis(), "meta", meta, "files", files));
        return ok(j("result_code", 0));
    }

    static Map<String, Object> listBackups(Map<String, Object> u, String base) {
        List<Object> out = new ArrayList<>();
        st.backups.values().stream().filter(bk -> u.get("id").equals(bk.get("user"))).sorted((a, c) -> Long.compare((Long) c.get("date"), (Long) a.get("date"))).forEach(bk -> {
            Map<String, Object> o = new LinkedHashMap<>(obj(bk.get("meta")));
            List<Object> vcards = new ArrayList<>();
            long contacts = 0, size = 0;
            for (Map<String, Object> f : files(bk)) {
                Map<String, Object> v = new LinkedHashMap<>(f);
                v.put("download_url", base + "/files/" + f.get("key"));
                v.put("backup_id", Long.parseLong((String) bk.get("id")));
                vcards.add(v);
                contacts += (Long) f.get("num_of_contacts");
                size += (Long) f.get("size");
            }
            o.putAll(j("backup_id", Long.parseLong((String) bk.get("id")), "backup_date", date(bk.get("date")), "num_of_contacts", contacts, "backup_size", size, "vcards", vcards));
            out.add(o);
        });
        return j("success", true, "backups", out);
    }

    static Map<String, Object> deleteBackups(Map<String, Object> u, Map<String, Object> b) {
        int n = 0;
        for (Object id : listOf(b.get("backup_ids"))) {
            Map<String, Object> bk = st.backups.get(String.valueOf(id));
            if (bk == null || !u.get("id").equals(bk.get("user"))) continue;
            files(bk).forEach(f -> st.files.remove(f.get("key")));
            st.backups.remove(String.valueOf(id));
            n++;
        }
        return j("success", true, "deleted", n);
    }

    /** Download or upload of a file the server handed out a URL for (vCards, group zips, avatars). */
    static Object[] file(String m, String key, byte[] body) {
        if (!st.files.containsKey(key)) return new Object[]{404, err(404, "No such file")};
        if (m.equals("PUT")) { st.files.put(key, body); return new Object[]{200, null}; }
        byte[] data = st.files.get(key);
        return data == null ? new Object[]{404, err(404, "Not uploaded")} : new Object[]{200, data};
    }

    // ---------------------------------------------------------------- groups

    static Map<String, Object> updateGroup(Map<String, Object> u, Map<String, Object> b, String base) {
        Map<String, Object> g;
        if (b.get("group_id") != null) {
            g = st.groups.get(str(b, "group_id"));
            if (g == null || !u.get("id").equals(g.get("owner"))) return err(1006, "No such group");
            if (num(b, "version") != (Long) g.get("version")) return err(1009, "Group is not updated");
        } else {
            String id = String.valueOf(++st.seq);
            g = j("group_id", id, "owner", u.get("id"), "version", 0L, "created", System.currentTimeMillis(), "contacts", new LinkedHashMap<>(), "followers", new ArrayList<>());
            st.groups.put(id, g);
        }
        for (String k : new String[]{"name", "description", "privacy", "permission", "permitted_emails", "hashtags"}) if (b.containsKey(k)) g.put(k, b.get(k));
        List<Object> added = new ArrayList<>();
        Map<String, Object> c = b.get("contacts") == null ? null : obj(b.get("contacts"));
        if (c != null) {
            for (long i = 0; i < num(c, "add"); i++) {
                String cid = String.valueOf(++st.seq);
                map(g, "contacts").put(cid, j("contact_id", cid, "is_admin", true, "owner_name", u.get("full_name") == null ? "" : u.get("full_name")));
                added.add(j("contact_id", cid));
            }
            for (Object del : listOf(c.get("delete"))) map(g, "contacts").remove(String.valueOf(del));
            if (g.get("zip_key") != null) st.files.remove(g.get("zip_key"));
            g.put("zip_key", newKey());
            st.files.put((String) g.get("zip_key"), null);
            g.put("status", 0L);
        }
        g.put("version", (Long) g.get("version") + 1);
        g.put("modified", System.currentTimeMillis());
        Map<String, Object> o = groupJson(g, u, base, false);
        o.put("success", true);
        o.put("contacts", added.isEmpty() ? null : added);
        return o;
    }

    static Map<String, Object> groupStatus(Map<String, Object> u, String id, Map<String, Object> b) {
        Map<String, Object> g = st.groups.get(id);
        if (g == null || !u.get("id").equals(g.get("owner"))) return err(1006, "No such group");
        g.put("status", num(b, "status"));
        return j("success", true);
    }

    static boolean member(Map<String, Object> g, Map<String, Object> u) {
        return u.get("id").equals(g.get("owner")) || list(g, "followers").contains(u.get("id"));
    }

    static Map<String, Object> groupVersions(Map<String, Object> u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : st.groups.values())
            if (member(g, u)) out.add(j("group_id", g.get("group_id"), "version", g.get("version"), "num_of_followers", String.valueOf(list(g, "followers").size())));
        return j("success", true, "array", out);
    }

    static Map<String, Object> groupsMetadata(Map<String, Object> u, Map<String, Object> b, String base) {
        List<Object> out = new ArrayList<>();
        for (Object id : listOf(b.get("group_ids"))) {
            Map<String, Object> g = st.groups.get(String.valueOf(id));
            if (g != null && member(g, u)) out.add(groupJson(g, u, base, true));
        }
        return j("success", true, "groups", out);
    }

    static Map<String, Object> partialGroup(Map<String, Object> b, String base) {
        Map<String, Object> g = st.groups.get(str(b, "group_id"));
        return g == null ? err(1006, "No such group") : j("success", true, "group", groupJson(g, null, base, false));
    }

    static Map<String, Object> deleteGroups(Map<String, Object> u, Map<String, Object> b) {
        List<Object> ids = listOf(b.get("group_ids"));
        for (Object id : ids) {
            Map<String, Object> g = st.groups.get(String.valueOf(id));
            if (g == null || !u.get("id").equals(g.get("owner"))) return err(1006, "No such group");
        }
        for (Object id : ids) st.files.remove(st.groups.remove(String.valueOf(id)).get("zip_key"));
        return j("success", true);
    }

    static Map<String, Object> unfollow(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> g = st.groups.get(str(b, "group_id"));
        return g != null && list(g, "followers").remove(u.get("id")) ? j("success", true) : err(1006, "No such group");
    }

    static Map<String, Object> groupJson(Map<String, Object> g, Map<String, Object> u, String base, boolean contacts) {
        Map<String, Object> o = j("group_id", g.get("group_id"), "name", g.get("name"), "description", g.get("description"),
                "group_link", base + "/groups/link/" + g.get("group_id"), "version", g.get("version"),
                "num_of_contacts", String.valueOf(map(g, "contacts").size()), "num_of_followers", String.valueOf(list(g, "followers").size()),
                "is_admin", u != null && u.get("id").equals(g.get("owner")) ? 1 : 0, "permission", g.get("permission"), "privacy", g.get("privacy"),
                "creation_date", date(g.get("created")), "modification_date", date(g.get("modified")),
                "zip_url", g.get("zip_key") == null ? null : base + "/files/" + g.get("zip_key") + "?v=" + g.get("version"));
        if (contacts) o.put("contacts", new ArrayList<>(map(g, "contacts").values()));
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> newUser(long type) {
        String id = String.valueOf(++st.seq);
        Map<String, Object> u = j("id", id, "registration_type", type, "created", System.currentTimeMillis());
        st.users.put(id, u);
        return u;
    }

    static Map<String, Object> findUser(String name) {
        if (name == null) return null;
        return st.users.values().stream().filter(u -> name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email"))).findFirst().orElse(null);
    }

    static boolean hasData(Map<String, Object> u) {
        return st.backups.values().stream().anyMatch(bk -> u.get("id").equals(bk.get("user")));
    }

    static String issue(Map<String, Object> u) {
        String t = newKey();
        st.tokens.put(t, (String) u.get("id"));
        return t;
    }

    /** "Authorization: bearer <token>" or the legacy "AuthenticationToken: <token>". */
    static Map<String, Object> userOf(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        String t = a != null && a.regionMatches(true, 0, "bearer ", 0, 7) ? a.substring(7).trim() : x.getRequestHeaders().getFirst("AuthenticationToken");
        return t == null ? null : st.users.get(st.tokens.get(t));
    }

    /** Payload of a JWT-shaped token (Google ID token), or null. */
    static Map<String, Object> jwtClaims(String token) {
        try {
            String[] s = token.split("\\.");
            return s.length == 3 ? obj(parse(new String(Base64.getUrlDecoder().decode(s[1].replace("=", "")), U8))) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String newKey() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String hash(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("stub:" + s).getBytes(U8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String date(Object millis) {
        if (millis == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date((Long) millis));
    }

    static boolean isJson(HttpExchange x) {
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        return ct == null || ct.contains("json");
    }

    static String query(HttpExchange x, String name) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), U8);
        return null;
    }

    /** Multipart boundary from Content-Type, else the "boundary" header (the gzipped uploads). */
    static String boundary(HttpExchange x) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        return m.find() ? m.group(1) : x.getRequestHeaders().getFirst("boundary");
    }

    static Map<String, byte[]> multipart(byte[] body, String boundary) throws IOException {
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) body = gunzip(body);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (boundary == null) return parts;
        for (String p : new String(body, L1).split(Pattern.quote("--" + boundary))) {
            int h = p.indexOf("\r\n\r\n");
            Matcher m = h < 0 ? null : PART_NAME.matcher(p.substring(0, h));
            if (m == null || !m.find()) continue;
            String c = p.substring(h + 4);
            parts.put(m.group(1), (c.endsWith("\r\n") ? c.substring(0, c.length() - 2) : c).getBytes(L1));
        }
        return parts;
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) { return in.readAllBytes(); }
    }

    static void save() {
        try {
            File tmp = new File(store.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) { out.writeObject(st); }
            tmp.renameTo(store);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static Object[] ok(Object body) { return new Object[]{200, body}; }

    /** Error shape read by ServerLogic.createSimplerError, plus the result code of the Retrofit replies. */
    static Map<String, Object> err(int code, String message) {
        return j("success", false, "error_code", code, "error", message, "result_code", code, "error_message", message);
    }

    static Map<String, Object> j(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> m, String k) { return (Map<String, Object>) m.computeIfAbsent(k, x -> new LinkedHashMap<>()); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) { return (List<Object>) m.computeIfAbsent(k, x -> new ArrayList<>()); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> files(Map<String, Object> bk) { return (List<Map<String, Object>>) bk.get("files"); }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) { return m.get(k) == null ? null : String.valueOf(m.get(k)); }

    static long num(Map<String, Object> m, String k) { return m.get(k) instanceof Number n ? n.longValue() : 0; }

    // ---------------------------------------------------------------- minimal JSON

    static Object parse(String s) {
        if (s.isBlank()) return new LinkedHashMap<>();
        return value(s, new int[]{0});
    }

    static Object value(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0])) || s.charAt(p[0]) == ',') p[0]++;
                if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') { p[0]++; return c == '{' ? m : l; }
                if (c == '[') { l.add(value(s, p)); continue; }
                String k = (String) value(s, p);
                while (s.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put(k, value(s, p));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            for (char d; (d = s.charAt(p[0]++)) != '"'; ) {
                if (d == '\\') {
                    d = s.charAt(p[0]++);
                    if (d == 'u') { d = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16); p[0] += 4; }
                    else { int i = "nrtbf".indexOf(d); if (i >= 0) d = "\n\r\t\b\f".charAt(i); }
                }
                b.append(d);
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(start, p[0]);
        return switch (t) {
            case "true" -> true;
            case "false" -> false;
            case "null" -> null;
            default -> t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        };
    }

    static String json(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        StringJoiner j;
        if (o instanceof Map<?, ?> m) { j = new StringJoiner(",", "{", "}"); m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v))); return j.toString(); }
        if (o instanceof Collection<?> c) { j = new StringJoiner(",", "[", "]"); c.forEach(v -> j.add(json(v))); return j.toString(); }
        return String.valueOf(o);
    }
}
