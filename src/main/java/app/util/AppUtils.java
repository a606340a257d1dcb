package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.SyncDownPaginatorTask;
import app.api.SyncUpTask;
import app.models.TablePaginator;

/**
 * Shared helpers and settings of the app: server address and sync, local ids and dates, money
 * formats (from the company's currency settings), language, session role/plan/permissions, store
 * and ticket settings, stock, images, text for the printer, and the request codes.
 *
 * Dates in the database (db_date, db_update, due_date, cancelled_date) are UTC
 * "yyyy-MM-dd HH:mm:ss"; the queries turn them into local time with datetime(x,'localtime').
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    // ---------------------------------------------------------------------------------------------
    // Server and sync
    // ---------------------------------------------------------------------------------------------

    /** Base URL of the server (no trailing slash); the system property pos.server.url overrides it. */
    public static String request_url_release = System.getProperty("pos.server.url", "https://localhost:8443");

    /** appConfig.db_version of the local database, set by SplashActivity. */
    public static String version_db = "";

    /**
     * Tables kept in sync with the server, parents before children (so that an id the server
     * re-keys on upload is cascaded to the child rows before they are sent). sys_roles_permissions
     * only comes down.
     */
    public static String[] table_sync = new String[]{
            "cnpr_company",
            "cnpr_company_store",
            "cnpr_company_workinghours",
            "cnpr_users",
            "cnpr_warehouse",
            "cnpr_taxes",
            "cnpr_categories",
            "cnpr_clients",
            "cnpr_products",
            "cnpr_products_discount",
            "cnpr_sales_payments_cashclosings",
            "cnpr_sales",
            "cnpr_sales_details",
            "cnpr_sales_taxes",
            "cnpr_sales_payments",
            "cnpr_clients_credit",
            "cnpr_clients_notes",
            "cnpr_warehouse_movements",
            "cnpr_warehouse_products",
            "cnpr_deleted",
            "sys_roles_permissions"
    };

    /** Tables that are only downloaded (the server owns them). */
    public static String[] table_sync_down_only = new String[]{"sys_roles_permissions", "cnpr_warehouse_products"};

    /** Pages of the download, filled by sync_down_paginator. */
    public static List<TablePaginator> table_paginator = new ArrayList<>();

    /** Rows per page asked of the server on download. */
    public static int sync_down_limit = 100;

    /** Rows per request on upload. */
    public static int sync_up_limit = 50;

    /** Period of the _SyncService timer, in seconds. */
    public static int sync_seconds = 10;

    /** Period of the _SyncService timer on the free plan, in seconds (60 minutes). */
    public static int sync_seconds_free = 3600;

    /** Pause after each automatic sync, in seconds: -1 manual, 30 default, 60, 300, 600, 1200, 1800. */
    public static int sync_seconds_end = 30;

    /**
     * Uploads, table by table, every row of this company with synced = 0 through /api/sync/up
     * (table_name, table_data = JSON array text of the rows, blobs as Base64). The reply is
     * {"success": true, "table_name", "date", "rows": [{"id": <id sent>, "id_new": <id kept by the
     * server>}, ...]}; a row whose id changed is re-keyed locally (AppDatabaseHelper.updateId) and
     * every row acknowledged is marked synced (AppDatabaseHelper.updateSync). Writes
     * "sync_up_date" and "sync_up_success" to the session.
     */
    public static void sync_up(Context context) {
        boolean success = true;
        String cid = SessionManager.getValue(context, "cid");
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try {
            for (String table : table_sync) {
                if (Arrays.asList(table_sync_down_only).contains(table)) continue;
                long last_rowid = 0;
                while (true) {
                    JSONArray rows = new JSONArray();
                    Cursor c = db.getReadableDatabase().rawQuery("SELECT rowid, * FROM " + table + " WHERE synced = 0 AND id_company = ? AND rowid > ? ORDER BY rowid LIMIT " + sync_up_limit,
                            new String[]{cid, String.valueOf(last_rowid)});
                    String[] columns = c.getColumnNames();
                    while (c.moveToNext()) {
                        last_rowid = c.getLong(0);
                        JSONObject row = new JSONObject();
                        for (int i = 1; i < columns.length; i++) {
                            switch (c.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    row.put(columns[i], JSONObject.NULL);
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    row.put(columns[i], Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
                                    break;
                                default:
                                    row.put(columns[i], c.getString(i));
                                    break;
                            }
                        }
                        rows.put(row);
                    }
                    c.close();
                    if (rows.length() == 0) break;

                    String reply = String.valueOf(new SyncUpTask(context).execute(table, rows.toString()).get());
                    JSONObject json = new JSONObject(reply);
                    if (!json.getBoolean("success")) {
                        success = false;
                        break;
                    }
                    JSONArray stored = json.getJSONArray("rows");
                    for (int i = 0; i < stored.length(); i++) {
                        JSONObject item = stored.getJSONObject(i);
                        String id_old = item.getString("id");
                        String id_new = item.getString("id_new");
                        if (!id_new.equals(id_old)) {
                            db.updateId(context, table, id_old, id_new);
                        }
                        db.updateSync(context, table, id_new);
                    }
                    if (rows.length() < sync_up_limit) break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG + "_sync_up", String.valueOf(e.getMessage()));
            success = false;
        }
        db.close();
        SessionManager.setValue(context, "sync_up_date", getCurrentDate(true));
        SessionManager.setValue(context, "sync_up_success", success ? "1" : "0");
    }

    /**
     * Asks /api/sync/down_paginator how many pages each table of table_sync has, sending
     * all = full, limit = sync_down_limit and sync = {table: getLastSync(table)}. The reply is
     * {"success": true, "date", "tables": [{"table_name", "date", "limit", "total_page", "total"},
     * ...]}. Fills table_paginator in table_sync order and returns false when the server can't be
     * reached or refuses.
     *
     * Each table's "date" is the server's time of the listing. The run's drivers (FullDownload,
     * _SyncService) have no hook at their end, so the dates are kept as pending ("sync_pending",
     * with the sync_down_date of that moment) and become the tables' last sync ("sync_last") at
     * the next call, when the run that listed them ended well: sync_down_success "1" and a new
     * sync_down_date (both drivers write that date only on success).
     */
    public static boolean sync_down_paginator(Context context, Boolean full) {
        table_paginator.clear();
        try {
            if (SessionManager.getValue(context, "sync_down_success").equals("1")
                    && !SessionManager.getValue(context, "sync_down_date").equals(SessionManager.getValue(context, "sync_pending_after"))) {
                JSONObject last = new JSONObject(SessionManager.getValue(context, "sync_last").equals("") ? "{}" : SessionManager.getValue(context, "sync_last"));
                JSONObject pending = new JSONObject(SessionManager.getValue(context, "sync_pending").equals("") ? "{}" : SessionManager.getValue(context, "sync_pending"));
                for (java.util.Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    last.put(key, pending.get(key));
                }
                SessionManager.setValue(context, "sync_last", last.toString());
            }
            String reply = String.valueOf(new SyncDownPaginatorTask(context).execute(full, String.valueOf(sync_down_limit)).get());
            JSONObject json = new JSONObject(reply);
            if (!json.getBoolean("success")) return false;
            JSONArray entries = json.getJSONArray("tables");
            final List<String> tables = Arrays.asList(table_sync);
            JSONObject pending = new JSONObject();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String table_name = entry.optString("table_name");
                // Only tables this app knows (each needs a table and a string resource)
                if (!tables.contains(table_name)) continue;
                table_paginator.add(new TablePaginator(table_name, entry.get("date"), entry.get("limit"), entry.getInt("total_page")));
                pending.put(table_name, entry.get("date"));
            }
            SessionManager.setValue(context, "sync_pending", pending.toString());
            SessionManager.setValue(context, "sync_pending_after", SessionManager.getValue(context, "sync_down_date"));
            Collections.sort(table_paginator, new Comparator<TablePaginator>() {
                @Override
                public int compare(TablePaginator a, TablePaginator b) {
                    return tables.indexOf(a.getTable_name()) - tables.indexOf(b.getTable_name());
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG + "_sync_down", String.valueOf(e.getMessage()));
            table_paginator.clear();
            return false;
        }
    }

    /**
     * The server date of the table's last listing whose run ended well (see sync_down_paginator),
     * "" (every row) when there is none yet. Sent to the paginator as the table's last sync.
     */
    public static String getLastSync(Context context, String table) {
        try {
            return new JSONObject(SessionManager.getValue(context, "sync_last")).optString(table);
        } catch (Exception e) {
            return "";
        }
    }

    /** Text made safe to travel as one value: line breaks and other control characters removed. */
    public static String escapeString(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\p{Cntrl}]", "");
    }

    public static boolean haveNetworkConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.e(TAG + "_network", String.valueOf(e.getMessage()));
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Database helpers
    // ---------------------------------------------------------------------------------------------

    /** Tables deleted for good (and logged in cnpr_deleted); the others get active = 0. */
    public static String[] table_delete = new String[]{
            "cnpr_sales",
            "cnpr_sales_details",
            "cnpr_sales_taxes",
            "cnpr_sales_payments",
            "cnpr_categories",
            "cnpr_taxes",
            "cnpr_products_discount",
            "cnpr_clients_notes"
    };

    /** Tables whose rows are not carried over when a new bundled database is merged in. */
    public static String[] table_ignore = new String[]{
            "appConfig",
            "android_metadata",
            "sqlite_sequence",
            "sys_lang",
            "sys_country",
            "sys_currency",
            "sys_printer_brand",
            "sys_paper_type",
            "sys_roles",
            "sys_subscriptions_roles"
    };

    /** A new random row id (32 hex characters). */
    public static String getRandId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" now: in UTC for the database (false), in local time for what is shown
     * to the user, such as the sync dates (true).
     */
    public static String getCurrentDate(boolean local) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (!local) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Largest side of an image stored in the database. */
    public static int picture_max_size = 600;

    /** A picture as bytes for a BLOB column: scaled down to picture_max_size, PNG if it has alpha, else JPEG. */
    public static byte[] getPictureByteOfArray(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap scaled = bitmap;
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max > picture_max_size) {
            float ratio = (float) picture_max_size / max;
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (scaled.hasAlpha()) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        }
        return stream.toByteArray();
    }

    /** The image in img resized to width x height; null when img is not an image. */
    public static byte[] resizeImage(byte[] img, int width, int height) {
        if (img == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        if (bitmap == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Money and numbers (company currency settings)
    // ---------------------------------------------------------------------------------------------

    /** Decimal separator of the company currency: "." or ",". */
    public static String decimal_separator = ".";
    /** Thousands separator: the other one. */
    public static String thousands_separator = ",";
    public static int currency_decimals = 2;
    public static String current_id_currency = "";
    public static String currency_symbol = "$";
    /** Where the symbol goes: "l" left, "r" right, "" none. */
    public static String currency_orientation = "l";
    private static boolean money_loaded = false;

    /**
     * Reloads the money settings from the session company's row of cnpr_company (id_currency,
     * currency_orientation, currency_separator = decimal separator, currency_decimal) and the
     * symbol from sys_currency. Without a company row it keeps pesos: "$" on the left, "." and 2.
     */
    public static void reloadMoneyFormat(Context context) {
        String id_currency = "";
        String orientation = "l";
        String separator = ".";
        int decimals = 2;
        String symbol = "$";
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT COALESCE(id_currency,''), COALESCE(currency_orientation,'l'), COALESCE(currency_separator,'.'), COALESCE(currency_decimal,'2'), " +
                            "COALESCE((SELECT currency_simbol FROM sys_currency WHERE sys_currency.id = cnpr_company.id_currency),'$') FROM cnpr_company WHERE id = ?",
                    new String[]{SessionManager.getValue(context, "cid")});
            if (c.moveToFirst()) {
                id_currency = c.getString(0);
                orientation = c.getString(1);
                separator = c.getString(2);
                try {
                    decimals = Integer.parseInt(c.getString(3).trim());
                } catch (NumberFormatException e) {
                    decimals = 2;
                }
                symbol = c.getString(4);
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG + "_money", String.valueOf(e.getMessage()));
        }
        db.close();
        current_id_currency = id_currency;
        currency_orientation = orientation;
        decimal_separator = separator.equals(",") ? "," : ".";
        thousands_separator = decimal_separator.equals(",") ? "." : ",";
        currency_decimals = Math.max(0, Math.min(4, decimals));
        currency_symbol = symbol;
        money_loaded = true;
    }

    private static final String JAVA_NUMBER = "-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?";

    /**
     * Reads a number written plainly ("1234.5", as stored or as Java writes a double) or in the
     * currency format ("1,234.5" or "1.234,5"); other characters (symbol, spaces) are ignored.
     * With raw true a plainly written number is taken as such first (amounts computed or read
     * from the database). Otherwise, with "," as decimal separator, a lone "." followed by three or
     * four digits is read as thousands grouping (what the inputs show while typing) and any other
     * lone "." as the decimal point. Returns the plain form ("1234.5"), "0" when there is no digit.
     */
    private static String plainNumber(String s, boolean raw) {
        if (s == null) return "0";
        String trimmed = s.trim();
        if (trimmed.matches(JAVA_NUMBER) && (raw || trimmed.matches(".*[eE].*") || !decimal_separator.equals(","))) {
            return new BigDecimal(trimmed).toPlainString();
        }
        boolean negative = trimmed.startsWith("-");
        String t = trimmed.replaceAll("[^0-9.,]", "");
        if (!t.matches(".*[0-9].*")) return "0";
        String dec = decimal_separator;
        String tho = thousands_separator;
        if (dec.equals(",") && !t.contains(",") && t.indexOf('.') >= 0 && t.indexOf('.') == t.lastIndexOf('.')) {
            int after = t.length() - t.indexOf('.') - 1;
            if (after != 3 && after != 4) {
                // plainly written number: the "." is the decimal point
                dec = ".";
                tho = ",";
            }
        }
        t = t.replace(tho, "");
        int first = t.indexOf(dec);
        if (first >= 0) {
            t = t.substring(0, first) + "." + t.substring(first + 1).replace(dec, "");
        }
        if (t.startsWith(".")) t = "0" + t;
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return negative ? "-" + t : t;
    }

    /** Digits of a whole number grouped by thousands: "1234567" -> "1,234,567". */
    public static String formatInteger(String s) {
        if (s == null) return "";
        String sign = s.startsWith("-") ? "-" : "";
        String digits = s.replaceAll("[^0-9]", "").replaceFirst("^0+(?=[0-9])", "");
        StringBuilder out = new StringBuilder();
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            out.append(digits.charAt(i));
            int left = n - i - 1;
            if (left > 0 && left % 3 == 0) out.append(thousands_separator);
        }
        return sign + out.toString();
    }

    /**
     * A plain number in the currency format: whole part grouped by thousands, then the decimals
     * (rounded to the currency's decimals; exactly that many when fixed is true, else as many as
     * given up to it).
     */
    private static String formatPlain(String plain, boolean fixed) {
        BigDecimal value;
        try {
            value = new BigDecimal(plain);
        } catch (NumberFormatException e) {
            value = BigDecimal.ZERO;
        }
        if (fixed || value.scale() > currency_decimals) {
            value = value.setScale(currency_decimals, RoundingMode.HALF_UP);
        }
        String text = value.abs().toPlainString();
        String whole = text;
        String fraction = "";
        int point = text.indexOf('.');
        if (point >= 0) {
            whole = text.substring(0, point);
            fraction = text.substring(point + 1);
        }
        String sign = value.signum() < 0 ? "-" : "";
        return sign + formatInteger(whole) + (fraction.equals("") ? "" : decimal_separator + fraction);
    }

    /** A number with thousands grouping and the currency's decimals: "1234.5" -> "1,234.50". */
    public static String getMileFormat(String s) {
        return formatPlain(plainNumber(s, true), true);
    }

    /**
     * Text for an amount being typed or shown in an input: the whole part grouped by thousands and
     * the decimals as given (at most the currency's decimals; a trailing decimal separator is kept
     * so the user can go on typing). "1234.5" -> "1,234.5", "1234." -> "1,234.", "" -> "".
     */
    public static String getMileFromDouble(String s) {
        if (s == null || s.trim().equals("")) return "";
        String t = s.trim();
        String out = formatPlain(plainNumber(t, false), false);
        if (currency_decimals > 0 && t.endsWith(decimal_separator) && !out.contains(decimal_separator)) {
            out += decimal_separator;
        }
        return out;
    }

    /** As getMileFromDouble(String) for a number: 12.0 -> "12", 1234.5 -> "1,234.5". */
    public static String getMileFromDouble(double d) {
        return formatPlain(new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString(), false);
    }

    /** The number in a plain or currency-formatted text; 0 when there is none. */
    public static double getDoubleFromMile(String s) {
        try {
            return Double.parseDouble(plainNumber(s, false));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An amount in the company's currency: "1234.5" -> "$1,234.50" (or "1.234,50 €"). */
    public static String getMoneyFormat(String amount, Context context) {
        if (!money_loaded && context != null) reloadMoneyFormat(context);
        String number = getMileFormat(amount);
        String sign = "";
        if (number.startsWith("-")) {
            sign = "-";
            number = number.substring(1);
        }
        if (currency_orientation.equals("l")) return sign + currency_symbol + number;
        if (currency_orientation.equals("r")) return sign + number + " " + currency_symbol;
        return sign + number;
    }

    /**
     * A stored date (UTC "yyyy-MM-dd HH:mm:ss") as local date and time in the app's language, e.g.
     * "5 mar. 2024 14:30"; "" for an empty date, the text as given when it is not such a date.
     */
    public static String getLocale(String dbDate) {
        if (dbDate == null || dbDate.trim().equals("")) return "";
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(dbDate.trim());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
        } catch (Exception e) {
            return dbDate;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Inventory and tickets
    // ---------------------------------------------------------------------------------------------

    /**
     * The company's warehouse: the first of cnpr_warehouse (by db_date), or the company id itself
     * when there is none yet (the server creates the default warehouse under that id).
     */
    public static String getWarehouseId(Context context) {
        String cid = SessionManager.getValue(context, "cid");
        String id = dbString(context, "SELECT id FROM cnpr_warehouse WHERE id_company = ? ORDER BY db_date ASC, id ASC LIMIT 1", new String[]{cid});
        return id.equals("") ? cid : id;
    }

    /**
     * Stock of a product in a warehouse, as numeric text: the quantity the server computed
     * (cnpr_warehouse_products) plus the movements not yet uploaded.
     */
    public static String getCurrentStock(Context context, String id_warehouse, String id_product) {
        String cid = SessionManager.getValue(context, "cid");
        String stock = dbString(context, "SELECT COALESCE((SELECT quantity FROM cnpr_warehouse_products WHERE id_company = ? AND id_warehouse = ? AND id_product = ? LIMIT 1),0.0) + " +
                        "COALESCE((SELECT SUM(COALESCE(quantity_in,0) - COALESCE(quantity_out,0)) FROM cnpr_warehouse_movements WHERE synced = 0 AND id_company = ? AND id_warehouse = ? AND id_product = ?),0.0)",
                new String[]{cid, id_warehouse, id_product, cid, id_warehouse, id_product});
        try {
            return String.valueOf(Double.parseDouble(stock));
        } catch (NumberFormatException e) {
            return "0.0";
        }
    }

    /**
     * Makes sure the product has its cnpr_warehouse_products row in the company warehouse (quantity
     * 0, marked synced: the server owns these rows and its row replaces this one), so that the
     * stock queries, which start from that row, count the product's movements.
     */
    public static void fixStock(Context context, String id_product) {
        String cid = SessionManager.getValue(context, "cid");
        String id_warehouse = getWarehouseId(context);
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try {
            SQLiteDatabase sql = db.getWritableDatabase();
            Cursor c = sql.rawQuery("SELECT count(*) FROM cnpr_warehouse_products WHERE id_company = ? AND id_warehouse = ? AND id_product = ?", new String[]{cid, id_warehouse, id_product});
            int count = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            if (count == 0) {
                ContentValues cv = new ContentValues();
                cv.put("id", getRandId());
                cv.put("id_company", cid);
                cv.put("id_warehouse", id_warehouse);
                cv.put("id_product", id_product);
                cv.put("quantity", 0);
                cv.put("db_date", getCurrentDate(false));
                cv.put("synced", 1);
                sql.insert("cnpr_warehouse_products", null, cv);
            }
        } catch (Exception e) {
            Log.e(TAG + "_fixStock", String.valueOf(e.getMessage()));
        }
        db.close();
    }

    /** Next ticket number of the company: the highest num_ticket in cnpr_sales plus one. */
    public static String getNextTicket(Context context) {
        String last = dbString(context, "SELECT COALESCE(MAX(CAST(num_ticket AS INTEGER)),0) FROM cnpr_sales WHERE id_company = ?",
                new String[]{SessionManager.getValue(context, "cid")});
        try {
            return String.valueOf(Long.parseLong(last) + 1);
        } catch (NumberFormatException e) {
            return "1";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Store and ticket settings (cnpr_company of the session)
    // ---------------------------------------------------------------------------------------------

    /** A column of the session company's row; "" when missing or NULL. */
    private static String companyValue(Context context, String column) {
        return dbString(context, "SELECT " + column + " FROM cnpr_company WHERE id = ?", new String[]{SessionManager.getValue(context, "cid")});
    }

    private static boolean companyFlag(Context context, String column) {
        String v = companyValue(context, column);
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** The store name; for a ticket (true) only when the company prints it (ticket_name). */
    public static String getStoreName(Context context, boolean ticket) {
        if (ticket && !companyFlag(context, "ticket_name")) return "";
        return companyValue(context, "name");
    }

    /** The store address when the ticket shows it (ticket_address). */
    public static String getStoreAddress(Context context) {
        return companyFlag(context, "ticket_address") ? companyValue(context, "address") : "";
    }

    /** The store phone when the ticket shows it (ticket_phone). */
    public static String getStorePhone(Context context) {
        return companyFlag(context, "ticket_phone") ? companyValue(context, "phone") : "";
    }

    /** The name of the web store (cnpr_company_store.url), "" when it has none. */
    public static String getStoreWeb(Context context) {
        return dbString(context, "SELECT url FROM cnpr_company_store WHERE id_company = ? AND url IS NOT NULL AND url <> '' ORDER BY db_update DESC LIMIT 1",
                new String[]{SessionManager.getValue(context, "cid")});
    }

    /** The ticket's closing message when the ticket shows it (ticket_message). */
    public static String getTicketMessage(Context context) {
        return companyFlag(context, "ticket_message") ? companyValue(context, "ticket_message_text") : "";
    }

    /** The store logo, size pixels wide, when the ticket shows it (ticket_img); otherwise null. */
    public static Bitmap getStoreLogo(Context context, int size) {
        if (!companyFlag(context, "ticket_img")) return null;
        byte[] img = null;
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT img FROM cnpr_company WHERE id = ?", new String[]{SessionManager.getValue(context, "cid")});
            if (c.moveToFirst() && !c.isNull(0)) img = c.getBlob(0);
            c.close();
        } catch (Exception e) {
            Log.e(TAG + "_logo", String.valueOf(e.getMessage()));
        }
        db.close();
        if (img == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        if (bitmap == null || bitmap.getWidth() == 0) return null;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * size / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, size, height, true);
    }

    public static boolean displayClient(Context context) {
        return companyFlag(context, "ticket_client");
    }

    public static boolean displayClientAddress(Context context) {
        return companyFlag(context, "ticket_client_address");
    }

    public static boolean displayPayment(Context context) {
        return companyFlag(context, "ticket_payment");
    }

    public static boolean displaySeller(Context context) {
        return companyFlag(context, "ticket_seller");
    }

    // ---------------------------------------------------------------------------------------------
    // Session, role, plan, permissions
    // ---------------------------------------------------------------------------------------------

    /** Plan id of the free plan (sys_subscriptions_roles.id_subscription, string sub_1). */
    public static String default_suscription = "1";
    /** Role id of the account owner (sys_roles). */
    public static String default_role = "1";

    /** Plan id of the session's company (cnpr_company.id_subscription); the free plan when unknown. */
    public static String getSuscription(Context context) {
        String sub = companyValue(context, "id_subscription");
        return sub.equals("") ? default_suscription : sub;
    }

    /** Role id of the session's user. */
    public static String getRole(Context context) {
        return SessionManager.getValue(context, "id_role");
    }

    /** Whether the session's role has the permission in the company (sys_roles_permissions value 1). */
    public static boolean hasPermission(Context context, String key) {
        String value = dbString(context, "SELECT value FROM sys_roles_permissions WHERE id_company = ? AND id_role = ? AND permission = ? LIMIT 1",
                new String[]{SessionManager.getValue(context, "cid"), getRole(context), key});
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** Launches counted before the first review request, then between requests. */
    public static int review_first = 10;
    public static int review_every = 50;

    /**
     * Counts the launches of the main screen ("config" prefs, review_count) and says yes on the
     * review_first-th and then every review_every more.
     */
    public static boolean requestReview(Context context) {
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        int count = config.getInt("review_count", 0) + 1;
        config.edit().putInt("review_count", count).commit();
        return count == review_first || (count > review_first && (count - review_first) % review_every == 0);
    }

    /** The company's country (cnpr_company.id_country, a sys_country.id). */
    public static String getIdCountry(Context context) {
        return companyValue(context, "id_country");
    }

    /** Phone prefix of the company's country (sys_country.phone_area). */
    public static String getCountryPhoneArea(Context context) {
        return dbString(context, "SELECT phone_area FROM sys_country WHERE id = ?", new String[]{getIdCountry(context)});
    }

    /** Whether version v1 is the same as or later than v2, comparing dotted numbers: "1.1.56" >= "1.1.9". */
    public static boolean greaterOrEqualThan(String v1, String v2) {
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) return x > y;
        }
        return true;
    }

    private static long versionPart(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.equals("")) return 0;
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Language (sys_lang abbr; the choice is kept in the "config" prefs under "lang")
    // ---------------------------------------------------------------------------------------------

    /** The language the user chose ("es", "en"), "" when none yet. */
    public static String getSelectedLang(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("lang", "");
    }

    /** The device's language when the app has it (sys_lang), else Spanish. */
    public static String getDefaultLang(Context context) {
        Locale device = Resources.getSystem().getConfiguration().locale;
        String lang = device == null ? "" : device.getLanguage();
        if (!lang.equals("") && !dbString(context, "SELECT abbr FROM sys_lang WHERE abbr = ?", new String[]{lang}).equals("")) {
            return lang;
        }
        return "es";
    }

    /**
     * Switches the app to a language given by its abbr or by its name in sys_lang (in any case,
     * as LanguageActivity shows it) and, when save is true, keeps it as the user's choice.
     */
    public static void changeLang(Context context, String lang, boolean save) {
        String abbr = dbString(context, "SELECT abbr FROM sys_lang WHERE upper(abbr) = upper(?) OR upper(lang) = upper(?) LIMIT 1", new String[]{lang, lang});
        if (abbr.equals("")) {
            abbr = lang.trim().toLowerCase(Locale.ROOT);
            String upper = lang.trim().toUpperCase(Locale.ROOT);
            if (upper.equals("ESPAÑOL") || upper.equals("ESPANOL")) abbr = "es";
            if (upper.equals("ENGLISH")) abbr = "en";
        }
        if (save) {
            context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("lang", abbr).commit();
        }
        applyLocale(context, abbr);
    }

    /** Applies the chosen language (or the default one) to the app; called before a screen is drawn. */
    public static void defineLang(Context context) {
        String lang = getSelectedLang(context);
        if (lang.equals("")) lang = getDefaultLang(context);
        applyLocale(context, lang);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, String abbr) {
        Locale locale = new Locale(abbr);
        Locale.setDefault(locale);
        List<Resources> all = new ArrayList<>();
        all.add(context.getResources());
        if (context.getApplicationContext() != null && context.getApplicationContext().getResources() != context.getResources()) {
            all.add(context.getApplicationContext().getResources());
        }
        for (Resources res : all) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------------

    /** The text with accents and tildes removed: "Canción Ñandú" -> "Cancion Nandu". */
    public static String removeAccents(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Text a plain ESC/POS printer can print: accents removed, inverted marks dropped, other
     * characters outside ASCII turned into "?".
     */
    public static String replaceSpecialChar(String s) {
        if (s == null) return "";
        String t = removeAccents(s).replace("¿", "").replace("¡", "").replace("°", "o").replace("€", "EUR");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            out.append(ch < 128 ? ch : '?');
        }
        return out.toString();
    }

    /** The bytes sent to the printer for a text (one byte a character, ISO-8859-1). */
    /** A CSV field: quoted, with its quotes doubled, only when it holds a comma, quote or line break. */
    public static String csvField(String value) {
        String v = String.valueOf(value);
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
            return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    public static byte[] stringABytes(String s) {
        if (s == null) return new byte[0];
        try {
            return s.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** MD5 of the text as 32 lower-case hex digits (how passwords are sent). */
    public static String getMd5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG + "_md5", String.valueOf(e.getMessage()));
            return "";
        }
    }

    /** Colours offered for categories, "#RRGGBB" (screens add the one in use when it is missing). */
    public static ArrayList<String> colors_categories = new ArrayList<>(Arrays.asList(
            "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5",
            "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50",
            "#8BC34A", "#CDDC39", "#FFC107", "#FF9800", "#795548"));

    // ---------------------------------------------------------------------------------------------
    // Small database helper
    // ---------------------------------------------------------------------------------------------

    /** First column of the first row of a query, "" when no row, NULL or error. */
    private static String dbString(Context context, String sql, String[] args) {
        String value = "";
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try {
            Cursor c = db.getReadableDatabase().rawQuery(sql, args);
            if (c.moveToFirst() && !c.isNull(0)) value = c.getString(0);
            c.close();
        } catch (Exception e) {
            Log.e(TAG + "_db", String.valueOf(e.getMessage()));
        }
        db.close();
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // Request codes (distinct, below 0xFFFF, not 0, 200 or 203)
    // ---------------------------------------------------------------------------------------------
    public static Integer request_client_edit = 100;
    public static Integer request_account_edit = 101;
    public static Integer request_inventory_movement = 102;
    public static Integer request_login_google = 103;
    public static Integer request_printer_add = 104;
    public static Integer request_product_discount = 105;
    public static Integer request_product_edit = 106;
    public static Integer request_product_edit_category = 107;
    public static Integer request_product_edit_scan = 108;
    public static Integer request_sell_client_select = 109;
    public static Integer request_sell_discount_select = 110;
    public static Integer request_sell_taxes = 111;
    public static Integer request_sell_payment = 112;
    public static Integer request_sell_save = 113;
    public static Integer request_sell_scan = 114;
    public static Integer request_setting_account = 115;
    public static Integer request_setting_bt_printer = 116;
    public static Integer request_statistics_filter = 117;
    public static Integer request_subscription_change = 118;
    public static Integer request_subscription_change_validate = 119;
    public static Integer request_sync = 120;
    public static Integer request_sync_cashclosing = 121;
    public static Integer request_sync_users = 122;
    public static Integer request_user_edit = 123;
    public static Integer request_transaction_cashclosing = 124;
    public static Integer request_tickets = 125;
    public static Integer request_tickets_sync = 126;
    public static Integer request_transaction_filter = 127;
}
