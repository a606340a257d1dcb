/*
 * Drives the statistics screens end to end under Robolectric. ownerWithSales signs up and starts
 * the app again. It then inserts a tax, three products and two clients straight into the database
 * and closes sales through SellCart, so each test begins from the same four sales. Tests open the
 * overview from the drawer and read its cards, open reports by tapping cards, and compare cell
 * texts before and after header taps. sortBy and csv poll the main looper because reports load and
 * share asynchronously. pickRange builds the date selector itself and passes its result back to
 * main.
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.models.Client;
import app.models.Payment;
import app.models.Product2;
import app.util.AppDatabaseHelper;
import app.util.SellCart;
import mx.garnevan.pos.Activities.Statistics.Statistics_date_select;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_clients;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_credit;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_products;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics overview and its reports, from the drawer, on four sales closed through
 * the app's own cart (SellCart, as Sell_PaymentMultiple closes them) after a 16 % tax included by
 * default was added: Luis cash (Cafe x2, Pan x1; the sell screen's cart was already open, so it
 * keeps its empty tax list), Luis credit (Pan x3), Marta cash with 10 % off (Te x10), Luis credit
 * (Cafe x1).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Passed as the cash amount, it puts a whole sale in cash. sell pays min(cash, total), which
     * equals total, and the credit branch needs total > cash, which never holds.
     */
    private static final double ALL = Double.MAX_VALUE;

    @Test
    public void overviewTotalsTheChosenRangeAndUser() throws Exception {
        MainActivity main = ownerWithSales();
        statistics(main);
        // Worked totals: 23.00 (Cafe 2×10 + Pan 3, untaxed) + 10.44 (Pan 3×3 ×1.16) + 83.52 (Te 80
        // less 10 % is 72, ×1.16) + 11.60 (Cafe 10 ×1.16) = 128.56. Te leads at 10×8 = $80.00.
        // Marta's one sale is $83.52. Luis's two credit sales make 10.44 + 11.60 = $22.04.
        assertEquals(Arrays.asList("$128.56", "4", "Te", "$80.00", "Marta", "$83.52", "$0.00", "$22.04"), cards(main));
        assertTrue(shown(main, R.id.cardview_credit));

        // All four sales are dated today, so yesterday's range shows zero and hides the product,
        // client and credit cards.
        Activity select = pickRange(main, R.id.filter_date_yesterday);
        // The free plan offers today and yesterday only.
        assertFalse(shown(select, R.id.filter_date_week) || shown(select, R.id.filter_date_month) || shown(select, R.id.filter_date_other));
        assertEquals(main.getString(R.string.transaction_date_yesterday), text(main, R.id.btn_filter));
        assertEquals("$0.00", text(main, R.id.sales_1));
        assertEquals("0", text(main, R.id.sales_2));
        assertFalse(shown(main, R.id.cardview_products));
        assertFalse(shown(main, R.id.cardview_clients));
        assertFalse(shown(main, R.id.cardview_credit));

        // After the plan changes, the week preset is offered, and its range covers today's four
        // sales again.
        AppFlow.paidPlan(main);
        pickRange(main, R.id.filter_date_week);
        assertEquals("4", text(main, R.id.sales_2));
        assertTrue(shown(main, R.id.cardview_credit));

        // The user selector: "TODOS", then the session's own user; credit covers every user, so it hides.
        AppFlow.pick(main, "dropdown_user", 1);
        // Every sale was closed under the signed-up owner, so the first six cards match the
        // all-users view.
        assertEquals(Arrays.asList("$128.56", "4", "Te", "$80.00", "Marta", "$83.52"), cards(main).subList(0, 6));
        assertFalse(shown(main, R.id.cardview_credit));
    }

    @Test
    public void salesReportShowsEachDayAndSortsByEveryColumn() throws Exception {
        MainActivity main = ownerWithSales();
        statistics(main);
        Statistics_report_sales report = (Statistics_report_sales) AppFlow.tap(main, "cardview_sales");
        // The one day row: 122.00 matches the line sums 23 + 9 + 80 + 10. 8.00 is the 10 % off
        // Te's 80, and 14.56 is 16 % of 9, 72 and 10. 36.00 is the line costs 8 + 1 + 3 + 20 + 4,
        // and 78.00 equals 122 − 8 − 36.
        List<String> day = Arrays.asList(today(), "$128.56", "4", "$122.00", "$8.00", "$14.56", "$36.00", "$78.00");
        assertEquals(Arrays.asList(day), rows(report).subList(1, 2));
        // With a single day there is nothing to reorder, so each column sort, from the last back
        // to the first, must leave that one row unchanged.
        for (int column = 8; column >= 1; column--) {
            sortBy(report, column);
            assertEquals(Arrays.asList(day), rows(report).subList(1, rows(report).size()));
        }
    }

    @Test
    public void productsReportSortsByNameTotalQuantityAndProfit() throws Exception {
        MainActivity main = ownerWithSales();
        statistics(main);
        Statistics_report_products report = (Statistics_report_products) AppFlow.tap(main, "cardview_products");
        // Te is 80 less 10×2 = 60, Cafe is 3×10 = 30 less 3×4 = 18, and Pan is 4×3 = 12 less 4×1 =
        // 8. The default order follows the second column, highest first.
        List<String> te = Arrays.asList("Te", "$80.00", "10.00", "$60.00");
        List<String> cafe = Arrays.asList("Cafe", "$30.00", "3.00", "$18.00");
        List<String> pan = Arrays.asList("Pan", "$12.00", "4.00", "$8.00");
        assertEquals(Arrays.asList(te, cafe, pan), body(report));
        // Column 1 puts the names in ascending order.
        sortBy(report, 1);
        assertEquals(Arrays.asList(cafe, pan, te), body(report));
        // Column 3 orders quantities highest first: 10, 4, 3.
        sortBy(report, 3);
        assertEquals(Arrays.asList(te, pan, cafe), body(report));
        // Column 4 orders 60, 18, 8, which is the same as the default order.
        sortBy(report, 4);
        assertEquals(Arrays.asList(te, cafe, pan), body(report));
    }

    @Test
    public void clientsAndCreditReportsSortByEveryColumn() throws Exception {
        MainActivity main = ownerWithSales();
        // Nora buys twice and leaves 1.00 on credit each time.
        Client nora = client(main, "Nora", 50);
        String te = product(main, "Te verde", 8, 2);
        sell(main, nora, 26.84, 0, line(te, "Te verde", 8, 3, 2));
        sell(main, nora, 26.84, 0, line(te, "Te verde", 8, 3, 2));
        statistics(main);
        Statistics_report_clients clients = (Statistics_report_clients) AppFlow.tap(main, "cardview_clients");
        List<String> marta = Arrays.asList("Marta", "$83.52", "1.00", "N", "0.00", "0.00", "0.00");
        List<String> noraRow = Arrays.asList("Nora", "$55.68", "2.00", "Y", "2.00", "2.00", "0.00");
        List<String> luis = Arrays.asList("Luis", "$45.04", "3.00", "Y", "22.04", "22.04", "0.00");
        // The default order follows the totals, highest first: Marta 83.52, Nora 55.68, then Luis
        // 23 + 10.44 + 11.60 = 45.04.
        assertEquals(Arrays.asList(marta, noraRow, luis), body(clients));
        sortBy(clients, 1);
        assertEquals(Arrays.asList(luis, marta, noraRow), body(clients));
        // Column 3 orders the sale counts 3, 2, 1.
        sortBy(clients, 3);
        assertEquals(Arrays.asList(luis, noraRow, marta), body(clients));
        // Columns 5 and 6 hold the same values in these rows (22.04, 2.00, 0.00), so both sorts
        // give the same order.
        sortBy(clients, 5);
        assertEquals(Arrays.asList(luis, noraRow, marta), body(clients));
        sortBy(clients, 6);
        assertEquals(Arrays.asList(luis, noraRow, marta), body(clients));
        // These two columns are tapped only to check that the sort completes and keeps all three
        // rows.
        for (int column : new int[]{4, 7}) {
            sortBy(clients, column);
            assertEquals(3, body(clients).size());
        }
        // The report is closed before the next card is tapped on main.
        clients.finish();

        Statistics_report_credit credit = (Statistics_report_credit) AppFlow.tap(main, "cardview_credit");
        // Four credit rows: Luis's two sales and Nora's two, each starting with today's date in
        // ISO form.
        assertEquals(4, body(credit).size());
        assertTrue(body(credit).get(0).get(0).startsWith(isoToday()));
        // Column 3 orders the credit amounts 11.60, 10.44, 1.00, 1.00. columns then cuts each row
        // down to cells 1 to 3.
        sortBy(credit, 3);
        assertEquals(Arrays.asList(Arrays.asList("Luis", "11.60", "0.00"), Arrays.asList("Luis", "10.44", "0.00"),
                Arrays.asList("Nora", "1.00", "0.00"), Arrays.asList("Nora", "1.00", "0.00")), columns(body(credit), 1, 4));
        // Column 2 sorts by client name, so the two Luis rows come first.
        sortBy(credit, 2);
        assertEquals(Arrays.asList("Luis", "Luis", "Nora", "Nora"), columns(body(credit), 1, 2).stream().map(r -> r.get(0)).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void reportsExportTheSameRowsAsCsvOnlyOnAPaidPlan() throws Exception {
        MainActivity main = ownerWithSales();
        statistics(main);
        Statistics_report_sales free = (Statistics_report_sales) AppFlow.tap(main, "cardview_sales");
        // On the free plan, the share item is present in the report's menu but hidden.
        assertFalse(free.top_menu.findItem(R.id.menu_share).isVisible());
        free.finish();

        AppFlow.paidPlan(main);
        // After the plan changes, the overview is opened again from a new start.
        main = (MainActivity) AppFlow.start();
        statistics(main);
        Statistics_report_sales sales = (Statistics_report_sales) AppFlow.tap(main, "cardview_sales");
        // CSV lines end with a comma and hold bare numbers, so $122.00 is written as 122 and $8.00
        // as 8.
        assertEquals(Arrays.asList(
                String.join(",", rows(sales).get(0)) + ",",
                today() + ",128.56,4,122,8,14.56,36,78,"), csv(sales, sales.top_menu));
        sales.finish();
        Statistics_report_products products = (Statistics_report_products) AppFlow.tap(main, "cardview_products");
        // The remaining exports are only printed, not checked.
        System.out.println("STAT " + csv(products, products.top_menu));
        products.finish();
        Statistics_report_clients clients = (Statistics_report_clients) AppFlow.tap(main, "cardview_clients");
        System.out.println("STAT " + csv(clients, clients.top_menu));
        clients.finish();
        Statistics_report_credit credit = (Statistics_report_credit) AppFlow.tap(main, "cardview_credit");
        System.out.println("STAT " + csv(credit, credit.top_menu) + body(credit));
    }

    // --- the state the program makes ---

    /** Signs up, starts the app again (its start-up sync brings the permissions) and closes the four sales. */
    private static MainActivity ownerWithSales() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret123");
        MainActivity main = (MainActivity) AppFlow.start();
        ContentValues tax = new ContentValues();
        tax.put("name", "IVA");
        tax.put("value", "16");
        tax.put("include", 1);
        tax.put("type", 1);
        insert(main, "cnpr_taxes", tax);
        String cafe = product(main, "Cafe", 10, 4);
        String pan = product(main, "Pan", 3, 1);
        String te = product(main, "Te", 8, 2);
        Client luis = client(main, "Luis", 100);
        Client marta = client(main, "Marta", 0);
        // Luis pays this sale wholly in cash. The two later Luis sales pass cash 0, so their whole
        // totals go on credit.
        sell(main, luis, ALL, 0, line(cafe, "Cafe", 10, 2, 4), line(pan, "Pan", 3, 1, 1));
        sell(main, luis, 0, 0, line(pan, "Pan", 3, 3, 1));
        sell(main, marta, ALL, 10, line(te, "Te", 8, 10, 2));
        sell(main, luis, 0, 0, line(cafe, "Cafe", 10, 1, 4));
        return main;
    }

    /** A product as ProductEditInfoFragment stores it. */
    private static String product(Activity a, String name, double price, double cost) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // Price and cost are stored as text, so Cafe's price is written as 10.0.
        v.put("price", String.valueOf(price));
        v.put("cost", String.valueOf(cost));
        v.put("unit", 1);
        v.put("stock", 0);
        v.put("active", 1);
        v.putNull("img");
        v.put("taxes_apply", 1);
        return insert(a, "cnpr_products", v);
    }

    /** A client as ClientEditInfoFragment stores it. */
    private static Client client(Activity a, String name, double creditMax) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // A zero limit gives credit_has 0. Marta has it and so shows N in the clients report,
        // while Luis and Nora show Y.
        v.put("credit_has", creditMax > 0 ? 1 : 0);
        v.put("credit_max", creditMax);
        v.putNull("img");
        v.put("active", 1);
        Client c = new Client();
        // The returned Client carries the row id the database gave, which links the sales to that
        // row.
        c.setId(insert(a, "cnpr_clients", v));
        c.setName(name);
        return c;
    }

    private static String insert(Activity a, String table, ContentValues v) {
        AppDatabaseHelper db = new AppDatabaseHelper(a);
        db.open();
        // The helper is opened and closed around each insert, and the returned id is what later
        // lines and sales reference.
        String id = db.insert(table, v);
        db.close();
        return id;
    }

    /** A cart line as SellFragment.addProductWithID builds it. */
    private static Product2 line(String id, String name, double price, double quantity, double cost) {
        Product2 p = new Product2(id, name, price, quantity, 1, 0, cost);
        // Every line is marked taxable, like the products inserted above.
        p.setTaxes_apply(1);
        return p;
    }

    /**
     * Closes a sale as Sell_PaymentMultiple does: the given amount in cash (at most the total) and
     * the rest on the client's credit.
     */
    private static void sell(Activity a, Client client, double cash, double discountPct, Product2... lines) {
        SellCart cart = new SellCart(a);
        cart.setSelectedProducts(new ArrayList<>(Arrays.asList(lines)));
        cart.setSelectedClient(client);
        cart.setSelectedDiscount(1, discountPct);
        // The total is read only after the products, client and discount are set, so it reflects
        // the discount and any tax the cart applies.
        double total = cart.getTotal();
        cart.selected_payments = new ArrayList<>();
        // Cash is capped at the total. With cash 26.84 and total 27.84, cash is 26.84 and credit
        // gets 1.00. With cash 0, no cash payment is added.
        if (Math.min(cash, total) > 0) cart.selected_payments.add(new Payment(a.getString(R.string.payment_cash), Math.min(cash, total), a));
        if (total > cash) cart.selected_payments.add(new Payment(a.getString(R.string.payment_credit), total - cash, a));
        cart.setPaymentType("payment_multiple");
        // An empty value from save(true) fails the test at this point.
        assertFalse(cart.save(true).isEmpty());
    }

    // --- what a person does and sees ---

    private static void statistics(MainActivity main) {
        // Acts as a drawer tap on the statistics item. Idling the main looper then runs the posted
        // work that fills the overview.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_statistics, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the range selector from the overview, picks a preset, applies it and hands the answer back. */
    private static Activity pickRange(MainActivity main, int preset) {
        main.findViewById(R.id.btn_filter).performClick();
        // The selector is started for a result. The same start is also taken off the plain
        // started-activity queue, so later lookups of the next started activity don't return it.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        assertEquals(Statistics_date_select.class.getName(), asked.intent.getComponent().getClassName());
        // The selector is built from the very intent that main sent, then driven like a person
        // would use it.
        Activity select = Robolectric.buildActivity(Statistics_date_select.class, asked.intent).setup().get();
        select.findViewById(preset).performClick();
        select.findViewById(R.id.btn_filter_apply).performClick();
        assertTrue(select.isFinishing());
        // The selector's result code and intent are handed back to main, and idling lets main
        // apply the new range.
        shadowOf(main).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return select;
    }

    private static List<String> cards(Activity main) {
        List<String> values = new ArrayList<>();
        // Card order: sales total and count, top product and its amount, top client and its
        // amount, then the two credit values.
        for (int id : new int[]{R.id.sales_1, R.id.sales_2, R.id.products_1, R.id.products_2, R.id.clients_1, R.id.clients_2, R.id.credit_1, R.id.credit_2}) {
            values.add(text(main, id));
        }
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String today() {
        // Day first, as dates appear in the sales report's rows and its CSV.
        return new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(new java.util.Date());
    }

    private static String isoToday() {
        // Year first, as the credit report's rows begin.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
    }

    /** Taps a column header of a report and waits for the table to load again. */
    private static void sortBy(Activity report, int column) throws Exception {
        TableRow header = (TableRow) ((TableLayout) report.findViewById(R.id.table_layout)).getChildAt(0);
        // The products header maps a column number straight to a child index. In the other reports
        // it sits one earlier, so column 1 is child 0 there.
        int offset = report instanceof Statistics_report_products ? 0 : -1;
        header.getChildAt(column + offset).performClick();
        waitLoaded(report);
        // The header is looked up again after loading rather than reused. The tapped cell must
        // then carry a right-hand compound drawable as its sort mark.
        TextView marked = (TextView) ((TableRow) ((TableLayout) report.findViewById(R.id.table_layout)).getChildAt(0)).getChildAt(column + offset);
        assertTrue(marked.getCompoundDrawables()[2] != null);
    }

    private static void waitLoaded(Activity report) throws Exception {
        // Polls up to 200 × 20 ms, about 4 s, while the loading panel shows. Idling lets posted UI
        // updates run, and the sleep gives background loading time.
        for (int i = 0; i < 200 && report.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(shown(report, R.id.loadingPanel));
    }

    /** Every row of the report table as the texts of its cells (the header first). */
    private static List<List<String>> rows(Activity report) {
        TableLayout table = report.findViewById(R.id.table_layout);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only TextView cells are collected, so other views in a row don't shift the
                // column positions.
                if (row.getChildAt(j) instanceof TextView) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    private static List<List<String>> columns(List<List<String>> rows, int from, int to) {
        List<List<String>> cut = new ArrayList<>();
        // Each subList is a view of the original row over the indexes from, up to but not
        // including to.
        for (List<String> row : rows) cut.add(row.subList(from, to));
        return cut;
    }

    private static List<List<String>> body(Activity report) {
        List<List<String>> rows = rows(report);
        // Drops the header row, which rows puts first.
        return rows.subList(1, rows.size());
    }

    /**
     * Taps the report's share item; as the person, grants storage when asked; returns the lines of
     * the CSV handed to the share chooser (read back through the app's FileProvider).
     */
    private static List<String> csv(Activity report, Menu menu) throws Exception {
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        menu.performIdentifierAction(R.id.menu_share, 0);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage is granted only when the report asked for a permission, and the answer is
        // delivered with request code 1.
        if (shadowOf(report).getLastRequestedPermission() != null) {
            shadowOf(report.getApplication()).grantPermissions(storage);
            report.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult share = null;
        // Waits up to about 4 s for a started activity that is a chooser, discarding any other
        // start it meets.
        for (int i = 0; i < 200 && share == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            share = shadowOf(report).getNextStartedActivityForResult();
            if (share != null && !Intent.ACTION_CHOOSER.equals(share.intent.getAction())) share = null;
        }
        assertNotNull(share);
        // The chooser is started with request code 2 and wraps an ACTION_SEND of text/csv whose
        // stream comes from the app's provider authority.
        assertEquals(2, share.requestCode);
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mx.garnevan.pos.provider", uri.getAuthority());
        try (InputStream in = report.getContentResolver().openInputStream(uri)) {
            // The file is read whole as UTF-8 and split on newlines, so each list element is one
            // CSV line.
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
    }
}
