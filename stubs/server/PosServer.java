/*
 * PosServer: a STAND-IN for the app's web server (AppUtils.request_url_release + "/api/..."), for
 * local runs and tests only. It is not the real service. It was written from what the app's code
 * sends and reads (app/api/*, SessionManager.start, LogInActivity, SignInActivity, FullDownload,
 * _SyncService, AppDatabaseHelper.updateOrInsert/updateId/updateSync, ...). Everything is kept in
 * memory and lost when it stops.
 *
 * Transport (as the app's tasks use it): HTTPS on 127.0.0.1, POST, body "&data=" + Base64(JSON)
 * (Base64 with line breaks, not URL-encoded), reply status 200 with Base64(JSON) as the body
 * (/api/session/account/token: Base64 of the plain token).
 *
 * Run (JDK 17, no dependencies):   java stubs/server/PosServer.java [port] [--test-admin] [-v]
 *   port          8443 by default
 *   --test-admin  enables the TEST-ONLY paths under /test/ (block an account, read the mails and
 *                 messages it keeps, read a company's rows). Without this flag they do not exist.
 *                 The subscription is always the FREE plan "1": only the tests set a paid one, in
 *                 the app's own stored rows.
 *   -v            logs every request on stdout
 *   -Dpos.server.keystore=PATH   keystore (default stubs/server/localhost.p12, or localhost.p12
 *                 next to the working directory)
 * GET /health answers {"status":"ok"} (plain JSON) once it is up.
 *
 * The keystore localhost.p12 was generated once with:
 *   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 7300 \
 *     -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
 *     -keystore stubs/server/localhost.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 * A client trusts it with -Djavax.net.ssl.trustStore=stubs/server/localhost.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 * (curl: --cacert, after `openssl pkcs12 -in localhost.p12 -nokeys -passin pass:changeit`, or -k).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PosServer {

    // ---------------------------------------------------------------- fixed data (brief)

    /** Plan ids: "1" = FREE, "2" = PRO. */
    static final String PLAN_FREE = "1";
    /** Roles: "1" role_owner, "2" role_admin, "3" role_seller (level as in sys_roles). */
    static final String[][] ROLES = {{"1", "role_owner", "0"}, {"2", "role_admin", "1"}, {"3", "role_seller", "2"}};
    /** sys_subscriptions_roles: the free plan's roles. */
    static final List<String> PLAN_FREE_ROLES = List.of("1", "3");

    static final String[] PERMISSIONS = {
            "menu_sell", "menu_sell_credit", "menu_sell_discount", "menu_sell_taxes", "menu_orders",
            "menu_clients", "menu_clients_add", "menu_clients_edit", "menu_clients_delete", "menu_clients_notes",
            "menu_clients_credit", "menu_clients_credit_pay", "menu_products", "menu_products_add",
            "menu_products_edit", "menu_products_delete", "menu_inventory", "menu_inventory_add",
            "menu_inventory_remove", "menu_inventory_filter", "menu_transactions", "menu_transactions_all",
            "menu_transactions_cancel", "menu_transactions_delete_full", "menu_transactions_print",
            "menu_transactions_share", "menu_statistics", "menu_statistics_full", "menu_users",
            "menu_users_manage", "menu_sync", "menu_sync_exec", "menu_settings", "menu_help",
            "menu_subscription_pro_detail", "setting_account", "setting_password", "setting_store",
            "setting_store_web", "setting_store_ticket", "setting_store_ticket_full",
            "setting_store_workinghours", "setting_taxes", "setting_currency", "setting_printer", "scan_fluid"};
    static final Set<String> SELLER_PERMISSIONS = Set.of(
            "menu_sell", "menu_sell_credit", "menu_sell_discount", "menu_sell_taxes", "menu_orders",
            "menu_clients", "menu_clients_add", "menu_clients_notes", "menu_transactions",
            "menu_transactions_print", "menu_help", "menu_sync", "menu_sync_exec", "setting_account",
            "setting_password", "scan_fluid");
    /** Off for every role on the free plan. */
    static final Set<String> PAID_PERMISSIONS = Set.of(
            "scan_fluid", "menu_subscription_pro_detail", "menu_statistics_full", "setting_store_ticket_full");

    /** Tables the server alone writes: uploads to them are acknowledged and not stored. */
    static boolean serverOwned(String table) {
        return table.startsWith("sys_") || table.equals("cnpr_warehouse_products") || table.equals("appConfig");
    }

    /** Tables whose rows an uploaded cnpr_deleted row may remove. */
    static boolean deletable(String table) {
        return TABLE.matcher(table).matches() && !serverOwned(table) && !table.equals("cnpr_company") && !table.equals("cnpr_users")
                && !table.equals("cnpr_deleted");
    }

    /** Columns an upload may not change, per table (besides id, id_company, synced, password, sid). */
    static final Map<String, Set<String>> PROTECTED = Map.of(
            "cnpr_company", Set.of("id_subscription", "active"),
            "cnpr_users", Set.of("id_role", "email", "active", "verified", "num_emp"),
            "cnpr_company_store", Set.of("url"));

    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    static final Pattern TABLE = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*$");
    static final Pattern MD5HEX = Pattern.compile("^[0-9a-fA-F]{32}$");
    static final Pattern WEB = Pattern.compile("^[a-z0-9][a-z0-9-]{2,39}$");

    // ---------------------------------------------------------------- state (guarded by LOCK)

    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static boolean testAdmin = false;
    static boolean verbose = false;

    static final class Account { String uid, cid, email, md5; }
    static final class Session { String sid, uid, cid, token = ""; }
    static final class Row { long seq; String stamp; LinkedHashMap<String, Object> data; }
    static final class Table { final LinkedHashMap<String, Row> rows = new LinkedHashMap<>(); }
    static final class Snapshot { String stamp; List<String> ids; long made; }
    static final class Company {
        String cid, ownerUid, country = "", state = "";
        long nextClientNumber = 1001, nextEmp = 1;
        final Map<String, Table> tables = new LinkedHashMap<>();
        /** table|client id -> server id, for uploaded rows whose id another company already used. */
        final Map<String, String> alias = new HashMap<>();
        Table table(String name) { return tables.computeIfAbsent(name, k -> new Table()); }
    }

    static final Map<String, Account> accounts = new HashMap<>();      // uid -> account
    static final Map<String, String> uidByEmail = new HashMap<>();     // lower-case e-mail -> uid
    static final Map<String, Session> sessions = new HashMap<>();      // sid -> session
    static final Map<String, Company> companies = new HashMap<>();     // cid -> company
    static final Map<String, Map<String, String>> idOwner = new HashMap<>(); // table -> id -> cid
    static final Map<String, String> webNames = new HashMap<>();       // store web name -> cid
    static final Map<String, Snapshot> snapshots = new HashMap<>();    // sid|table|date -> ids
    static final List<Map<String, Object>> outbox = new ArrayList<>(); // mails it would send
    static final List<Map<String, Object>> messages = new ArrayList<>(); // contact messages
    static long counter = 0;
    static long lastMicros = 0;

    static String newId() { return String.valueOf(++counter); }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A change stamp (UTC, microseconds), strictly increasing; compared as text. */
    static String nextStamp() {
        Instant now = Instant.now();
        long micros = now.getEpochSecond() * 1_000_000L + now.getNano() / 1000;
        if (micros <= lastMicros) micros = lastMicros + 1;
        lastMicros = micros;
        LocalDateTime t = LocalDateTime.ofEpochSecond(micros / 1_000_000L, (int) (micros % 1_000_000L) * 1000, ZoneOffset.UTC);
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
    }

    static String nowDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---------------------------------------------------------------- rows

    /** Stores (or replaces) a row written by the server itself and marks it changed. */
    static Row putRow(Company c, String table, LinkedHashMap<String, Object> data) {
        String id = str(data.get("id"));
        Table t = c.table(table);
        Row r = t.rows.get(id);
        if (r == null) {
            r = new Row();
            r.seq = ++counter;
            t.rows.put(id, r);
            idOwner.computeIfAbsent(table, k -> new HashMap<>()).put(id, c.cid);
        }
        r.data = data;
        r.stamp = nextStamp();
        return r;
    }

    static void touch(Row r) { r.stamp = nextStamp(); }

    static Row row(Company c, String table, String id) {
        Table t = c.tables.get(table);
        return t == null ? null : t.rows.get(id);
    }

    static void removeRow(Company c, String table, String id) {
        Table t = c.tables.get(table);
        if (t == null) return;
        Row r = t.rows.remove(id);
        if (r == null) return;
        Map<String, String> own = idOwner.get(table);
        if (own != null && c.cid.equals(own.get(id))) own.remove(id);
        if (table.equals("cnpr_warehouse_movements")) recomputeStock(c, str(r.data.get("id_warehouse")), str(r.data.get("id_product")));
    }

    /** cnpr_warehouse_products.quantity = sum(quantity_in - quantity_out) of the stored movements. */
    static void recomputeStock(Company c, String warehouse, String product) {
        if (warehouse.isEmpty() || product.isEmpty()) return;
        BigDecimal q = BigDecimal.ZERO;
        Table mv = c.tables.get("cnpr_warehouse_movements");
        if (mv != null) {
            for (Row r : mv.rows.values()) {
                if (!warehouse.equals(str(r.data.get("id_warehouse"))) || !product.equals(str(r.data.get("id_product")))) continue;
                q = q.add(num(r.data.get("quantity_in"))).subtract(num(r.data.get("quantity_out")));
            }
        }
        String qs = q.signum() == 0 ? "0" : q.stripTrailingZeros().toPlainString();
        Table wp = c.table("cnpr_warehouse_products");
        for (Row r : wp.rows.values()) {
            if (warehouse.equals(str(r.data.get("id_warehouse"))) && product.equals(str(r.data.get("id_product")))) {
                if (!qs.equals(str(r.data.get("quantity")))) {
                    r.data.put("quantity", qs);
                    touch(r);
                }
                return;
            }
        }
        LinkedHashMap<String, Object> d = new LinkedHashMap<>();
        d.put("id", newId());
        d.put("id_company", c.cid);
        d.put("id_warehouse", warehouse);
        d.put("id_product", product);
        d.put("quantity", qs);
        putRow(c, "cnpr_warehouse_products", d);
    }

    static BigDecimal num(Object o) {
        try {
            String s = str(o).trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** A row as it goes down: no nulls (the app would store the text "null"), no sync bookkeeping. */
    static LinkedHashMap<String, Object> outRow(Row r) {
        LinkedHashMap<String, Object> o = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.data.entrySet()) {
            String k = e.getKey();
            if (e.getValue() == null || k.equals("synced") || k.equals("password") || k.equals("sid")) continue;
            o.put(k, e.getValue());
        }
        return o;
    }

    // ---------------------------------------------------------------- companies and users

    static Company createCompany(String ownerUid, String name, String email, String timezone, String country) {
        Company c = new Company();
        c.cid = newId();
        c.ownerUid = ownerUid;
        c.country = country;
        companies.put(c.cid, c);
        String now = nowDate();
        LinkedHashMap<String, Object> co = new LinkedHashMap<>();
        co.put("id", c.cid);
        co.put("id_company", c.cid);
        co.put("id_user", ownerUid);
        co.put("name", name);
        co.put("email", email);
        co.put("phone", "");
        co.put("address", "");
        co.put("legal_id", "");
        co.put("legal_name", "");
        co.put("legal_nit", "");
        co.put("timezone", timezone.isEmpty() ? "UTC" : timezone);
        co.put("id_country", country);
        co.put("id_currency", "1");
        co.put("currency_orientation", "l");
        co.put("currency_separator", ".");
        co.put("currency_decimal", "2");
        co.put("id_subscription", PLAN_FREE);
        co.put("ticket_img", "true");
        co.put("ticket_name", "true");
        co.put("ticket_address", "true");
        co.put("ticket_phone", "true");
        co.put("ticket_client", "true");
        co.put("ticket_client_address", "true");
        co.put("ticket_payment", "true");
        co.put("ticket_message", "false");
        co.put("ticket_message_text", "");
        co.put("ticket_seller", "true");
        co.put("active", "1");
        co.put("db_date", now);
        co.put("db_update", now);
        putRow(c, "cnpr_company", co);

        LinkedHashMap<String, Object> wh = new LinkedHashMap<>();
        wh.put("id", newId());
        wh.put("id_company", c.cid);
        wh.put("name", "Principal");
        wh.put("phone", "");
        wh.put("address", "");
        wh.put("db_date", now);
        putRow(c, "cnpr_warehouse", wh);

        for (String[] role : ROLES) {
            for (String key : PERMISSIONS) {
                boolean v;
                switch (role[0]) {
                    case "1": v = true; break;
                    case "2": v = !key.equals("menu_subscription_pro_detail"); break;
                    default: v = SELLER_PERMISSIONS.contains(key);
                }
                if (PAID_PERMISSIONS.contains(key)) v = false;
                LinkedHashMap<String, Object> p = new LinkedHashMap<>();
                p.put("id", newId());
                p.put("id_company", c.cid);
                p.put("id_role", role[0]);
                p.put("permission", key);
                p.put("value", v); // the app turns only "true" into 1
                putRow(c, "sys_roles_permissions", p);
            }
        }
        return c;
    }

    static Account createAccount(Company c, String uid, String creatorUid, String name, String email, String md5,
                                 String role, String active, String lang) {
        Account a = new Account();
        a.uid = uid;
        a.cid = c.cid;
        a.email = email;
        a.md5 = md5.toLowerCase();
        accounts.put(uid, a);
        uidByEmail.put(email.toLowerCase(), uid);
        String now = nowDate();
        LinkedHashMap<String, Object> u = new LinkedHashMap<>();
        u.put("id", uid);
        u.put("id_company", c.cid);
        u.put("id_user", creatorUid);
        u.put("id_role", role);
        u.put("name", name);
        u.put("email", email);
        u.put("phone", "");
        u.put("address", "");
        u.put("lang", lang);
        u.put("active", active);
        u.put("num_emp", String.valueOf(c.nextEmp++));
        u.put("verified", "1");
        u.put("db_date", now);
        u.put("db_update", now);
        putRow(c, "cnpr_users", u);
        return a;
    }

    static String roleOf(Account a) {
        Row u = row(companies.get(a.cid), "cnpr_users", a.uid);
        return u == null ? "" : str(u.data.get("id_role"));
    }

    static boolean userActive(Account a) {
        Row u = row(companies.get(a.cid), "cnpr_users", a.uid);
        if (u == null) return false;
        String v = str(u.data.get("active"));
        return v.equals("1") || v.equals("true");
    }

    static boolean hasPermission(Company c, String role, String key) {
        Table t = c.tables.get("sys_roles_permissions");
        if (t == null) return false;
        for (Row r : t.rows.values()) {
            if (role.equals(str(r.data.get("id_role"))) && key.equals(str(r.data.get("permission")))) {
                String v = str(r.data.get("value"));
                return v.equals("true") || v.equals("1");
            }
        }
        return false;
    }

    static Session newSession(Account a) {
        Session s = new Session();
        s.sid = randomHex(16);
        s.uid = a.uid;
        s.cid = a.cid;
        sessions.put(s.sid, s);
        return s;
    }

    /** The "customer" object SessionManager.start reads. */
    static LinkedHashMap<String, Object> customer(Session s) {
        Account a = accounts.get(s.uid);
        Company c = companies.get(a.cid);
        Row u = row(c, "cnpr_users", a.uid);
        Row co = row(c, "cnpr_company", c.cid);
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("sid", s.sid);
        m.put("uid", a.uid);
        m.put("cid", c.cid);
        m.put("name", strOr(u.data.get("name"), ""));
        m.put("email", a.email);
        m.put("phone", strOr(u.data.get("phone"), ""));
        m.put("address", strOr(u.data.get("address"), ""));
        m.put("img", strOr(u.data.get("img"), ""));
        m.put("verified", strOr(u.data.get("verified"), "1"));
        String roleId = str(u.data.get("id_role"));
        LinkedHashMap<String, Object> role = new LinkedHashMap<>();
        role.put("id", roleId);
        for (String[] r : ROLES) {
            if (r[0].equals(roleId)) {
                role.put("role_name", r[1]);
                role.put("level", r[2]);
            }
        }
        m.put("role", role);
        LinkedHashMap<String, Object> company = new LinkedHashMap<>();
        for (String k : new String[]{"id", "db_date", "db_update", "name", "email", "timezone", "id_currency",
                "currency_orientation", "currency_separator", "currency_decimal", "legal_name", "legal_nit",
                "phone", "address", "img"}) {
            company.put(k, strOr(co.data.get(k), ""));
        }
        for (String k : new String[]{"ticket_img", "ticket_name", "ticket_address", "ticket_phone"}) {
            String v = str(co.data.get(k));
            company.put(k, (v.equals("true") || v.equals("1")) ? "true" : "false");
        }
        company.put("id_subscription", PLAN_FREE);
        company.put("id_country", c.country);
        m.put("company", company);
        return m;
    }

    // ---------------------------------------------------------------- replies

    static Map<String, Object> ok() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    static Map<String, Object> fail(String error) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("error", error);
        return m;
    }

    /** The session named by sid (and uid/cid when sent), or null. */
    static Session session(Map<String, Object> q) {
        Session s = sessions.get(str(q.get("sid")));
        if (s == null) return null;
        String uid = str(q.get("uid")), cid = str(q.get("cid"));
        if (!uid.isEmpty() && !uid.equals(s.uid)) return null;
        if (!cid.isEmpty() && !cid.equals(s.cid)) return null;
        Account a = accounts.get(s.uid);
        if (a == null) return null;
        return s;
    }

    // ---------------------------------------------------------------- endpoints

    static Object handleApi(String path, Map<String, Object> q) {
        switch (path) {
            case "/api/session/account/login": return login(q);
            case "/api/session/account/create": return create(q);
            case "/api/session/account/password/reset": return passwordReset(q);
            case "/api/session/account/password/change": return passwordChange(q);
            case "/api/session/account/validate": return validate(q);
            case "/api/session/account/logout": return logout(q);
            case "/api/session/account/token": return token(q);
            case "/api/session/account/contact": return contact(q);
            case "/api/account/status": return status(q);
            case "/api/admin/client_code_update": return clientCode(q);
            case "/api/admin/createuser": return createUser(q);
            case "/api/admin/createweb": return createWeb(q);
            case "/api/sync/up": return syncUp(q);
            case "/api/sync/down_paginator": return downPaginator(q);
            case "/api/sync/down_part": return downPart(q);
            default: return null;
        }
    }

    static Object login(Map<String, Object> q) {
        String email = str(q.get("email")).trim();
        String pass = str(q.get("password"));
        if (email.isEmpty() || pass.isEmpty()) return fail("error_field_required");
        String uid = uidByEmail.get(email.toLowerCase());
        if (uid == null) return fail("signin_error_notexist");
        Account a = accounts.get(uid);
        if (!a.md5.equalsIgnoreCase(pass)) return fail("signin_error_password");
        if (!userActive(a)) return fail("signin_error_inactive");
        boolean force = str(q.get("force")).equals("1") || str(q.get("force")).equals("true");
        boolean inUse = false;
        for (Session s : sessions.values()) if (s.uid.equals(uid)) inUse = true;
        if (inUse && !force) return fail("signin_error_alreadyexist");
        sessions.values().removeIf(s -> s.uid.equals(uid)); // force takes the account over
        Map<String, Object> m = ok();
        m.put("customer", customer(newSession(a)));
        return m;
    }

    static Object create(Map<String, Object> q) {
        String name = str(q.get("name")).trim(), email = str(q.get("email")).trim(), pass = str(q.get("password"));
        String country = str(q.get("country")).trim();
        if (name.isEmpty() || email.isEmpty() || pass.isEmpty() || country.isEmpty()) return fail("error_field_required");
        if (!EMAIL.matcher(email).matches()) return fail("error_email_format");
        if (uidByEmail.containsKey(email.toLowerCase())) return fail("signin_error_emailexist");
        String uid = newId();
        Company c = createCompany(uid, name, email, str(q.get("timezone")), country);
        // The sign-up sends the password as typed; login and change send its MD5 (hex).
        Account a = createAccount(c, uid, uid, name, email, md5(pass), "1", "1", str(q.get("lang")));
        Map<String, Object> m = ok();
        m.put("customer", customer(newSession(a)));
        return m;
    }

    static Object passwordReset(Map<String, Object> q) {
        String email = str(q.get("email")).trim();
        if (email.isEmpty()) return fail("error_field_required");
        if (!EMAIL.matcher(email).matches()) return fail("error_email_format");
        String uid = uidByEmail.get(email.toLowerCase());
        if (uid == null) return fail("signin_error_notexist");
        mail(accounts.get(uid).email, "password_reset", "token", randomHex(16), str(q.get("lang")));
        return ok();
    }

    static Object passwordChange(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        String pass = str(q.get("password"));
        if (!MD5HEX.matcher(pass).matches() || pass.equalsIgnoreCase(md5(""))) return fail("password_error_invalid");
        accounts.get(s.uid).md5 = pass.toLowerCase();
        return ok();
    }

    static Object validate(Map<String, Object> q) {
        Session s = session(q);
        if (s == null || !userActive(accounts.get(s.uid))) return fail("session_error_invalid");
        return ok();
    }

    static Object logout(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        sessions.remove(s.sid);
        snapshots.keySet().removeIf(k -> k.startsWith(s.sid + "|"));
        return ok();
    }

    /** Plain token (not JSON) for the upgrade page; "" for an unknown session. */
    static Object token(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return "";
        s.token = randomHex(16);
        return s.token;
    }

    static Object contact(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        String subject = str(q.get("subject")).trim(), message = str(q.get("message")).trim();
        if (subject.isEmpty() || message.isEmpty()) return fail("error_field_required");
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("id", newId());
        m.put("uid", s.uid);
        m.put("cid", s.cid);
        m.put("email", accounts.get(s.uid).email);
        m.put("subject", subject);
        m.put("message", message);
        m.put("date", nowDate());
        messages.add(m);
        Map<String, Object> r = ok();
        r.put("id", m.get("id"));
        return r;
    }

    /** success is "1"/"0" (a string: the app reads it with getString and blocks only on "0"). */
    static Object status(Map<String, Object> q) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        Session s = session(q);
        String error = null;
        int logout = 0;
        if (s == null) { error = "session_error_invalid"; logout = 1; }
        else if (!userActive(accounts.get(s.uid))) { error = "status_error_user_inactive"; logout = 1; }
        else {
            Company c = companies.get(s.cid);
            if (c.state.equals("blocked")) error = "status_error_blocked";
            else if (c.state.equals("suspended")) error = "status_error_suspended";
        }
        if (error != null) {
            m.put("success", "0");
            m.put("error", error);
            m.put("logout", logout);
            return m;
        }
        m.put("success", "1");
        m.put("subscription", PLAN_FREE);
        m.put("subscription_end", "");
        return m;
    }

    /** Gives a client of the company the next client number (its code for the web store). */
    static Object clientCode(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("La sesión no es válida.");
        Company c = companies.get(s.cid);
        String id = resolveId(c, "cnpr_clients", str(q.get("id_client")));
        Row r = row(c, "cnpr_clients", id);
        if (r == null) return fail("El cliente aún no se ha sincronizado con el servidor.");
        Set<String> used = new LinkedHashSet<>();
        for (Row o : c.table("cnpr_clients").rows.values()) used.add(str(o.data.get("client_number")));
        String code;
        do { code = String.valueOf(c.nextClientNumber++); } while (used.contains(code));
        r.data.put("client_number", code);
        r.data.put("db_update", nowDate());
        touch(r);
        Map<String, Object> m = ok();
        m.put("client_number", code);
        return m;
    }

    static Object createUser(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        Company c = companies.get(s.cid);
        Account me = accounts.get(s.uid);
        if (!hasPermission(c, roleOf(me), "menu_users_manage")) return fail("user_error_permission");
        String id = str(q.get("account_id")).trim();
        String name = str(q.get("account_name")).trim(), email = str(q.get("account_email")).trim();
        String role = str(q.get("account_role")).trim();
        String active = str(q.get("account_active")).equals("1") || str(q.get("account_active")).equals("true") ? "1" : "0";
        if (name.isEmpty() || email.isEmpty()) return fail("error_field_required");
        if (!EMAIL.matcher(email).matches()) return fail("error_email_format");
        String other = uidByEmail.get(email.toLowerCase());
        if (id.isEmpty()) {
            if (role.equals("1") || !PLAN_FREE_ROLES.contains(role)) return fail("user_error_role");
            if (other != null) return fail("user_error_emailexist");
            String temp = randomHex(4);
            Account a = createAccount(c, newId(), s.uid, name, email, md5(temp), role, active, "");
            mail(email, "user_invite", "password", temp, "");
            Map<String, Object> m = ok();
            m.put("id", a.uid);
            return m;
        }
        Account a = accounts.get(id);
        if (a == null || !a.cid.equals(c.cid)) return fail("signin_error_uknown");
        if (other != null && !other.equals(id)) return fail("user_error_emailexist");
        boolean owner = id.equals(c.ownerUid);
        if (!owner && (role.equals("1") || !PLAN_FREE_ROLES.contains(role))) return fail("user_error_role");
        uidByEmail.remove(a.email.toLowerCase());
        a.email = email;
        uidByEmail.put(email.toLowerCase(), id);
        Row u = row(c, "cnpr_users", id);
        u.data.put("name", name);
        u.data.put("email", email);
        if (!owner) { // the account owner keeps role "1" and stays active
            u.data.put("id_role", role);
            u.data.put("active", active);
        }
        u.data.put("db_update", nowDate());
        touch(u);
        Map<String, Object> m = ok();
        m.put("id", id);
        return m;
    }

    static Object createWeb(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        Company c = companies.get(s.cid);
        if (!hasPermission(c, roleOf(accounts.get(s.uid)), "setting_store_web")) return fail("user_error_permission");
        String url = str(q.get("url")).trim().toLowerCase();
        if (!WEB.matcher(url).matches()) return fail("web_error_urlinvalid");
        String owner = webNames.get(url);
        if (owner != null && !owner.equals(c.cid)) return fail("web_error_urlexist");
        String active = str(q.get("active")).equals("0") ? "0" : "1";
        Row store = null;
        Table t = c.tables.get("cnpr_company_store");
        if (t != null && !t.rows.isEmpty()) store = t.rows.values().iterator().next();
        if (store != null) {
            webNames.remove(str(store.data.get("url")));
            store.data.put("url", url);
            store.data.put("active", active);
            store.data.put("db_update", nowDate());
            touch(store);
        } else {
            String now = nowDate();
            LinkedHashMap<String, Object> d = new LinkedHashMap<>();
            d.put("id", newId());
            d.put("id_company", c.cid);
            d.put("id_user", s.uid);
            d.put("url", url);
            d.put("active", active);
            d.put("display_phone", "1");
            d.put("display_address", "1");
            d.put("display_email", "1");
            d.put("display_categories", "1");
            d.put("color_primary", "#3F51B5");
            d.put("color_secundary", "#FF4081");
            d.put("template_web", "basic");
            d.put("social_facebook", "");
            d.put("social_instagram", "");
            d.put("social_twitter", "");
            d.put("social_youtube", "");
            d.put("social_whatsapp", "");
            d.put("order_active", "");
            d.put("order_method", "");
            d.put("stock_display", "");
            d.put("deliver_type", "");
            d.put("deliver_price", "0");
            d.put("deliver_taxes_apply", "0");
            d.put("workinghours", "0");
            d.put("db_date", now);
            d.put("db_update", now);
            putRow(c, "cnpr_company_store", d);
        }
        webNames.put(url, c.cid);
        Map<String, Object> m = ok();
        m.put("url", url);
        return m;
    }

    // ---------------------------------------------------------------- sync

    /** The server id of an uploaded id (differs only when another company already used it). */
    static String resolveId(Company c, String table, String clientId) {
        String a = c.alias.get(table + "|" + clientId);
        return a != null ? a : clientId;
    }

    /**
     * table_name, table_data (text of a JSON array of row objects; one object is taken as a
     * one-row array). Reply: {success, table_name, date, rows:[{id: sent id, id_new: server id}]};
     * the app calls updateId(table, id, id_new) when they differ and then updateSync(table, id_new).
     */
    static Object syncUp(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        Company c = companies.get(s.cid);
        String table = str(q.get("table_name"));
        if (!TABLE.matcher(table).matches()) return fail("signin_error_uknown");
        Object data = q.get("table_data");
        if (data instanceof String) {
            String text = ((String) data).trim();
            if (text.isEmpty()) data = new ArrayList<>();
            else {
                try { data = Json.parse(text); } catch (RuntimeException e) { return fail("signin_error_uknown"); }
            }
        }
        if (data instanceof Map) data = new ArrayList<>(List.of(data));
        if (!(data instanceof List)) return fail("signin_error_uknown");
        List<Object> out = new ArrayList<>();
        Set<String> stockPairs = new LinkedHashSet<>();
        for (Object o : (List<?>) data) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> in = (Map<String, Object>) o;
            String sentId = str(in.get("id"));
            if (sentId.isEmpty()) continue;
            LinkedHashMap<String, Object> ack = new LinkedHashMap<>();
            ack.put("id", sentId);
            String target = str(in.get("table_name")); // of a cnpr_deleted row
            if (serverOwned(table)
                    || (table.equals("cnpr_company") && !sentId.equals(c.cid))
                    || (table.equals("cnpr_users") && (accounts.get(sentId) == null || !accounts.get(sentId).cid.equals(c.cid)))
                    || (table.equals("cnpr_deleted") && !deletable(target))) {
                ack.put("id_new", sentId);
                ack.put("stored", false);
                out.add(ack);
                continue;
            }
            String id = resolveId(c, table, sentId);
            if (id.equals(sentId)) {
                String owner = idOwner.getOrDefault(table, Map.of()).get(sentId);
                if (owner != null && !owner.equals(c.cid)) {
                    id = newId();
                    c.alias.put(table + "|" + sentId, id);
                }
            }
            Row r = row(c, table, id);
            if (r != null && !str(in.get("db_update")).isEmpty() && str(in.get("db_update")).equals(str(r.data.get("db_update")))) {
                // Sent back as it was served (same db_update: not changed on the install since, e.g.
                // the company row the app inserts from the login reply, with its defaults): no change.
                ack.put("id_new", id);
                out.add(ack);
                continue;
            }
            LinkedHashMap<String, Object> d = r == null ? new LinkedHashMap<>() : r.data;
            Set<String> prot = PROTECTED.getOrDefault(table, Set.of());
            String oldWh = str(d.get("id_warehouse")), oldPr = str(d.get("id_product"));
            for (Map.Entry<String, Object> e : in.entrySet()) {
                String k = e.getKey();
                if (k.equals("id") || k.equals("id_company") || k.equals("synced") || k.equals("password") || k.equals("sid")) continue;
                if (prot.contains(k)) continue;
                d.put(k, e.getValue());
            }
            d.put("id", id);
            d.put("id_company", c.cid);
            if (!d.containsKey("id_user")) d.put("id_user", s.uid);
            if (r == null) putRow(c, table, d); else touch(r);
            if (table.equals("cnpr_deleted")) {
                // Other devices delete table_id locally when this row reaches them: name the server id.
                d.put("table_id", resolveId(c, target, str(d.get("table_id"))));
                removeRow(c, target, str(d.get("table_id")));
            }
            if (table.equals("cnpr_warehouse_movements")) {
                stockPairs.add(oldWh + "|" + oldPr);
                stockPairs.add(str(d.get("id_warehouse")) + "|" + str(d.get("id_product")));
            }
            if (table.equals("cnpr_products") && (str(d.get("stock")).equals("1") || str(d.get("stock")).equals("true"))) {
                // A stock-tracked product has its row (quantity 0 until it moves) in each warehouse.
                for (Row w : c.table("cnpr_warehouse").rows.values()) stockPairs.add(str(w.data.get("id")) + "|" + id);
            }
            ack.put("id_new", id);
            out.add(ack);
        }
        for (String p : stockPairs) {
            String[] wp = p.split("\\|", -1);
            recomputeStock(c, wp[0], wp[1]);
        }
        Map<String, Object> m = ok();
        m.put("table_name", table);
        m.put("date", nextStamp());
        m.put("rows", out);
        return m;
    }

    /** The {table: value} map a sync request carries as an object, or as (escaped) JSON text. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> syncMap(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        String text = str(v).trim();
        String[] tries = {text, text.replace("\\\"", "\"").replace("\\\\", "\\"), text.replace("''", "'")};
        for (String t : tries) {
            try {
                Object o = Json.parse(t);
                if (o instanceof Map) return (Map<String, Object>) o;
                if (o instanceof String) {
                    Object o2 = Json.parse((String) o);
                    if (o2 instanceof Map) return (Map<String, Object>) o2;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    static String since(Object v) {
        String s = str(v).trim();
        return (s.equals("null") || s.equals("0")) ? "" : s;
    }

    static int positive(Object v, int dflt) {
        try {
            int n = (int) Double.parseDouble(str(v).trim());
            return n > 0 ? Math.min(n, 5000) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Ids of the company's rows of a table changed after `after` and up to `upTo` ("" = no bound), in a stable order. */
    static List<String> changedIds(Company c, String table, String after, String upTo) {
        List<Map.Entry<String, Row>> list = new ArrayList<>();
        Table t = c.tables.get(table);
        if (t != null) {
            for (Map.Entry<String, Row> e : t.rows.entrySet()) {
                String st = e.getValue().stamp;
                if (!after.isEmpty() && st.compareTo(after) <= 0) continue;
                if (!upTo.isEmpty() && st.compareTo(upTo) > 0) continue;
                list.add(e);
            }
        }
        list.sort((a, b) -> Long.compare(a.getValue().seq, b.getValue().seq));
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Row> e : list) ids.add(e.getKey());
        return ids;
    }

    /**
     * sync (text of {table: last sync date}), all, limit. Reply: {success, date, tables:[{table_name,
     * date, limit, total_page, total}]}. Each table's `date` is the server time of this listing: the
     * app echoes it to down_part, and stores it as the table's last sync date once the run succeeds.
     * all="true" lists every requested table, also those with nothing new (total 0, total_page 1:
     * the app fetches page 1 of each listed table and shows page/total_page as its progress).
     */
    static Object downPaginator(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        Company c = companies.get(s.cid);
        Map<String, Object> sync = syncMap(q.get("sync"));
        if (sync == null) return fail("signin_error_uknown");
        boolean all = str(q.get("all")).equals("true") || str(q.get("all")).equals("1");
        int limit = positive(q.get("limit"), 100);
        String stamp = nextStamp();
        long now = System.currentTimeMillis();
        snapshots.values().removeIf(sn -> now - sn.made > 3_600_000L);
        List<Object> tables = new ArrayList<>();
        for (Map.Entry<String, Object> e : sync.entrySet()) {
            String table = e.getKey();
            if (!TABLE.matcher(table).matches()) continue;
            List<String> ids = changedIds(c, table, since(e.getValue()), "");
            Snapshot sn = new Snapshot();
            sn.stamp = stamp;
            sn.ids = ids;
            sn.made = now;
            snapshots.put(s.sid + "|" + table + "|" + stamp, sn);
            if (!all && ids.isEmpty()) continue;
            LinkedHashMap<String, Object> t = new LinkedHashMap<>();
            t.put("table_name", table);
            t.put("date", stamp);
            t.put("limit", limit);
            t.put("total_page", Math.max(1, (ids.size() + limit - 1) / limit)); // the app fetches page 1 anyway
            t.put("total", ids.size());
            tables.add(t);
        }
        Map<String, Object> m = ok();
        m.put("date", stamp);
        m.put("tables", tables);
        return m;
    }

    /**
     * sync: {table: {date, page, limit}} (object or text). Reply: a JSON array
     * [{table_name, values:[row, ...], page, total_page}]; an error object for a bad session.
     */
    static Object downPart(Map<String, Object> q) {
        Session s = session(q);
        if (s == null) return fail("session_error_invalid");
        Company c = companies.get(s.cid);
        Map<String, Object> sync = syncMap(q.get("sync"));
        if (sync == null) return fail("signin_error_uknown");
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : sync.entrySet()) {
            String table = e.getKey();
            if (!TABLE.matcher(table).matches()) continue;
            Map<String, Object> p = e.getValue() instanceof Map ? cast(e.getValue()) : Map.of("date", e.getValue());
            String date = since(p.get("date"));
            int page = positive(p.get("page"), 1);
            int limit = positive(p.get("limit"), 100);
            Snapshot sn = snapshots.get(s.sid + "|" + table + "|" + date);
            // Without the listing's snapshot (another session, or a restart): every row up to that date.
            List<String> ids = sn != null ? sn.ids : changedIds(c, table, "", date);
            List<Object> values = new ArrayList<>();
            Table t = c.tables.get(table);
            for (int i = (page - 1) * limit; t != null && i < Math.min(ids.size(), (long) page * limit); i++) {
                Row r = t.rows.get(ids.get(i));
                if (r != null) values.add(outRow(r));
            }
            LinkedHashMap<String, Object> o = new LinkedHashMap<>();
            o.put("table_name", table);
            o.put("values", values);
            o.put("page", page);
            o.put("total_page", Math.max(1, (ids.size() + limit - 1) / limit));
            out.add(o);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    /**
     * Sends nothing. Each mail is only appended to outbox with its kind, its single key and value,
     * its language and a date, and the --test-admin path /test/outbox lists it from there. The
     * service this imitates delivers the password-reset and invitation mails to the address in to.
     */
    static void mail(String to, String kind, String key, String value, String lang) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("kind", kind);
        m.put(key, value);
        m.put("lang", lang);
        m.put("date", nowDate());
        outbox.add(m);
    }

    // ---------------------------------------------------------------- TEST-ONLY admin (--test-admin)

    /**
     * TEST ONLY, reachable only when started with --test-admin. Parameters come from the query
     * string, a form body or a JSON body; replies are plain JSON (not Base64).
     *   POST /test/state     cid, state ("" | "blocked" | "suspended")
     *   GET  /test/outbox    [email]    mails it would have sent (password reset, user invitation)
     *   GET  /test/messages  [cid]      contact messages
     *   GET  /test/rows      cid, table rows the server holds for a company's table
     *   GET  /test/account   email      uid, cid, role, active, plan of an account
     */
    static Object handleTest(String path, Map<String, Object> q) {
        switch (path) {
            case "/test/state": {
                Company c = companies.get(str(q.get("cid")));
                String state = str(q.get("state"));
                if (c == null || !(state.isEmpty() || state.equals("blocked") || state.equals("suspended"))) return fail("bad cid or state");
                c.state = state;
                Map<String, Object> m = ok();
                m.put("cid", c.cid);
                m.put("state", c.state);
                return m;
            }
            case "/test/outbox": {
                String email = str(q.get("email"));
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> m : outbox) if (email.isEmpty() || email.equalsIgnoreCase(str(m.get("to")))) l.add(m);
                return l;
            }
            case "/test/messages": {
                String cid = str(q.get("cid"));
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> m : messages) if (cid.isEmpty() || cid.equals(str(m.get("cid")))) l.add(m);
                return l;
            }
            case "/test/rows": {
                Company c = companies.get(str(q.get("cid")));
                if (c == null) return fail("bad cid");
                List<Object> l = new ArrayList<>();
                Table t = c.tables.get(str(q.get("table")));
                if (t != null) for (Row r : t.rows.values()) l.add(r.data);
                return l;
            }
            case "/test/account": {
                String uid = uidByEmail.get(str(q.get("email")).toLowerCase());
                if (uid == null) return fail("signin_error_notexist");
                Account a = accounts.get(uid);
                Map<String, Object> m = ok();
                m.put("uid", a.uid);
                m.put("cid", a.cid);
                m.put("role", roleOf(a));
                m.put("active", userActive(a));
                m.put("plan", PLAN_FREE);
                return m;
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** Reads the app's body: "&data=" + Base64(JSON), Base64 with line breaks and not URL-encoded. */
    static Map<String, Object> decodeRequest(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int k = s.startsWith("data=") ? 0 : s.indexOf("&data=") + 1;
        if (k < 0 || !s.startsWith("data=", k)) return null;
        String v = s.substring(k + 5);
        int amp = v.indexOf('&');
        if (amp >= 0) v = v.substring(0, amp);
        if (v.indexOf('%') >= 0) v = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8);
        v = v.replace(' ', '+').replaceAll("\\s", "");
        try {
            Object o = Json.parse(new String(Base64.getMimeDecoder().decode(v), StandardCharsets.UTF_8));
            return o instanceof Map ? cast(o) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, Object> testParams(HttpExchange ex, byte[] body) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        formInto(m, query);
        String b = new String(body, StandardCharsets.UTF_8).trim();
        if (b.startsWith("{")) {
            try { m.putAll(cast(Json.parse(b))); } catch (RuntimeException ignored) { }
        } else formInto(m, b);
        return m;
    }

    static void formInto(Map<String, Object> m, String form) {
        if (form == null || form.isEmpty()) return;
        for (String part : form.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String val = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(key, val);
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/health")) {
                send(ex, 200, "application/json", Json.write(Map.of("status", "ok")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (testAdmin && path.startsWith("/test/")) {
                Object r;
                synchronized (LOCK) { r = handleTest(path, testParams(ex, body)); }
                if (r == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json", Json.write(r).getBytes(StandardCharsets.UTF_8));
                if (verbose) System.out.println(method + " " + path + " (test)");
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("POST")) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> q = decodeRequest(body);
            if (q == null) {
                send(ex, 400, "text/plain", "body must be &data=<Base64 of a JSON object>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object r;
            synchronized (LOCK) { r = handleApi(path, q); }
            if (r == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = r instanceof String ? (String) r : Json.write(r);
            if (verbose) System.out.println(method + " " + path + " <- " + Json.write(q) + "\n    -> " + (text.length() > 600 ? text.substring(0, 600) + "..." : text));
            send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        for (String a : args) {
            if (a.equals("--test-admin")) testAdmin = true;
            else if (a.equals("-v")) verbose = true;
            else port = Integer.parseInt(a);
        }
        String ksPath = System.getProperty("pos.server.keystore");
        if (ksPath == null) ksPath = new File("stubs/server/localhost.p12").exists() ? "stubs/server/localhost.p12" : "localhost.p12";
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ksPath)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", PosServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("PosServer (stand-in) listening on https://127.0.0.1:" + port + (testAdmin ? " with TEST-ONLY admin paths /test/*" : ""));
    }

    // ---------------------------------------------------------------- helpers

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Json.Num) return ((Json.Num) o).text;
        return o.toString();
    }

    static String strOr(Object o, String dflt) {
        String s = str(o);
        return s.isEmpty() ? dflt : s;
    }

    /** A tiny JSON reader/writer: objects are LinkedHashMap, arrays ArrayList, numbers Num (kept as written). */
    static final class Json {
        static final class Num {
            final String text;
            Num(String text) { this.text = text; }
            @Override public String toString() { return text; }
        }

        static Object parse(String s) {
            Json p = new Json(s);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw p.error("trailing text");
            return v;
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object o) {
            if (o == null) sb.append("null");
            else if (o instanceof String) quote(sb, (String) o);
            else if (o instanceof Boolean || o instanceof Num || o instanceof Integer || o instanceof Long) sb.append(o);
            else if (o instanceof Number) sb.append(new BigDecimal(o.toString()).toPlainString());
            else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof Iterable) {
                sb.append('[');
                boolean first = true;
                for (Iterator<?> it = ((Iterable<?>) o).iterator(); it.hasNext(); ) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, it.next());
                }
                sb.append(']');
            } else quote(sb, o.toString());
        }

        static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }

        final String s;
        int i;

        Json(String s) { this.s = s; }

        IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            if (i >= s.length()) throw error("end of text");
            char ch = s.charAt(i);
            if (ch == '{') {
                i++;
                LinkedHashMap<String, Object> m = new LinkedHashMap<>();
                ws();
                if (peek('}')) { i++; return m; }
                while (true) {
                    ws();
                    if (!peek('"')) throw error("key expected");
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (peek(',')) { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (ch == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (peek(']')) { i++; return l; }
                while (true) {
                    ws();
                    l.add(value());
                    ws();
                    if (peek(',')) { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (ch == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw error("value expected");
            String t = s.substring(st, i);
            try { new BigDecimal(t); } catch (NumberFormatException e) { throw error("bad number"); }
            return new Num(t);
        }

        boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }

        void expect(char c) {
            if (!peek(c)) throw error("'" + c + "' expected");
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char ch = s.charAt(i++);
                if (ch == '"') return sb.toString();
                if (ch != '\\') { sb.append(ch); continue; }
                if (i >= s.length()) throw error("bad escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }
    }
}
