/*
 * Robolectric smoke test that seeds a signed-up session with a product, an open and a finished
 * sale, a cash closing and a small PNG, then builds, for each screen, the intent with the extras
 * its starter sends. It first checks that every activity in the manifest has an entry keyed by its
 * simple class name, then launches each entry with setup() and drains the main looper. Failures
 * are collected, not thrown, so one run reports every screen that crashed with the first lines of
 * its trace.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.models.Payment;
import app.models.Product2;
import app.util.AppDatabaseHelper;
import app.util.SellCart;
import app.util.SessionManager;
import mx.garnevan.cropper.CropHelper;
import mx.garnevan.cropper.CropImageActivity;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Account.Account_PasswordChangeActivity;
import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Inventory.Inventory_MovementActivity;
import mx.garnevan.pos.Activities.PartDownload;
import mx.garnevan.pos.Activities.Products.Products_DiscountsActivity;
import mx.garnevan.pos.Activities.Products.Products_EditActivity;
import mx.garnevan.pos.Activities.Products.Products_EditActivity_CategorySelect;
import mx.garnevan.pos.Activities.Sell.Sell_ClientSelect;
import mx.garnevan.pos.Activities.Sell.Sell_DiscountSelect;
import mx.garnevan.pos.Activities.Sell.Sell_Done;
import mx.garnevan.pos.Activities.Sell.Sell_Payment;
import mx.garnevan.pos.Activities.Sell.Sell_PaymentMultiple;
import mx.garnevan.pos.Activities.Sell.Sell_Taxes;
import mx.garnevan.pos.Activities.Settings.Settings_account_edit;
import mx.garnevan.pos.Activities.Settings.Settings_currency_edit;
import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.Activities.Settings.Settings_printer_edit_selectBTPrinter;
import mx.garnevan.pos.Activities.Settings.Settings_printer_list;
import mx.garnevan.pos.Activities.Settings.Settings_store_edit;
import mx.garnevan.pos.Activities.Settings.Settings_taxes_list;
import mx.garnevan.pos.Activities.Settings.Settings_web_edit;
import mx.garnevan.pos.Activities.Settings.Settings_workinghours_edit;
import mx.garnevan.pos.Activities.Statistics.Statistics_date_select;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_clients;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_credit;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_products;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_sales;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_users;
import mx.garnevan.pos.Activities.StatusActivity;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing_print;
import mx.garnevan.pos.Activities.Transactions.Transactions_filter;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket_cancel;
import mx.garnevan.pos.Activities.Users.Users_add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every Activity of the manifest opens from the intent its starter sends, logged in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opens its own helper for one insert and closes it again; the id comes from getCorrectId
     * applied to the table and the result of insert, as a String the screens take as an extra.
     */
    static String insert(Activity activity, String table, ContentValues values) {
        AppDatabaseHelper db = new AppDatabaseHelper(activity);
        db.open();
        String id = db.getCorrectId(table, db.insert(table, values));
        db.close();
        return id;
    }

    /** A sale as the payment screens save it: done (finished) or not (kept as an open ticket). */
    static String sale(Activity activity, String product, boolean done) {
        // Builds a one-line cart for the given product id and saves it; save returns the ticket id
        // the ticket and sale screens are opened with.
        SellCart cart = new SellCart(activity);
        List<Product2> lines = new ArrayList<>();
        lines.add(new Product2(product, "Cafe", 50, 2, 1, 0, 20));
        cart.setSelectedProducts(lines);
        // A fresh list, so the saved sale has exactly one cash payment of 100.0.
        cart.selected_payments = new ArrayList<>();
        cart.selected_payments.add(new Payment(activity.getString(R.string.payment_cash), 100.0, activity));
        // The same name as the string resource used for the payment label above.
        cart.setPaymentType("payment_cash");
        return cart.save(done);
    }

    /**
     * Extras alternate key and value; Integer, Double and Boolean go to their matching putExtra
     * overload and anything else is cast to String, so a value of another type throws
     * ClassCastException. ("type", 1) puts an int extra, while ("filter_date_selected", "1") puts
     * a String, which decides whether a screen's getIntExtra or getStringExtra finds it.
     */
    static Intent to(Activity from, Class<?> screen, Object... extras) {
        Intent intent = new Intent(from, screen);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
            else if (value instanceof Double) intent.putExtra((String) extras[i], (Double) value);
            else if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        return intent;
    }

    @Test
    public void everyScreenOpensFromItsStartersIntent() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        // main is the logged-in Activity used as the Context for every database write and intent
        // below.
        Activity main = AppFlow.start();
        ContentValues values = new ContentValues();
        values.put("name", "Cafe");
        values.put("price", "50");
        values.put("cost", "20");
        values.put("barcode", "111");
        values.put("unit", 1);
        values.put("active", 1);
        // The product row the sales, the discounts screen and the cart lines point to.
        String product = insert(main, "cnpr_products", values);
        // The open ticket feeds Tickets_ticket; the finished one feeds Sell_Done and both
        // transaction ticket screens.
        String open = sale(main, product, false);
        String done = sale(main, product, true);
        // Both ids must be non-empty before screens are opened with them, or a screen failure
        // could come from a missing row instead.
        assertTrue(!open.isEmpty() && !done.isEmpty());
        ContentValues closing = new ContentValues();
        closing.put("payment_cash", 100.0);
        closing.put("id_user_owner", SessionManager.getValue(main, "uid"));
        // A closing with 100.0 cash owned by the current user; its id opens the cash closing print
        // screen.
        String cashclosing = insert(main, "cnpr_sales_payments_cashclosings", closing);
        File photo = new File(main.getCacheDir(), "photo.png");
        // try-with-resources closes the stream, so the 40×30 PNG is fully written before the
        // cropper reads it.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Today's date in yyyy-MM-dd is used as both ends of the report ranges, which makes each a
        // one-day window.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Insertion order is kept, so screens launch and crashes are reported in the listed order;
        // keys are simple class names, matched against the manifest below.
        Map<String, Intent> screens = new LinkedHashMap<>();
        // The launcher entry as the package manager resolves it, not an explicit class; the launch
        // loop reads its component to find the Activity class.
        screens.put("SplashActivity", main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()));
        screens.put("LanguageActivity", to(main, LanguageActivity.class));
        screens.put("LogInActivity", to(main, LogInActivity.class));
        screens.put("SignInActivity", to(main, SignInActivity.class));
        screens.put("PasswordActivity", to(main, PasswordActivity.class));
        screens.put("MainActivity", to(main, MainActivity.class));
        // The error is passed as a string key and logout as the int 0.
        screens.put("StatusActivity", to(main, StatusActivity.class, "error", "status_error_suspended", "logout", 0));
        screens.put("FullDownload", to(main, FullDownload.class, "next", false));
        screens.put("PartDownload", to(main, PartDownload.class));
        screens.put("ActivityScan", to(main, ActivityScan.class, "fromSell", 1, "scanContinue", 1, "toast", 1));
        screens.put("Account_PasswordChangeActivity", to(main, Account_PasswordChangeActivity.class));
        screens.put("Clients_EditActivity", to(main, Clients_EditActivity.class));
        screens.put("Inventory_MovementActivity", to(main, Inventory_MovementActivity.class, "type", 1));
        screens.put("Products_EditActivity", to(main, Products_EditActivity.class));
        // Empty category name and id, so the screen starts with no category chosen.
        screens.put("Products_EditActivity_CategorySelect", to(main, Products_EditActivity_CategorySelect.class, "category_name", "", "category_id", ""));
        screens.put("Products_DiscountsActivity", to(main, Products_DiscountsActivity.class, "product_id", product));
        screens.put("Sell_ClientSelect", to(main, Sell_ClientSelect.class));
        // The doubles 0.0 and 100.0 go through the Double branch of to, not the int one.
        screens.put("Sell_DiscountSelect", to(main, Sell_DiscountSelect.class, "disc_type", 1, "disc_quant", 0.0, "total", 100.0));
        screens.put("Sell_Taxes", to(main, Sell_Taxes.class));
        screens.put("Sell_Payment", to(main, Sell_Payment.class, "total", 100.0));
        screens.put("Sell_PaymentMultiple", to(main, Sell_PaymentMultiple.class));
        // A total of 100.0 and a residue of 0.0 match the single cash payment saved with the
        // finished sale.
        screens.put("Sell_Done", to(main, Sell_Done.class, "ticket_id", done, "ticket_total", 100.0, "ticket_residue", 0.0));
        screens.put("Settings_account_edit", to(main, Settings_account_edit.class));
        screens.put("Settings_currency_edit", to(main, Settings_currency_edit.class));
        screens.put("Settings_printer_list", to(main, Settings_printer_list.class));
        screens.put("Settings_printer_edit", to(main, Settings_printer_edit.class));
        screens.put("Settings_printer_edit_selectBTPrinter", to(main, Settings_printer_edit_selectBTPrinter.class));
        screens.put("Settings_store_edit", to(main, Settings_store_edit.class));
        screens.put("Settings_taxes_list", to(main, Settings_taxes_list.class));
        screens.put("Settings_web_edit", to(main, Settings_web_edit.class));
        screens.put("Settings_workinghours_edit", to(main, Settings_workinghours_edit.class));
        // Here the date choice is the String "1", while the report screens below take filter_type
        // as an int.
        screens.put("Statistics_date_select", to(main, Statistics_date_select.class, "id_user_owner", "", "filter_date_selected", "1",
                "filter_date_selected1", today, "filter_date_selected2", today));
        screens.put("Statistics_report_sales", to(main, Statistics_report_sales.class, "id_user_owner", "", "filter_type", 1,
                "filter_date_selected1", today, "filter_date_selected2", today));
        screens.put("Statistics_report_products", to(main, Statistics_report_products.class, "id_user_owner", "", "filter_type", 2,
                "filter_date_selected1", today, "filter_date_selected2", today));
        screens.put("Statistics_report_clients", to(main, Statistics_report_clients.class, "id_user_owner", "", "filter_type", 3,
                "filter_date_selected1", today, "filter_date_selected2", today));
        screens.put("Statistics_report_credit", to(main, Statistics_report_credit.class, "filter_type", 3,
                "filter_date_selected1", today, "filter_date_selected2", today));
        // No starter in the project: the extras of its siblings on the statistics screen.
        screens.put("Statistics_report_users", to(main, Statistics_report_users.class, "id_user_owner", "", "filter_type", 4,
                "filter_date_selected1", today, "filter_date_selected2", today));
        screens.put("Suscription_upgrade_free_pro", to(main, Suscription_upgrade_free_pro.class));
        screens.put("Tickets_ticket", to(main, Tickets_ticket.class, "ticket_id", open));
        // A date choice of "5" with empty explicit dates.
        screens.put("Transactions_filter", to(main, Transactions_filter.class, "filter_type_selected", "1", "filter_date_selected", "5",
                "filter_date_selected1", "", "filter_date_selected2", ""));
        screens.put("Transactions_ticket", to(main, Transactions_ticket.class, "ticket_id", done));
        screens.put("Transactions_ticket_cancel", to(main, Transactions_ticket_cancel.class, "ticket_id", done));
        screens.put("Transactions_cashclosing", to(main, Transactions_cashclosing.class));
        screens.put("Transactions_cashclosing_print", to(main, Transactions_cashclosing_print.class, "cashclosing_id", cashclosing));
        // The cropper's intent comes from CropHelper's own builder for the photo's file URI, not
        // from to.
        screens.put("CropImageActivity", CropHelper.activity(Uri.fromFile(photo)).getIntent(main));
        screens.put("Users_add", to(main, Users_add.class));

        // Each declared activity's name is cut after the last dot, so
        // mx.garnevan.pos.Activities.Sell.Sell_Done must appear as Sell_Done; only this direction
        // is checked, so map entries without a manifest entry pass.
        for (ActivityInfo declared : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            assertTrue(declared.name, screens.containsKey(declared.name.substring(declared.name.lastIndexOf('.') + 1)));
        }
        List<String> crashes = new ArrayList<>();
        for (Map.Entry<String, Intent> screen : screens.entrySet()) {
            try {
                // The class is resolved from the intent's component, which also covers the
                // launcher intent; asSubclass fails for a non-Activity class, and that failure is
                // recorded like a crash.
                Class<? extends Activity> type = Class.forName(screen.getValue().getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, screen.getValue()).setup();
                // Runs work the screen posted to the main looper, so crashes in it surface inside
                // this try rather than in a later screen.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                // Keeps the first 8 trace lines joined by newlines, prefixed with the screen key;
                // an empty trace gives just the key and colon.
                crashes.add(screen.getKey() + ": " + trace.toString().lines().limit(8).reduce((a, b) -> a + "\n" + b).orElse(""));
            }
        }
        // Passes only when no screen crashed; otherwise the message lists every crash, separated
        // by blank lines.
        assertEquals(String.join("\n\n", crashes), 0, crashes.size());
    }
}
