/*
 * Robolectric tests that sell as a person would, starting each time from a fresh sign-up and the
 * app started again. Products, stock, tiers, clients and taxes go straight into the app's database
 * in the shape its own screens save them. The test then drives the Sell screen by tapping views,
 * toolbar menus and dialog buttons. Each screen a tap starts is picked up with AppFlow.follow, and
 * its result is handed back by hand through back. The helpers idle the main looper after each tap
 * so that posted work has run before anything is checked. At the end, row reads the saved sale
 * back out of the same database with plain SQL.
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.fragments.SellFragment;
import app.fragments.TicketsFragment;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Sell.Sell_Done;
import mx.garnevan.pos.Activities.Sell.Sell_Payment;
import mx.garnevan.pos.Activities.Sell.Sell_PaymentMultiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selling, from the Sell screen that MainActivity opens on after a real sign-up. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

    @Test
    public void buildASaleByBrowsingSearchingScanningAndEditingLines() throws Exception {
        // The free plan is in force here; signUp only switches plans when given "2".
        MainActivity main = signUp(null);
        // Both products pass 0 for stock, so they can be added to the cart without any warehouse
        // rows. The cash test passes 1 instead and gets a stock check.
        product(main, "Agua", "10", "111", 0);
        product(main, "Banana", "25", "222", 0);
        SellFragment sell = main.fragment_sell;

        // Browse: both products, as a list, then as a grid.
        click(main, "sell_viewlist");
        // The same RecyclerView is used in both layouts; only the span count of its
        // GridLayoutManager changes between them.
        RecyclerView list = main.findViewById(R.id.sell_product_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        click(main, "sell_list");
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Tapping Agua (10) twice gives 20 in the cart.
        tapRow(list, 0);
        tapRow(list, 0);
        click(main, "btn_sell_product_hide");

        // Search: the typed words filter the list; picking a product closes the search.
        click(main, "sell_search");
        AppFlow.type(main, "sell_product_filter", "bana");
        // Only Banana matches "bana", so it is row 0 of the filtered list.
        assertEquals(1, list.getAdapter().getItemCount());
        tapRow(list, 0);
        RecyclerView cart = main.findViewById(R.id.sell_cart);
        // There are two lines and not three: the second tap on Agua raised the quantity of the
        // line already there. Agua 2 × 10 + Banana 25 = 45.
        assertEquals(2, cart.getAdapter().getItemCount());
        assertEquals(45.0, sell.grant_total, 0.001);

        // Scan: the camera's Result goes to ActivityScan's handler, which returns the code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityScan scan = (ActivityScan) AppFlow.tap(main, "sell_scan");
        // "111" is Agua's barcode, so the code the scan returns adds one more Agua: 45 + 10 = 55.
        scan.handleResult(new Result("111", null, null, BarcodeFormat.EAN_13));
        back(main, scan);
        assertEquals(55.0, sell.grant_total, 0.001);

        // A line's dialog changes its quantity or removes it.
        editLine(cart, 0, "5");
        assertEquals(75.0, sell.grant_total, 0.001);
        // Row 1 is Banana. The neutral button of its dialog removes the line: 75 − 25 = 50.
        tapRow(cart, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, cart.getAdapter().getItemCount());
        // The visible total is compared through AppUtils.getMoneyFormat, so the check holds
        // whatever currency format the account has.
        assertEquals(AppUtils.getMoneyFormat("50", main), text(main, R.id.sell_total));
    }

    @Test
    public void clientDiscountAndTaxesApplyToTheTotalAndAreSaved() throws Exception {
        MainActivity main = signUp(null);
        String agua = product(main, "Agua", "100", "111", 0);
        // The tier takes 10 off when 2 are bought. The grand total of 200 below (2 × 100) shows
        // that it is not applied on the free plan.
        tier(main, agua, "2", "10");
        client(main, "Ana Lopez", 0, "0");
        client(main, "Beto", 0, "0");
        // IVA has include 1, so the sale's taxes screen starts with it switched on; Extra has 0,
        // so it starts off.
        tax(main, "IVA", "16", 1);
        tax(main, "Extra", "5", 0);
        addBySearch(main, "agua");
        addBySearch(main, "agua");
        assertEquals("quantity tiers are for paid plans", 200.0, main.fragment_sell.grant_total, 0.001);

        Activity select = menu(main, R.id.menu_sell_client_add);
        AppFlow.type(select, "client_filter", "ana");
        RecyclerView clients = select.findViewById(R.id.recycler_client_list);
        // Only Ana Lopez matches "ana", yet the list holds two rows. Position 1 is the client, as
        // it is in the credit test where Carla is the only client.
        assertEquals(2, clients.getAdapter().getItemCount());
        tapRow(clients, 1);
        back(main, select);
        assertEquals("Ana Lopez", main.fragment_sell.selectedClient.getName());

        Activity discount = menu(main, R.id.menu_sell_discount);
        AppFlow.type(discount, "discount_quant", "10");
        // A 10 % discount on 200 takes off 20, and the screen shows 180 before the discount is
        // saved.
        assertEquals(AppUtils.getMoneyFormat("180", main), text(discount, R.id.discount_ammount));
        AppFlow.tap(discount, "btn_discount_save");
        back(main, discount);
        assertEquals(180.0, main.fragment_sell.grant_total, 0.001);

        // Sell_Taxes lists the company's taxes, on as their "include" says; switch "Extra" on too.
        Activity taxes = menu(main, R.id.menu_sell_taxes);
        RecyclerView taxList = taxes.findViewById(R.id.recycler_client_list);
        // The list is laid out so that row 0 has a view holder; without it
        // findViewHolderForAdapterPosition returns null.
        layout(taxList);
        Switch extra = taxList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tax_active);
        assertFalse(extra.isChecked());
        extra.performClick();
        AppFlow.tap(taxes, "btn_taxes_apply");
        back(main, taxes);
        // IVA 16 % and Extra 5 % make 21 % of the discounted 180: 180 + 37.8 = 217.8.
        assertEquals(180 + 180 * 0.21, main.fragment_sell.grant_total, 0.001);

        Activity pay = AppFlow.tap(main, "btn_sell_make");
        // No amount is typed, and the total button still goes straight to Sell_Done.
        assertEquals(Sell_Done.class, AppFlow.tap(pay, "btn_payment_total").getClass());
        // The saved sale keeps the discount as the amount taken off (20), not as the 10 % that was
        // typed.
        assertEquals("Ana Lopez|20|37.8|217.8", row(main, "SELECT (SELECT name FROM cnpr_clients WHERE id = id_client), discount, taxes, total FROM cnpr_sales"));
        // Each tax is saved on the discounted base: 5 % of 180 = 9.0 and 16 % of 180 = 28.8. The
        // inner ORDER BY makes the concatenation order fixed.
        assertEquals("Extra|9.0,IVA|28.8", row(main, "SELECT group_concat(name || '|' || total) FROM (SELECT name, total FROM cnpr_sales_taxes ORDER BY name)"));
    }

    @Test
    public void aFixedDiscountLargerThanTheTaxedLinesLeavesNoNegativeTax() throws Exception {
        MainActivity main = signUp(null);
        product(main, "Agua", "50", "111", 0);
        String pan = product(main, "Pan", "150", "222", 0);
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        // Only Pan is switched off for taxes, so IVA can apply to Agua's 50 alone. The id goes in
        // as a bound argument.
        db.getWritableDatabase().execSQL("UPDATE cnpr_products SET taxes_apply = 0 WHERE id = ?", new Object[]{pan});
        db.close();
        tax(main, "IVA", "16", 1);
        addBySearch(main, "agua");
        addBySearch(main, "pan");
        Activity taxes = menu(main, R.id.menu_sell_taxes); // IVA on, as its "include" says
        AppFlow.tap(taxes, "btn_taxes_apply");
        back(main, taxes);

        Activity discount = menu(main, R.id.menu_sell_discount);
        click(discount, "discount_type"); // off: an amount
        AppFlow.type(discount, "discount_quant", "100");
        AppFlow.tap(discount, "btn_discount_save");
        back(main, discount);
        // The subtotal is 200, and the fixed discount of 100 is larger than the taxed 50. The
        // expected 100 is 200 − 100 with no tax added to it and none taken away from it.
        assertEquals(AppUtils.getMoneyFormat("100", main), text(main, R.id.sell_total));
    }

    @Test
    public void payInCashSavesTheSaleLowersTheStockAndShowsTheChange() throws Exception {
        MainActivity main = signUp(null);
        // Stock flag 1, unlike the other tests, so this product's quantity is checked against the
        // warehouse.
        String agua = product(main, "Agua", "40", "111", 1);
        stockIn(main, agua, "5");
        addBySearch(main, "agua");
        RecyclerView cart = main.findViewById(R.id.sell_cart);
        editLine(cart, 0, "6");
        // 6 is more than the 5 taken in, so the app shows the insufficient-stock toast. The next
        // edit, to 2, then succeeds.
        assertEquals(main.getString(R.string.error_unsifficient_stock_due), ShadowToast.getTextOfLatestToast());
        editLine(cart, 0, "2");

        Activity pay = AppFlow.tap(main, "btn_sell_make");
        // 2 × 40 = 80.
        assertEquals(AppUtils.getMoneyFormat("80", main), text(pay, R.id.payment_total));
        assertEquals("free plan: no saving for later", View.GONE, pay.findViewById(R.id.btn_payment_save).getVisibility());
        AppFlow.type(pay, "payment_ammount", "100");
        Activity done = AppFlow.tap(pay, "btn_payment_total");
        assertEquals(Sell_Done.class, done.getClass());
        // 100 paid against 80 leaves 20 in change.
        assertTrue(text(done, R.id.payment_residue).endsWith(AppUtils.getMoneyFormat("20", main)));
        done.onBackPressed();
        assertTrue("back leaves the done screen for the main screen", done.isFinishing());

        assertEquals("1|80|payment_cash", row(main, "SELECT done, total, payment_type FROM cnpr_sales"));
        assertEquals("Agua|2|80", row(main, "SELECT name, quantity, total FROM cnpr_sales_details"));
        // The change is saved as its own payment, payment_back of −20, next to the cash 100; the
        // two sum to the sale's 80.
        assertEquals("payment_back|-20.0,payment_cash|100.0", row(main, "SELECT group_concat(type || '|' || total) FROM (SELECT type, total FROM cnpr_sales_payments ORDER BY type)"));
        // The warehouse had 5 and 2 were sold, leaving 3.0.
        assertEquals("3.0", AppUtils.getCurrentStock(main, AppUtils.getWarehouseId(main), agua));
    }

    @Test
    public void splitPaymentsKeepCreditWithinTheClientsLimit() throws Exception {
        MainActivity main = signUp(null);
        product(main, "Caja", "100", "111", 0);
        // Carla can buy on credit, up to 50.
        client(main, "Carla", 1, "50");
        addBySearch(main, "caja");
        Activity select = menu(main, R.id.menu_sell_client_add);
        // Carla is the only client, yet she sits at position 1 of the list.
        tapRow(select.findViewById(R.id.recycler_client_list), 1);
        back(main, select);

        Activity pay = AppFlow.tap(main, "btn_sell_make");
        Sell_PaymentMultiple multiple = (Sell_PaymentMultiple) AppFlow.tap(pay, "btn_payment_multiple");
        addPayment(multiple, R.string.payment_credit, "70");
        addPayment(multiple, R.string.payment_cash, "30");
        AppFlow.tap(multiple, "btn_payment_total");
        // 70 on credit is over Carla's limit of 50, so the sale is refused.
        assertEquals("Crédito de cliente insuficiente", ShadowToast.getTextOfLatestToast());

        RecyclerView payments = multiple.findViewById(R.id.recycler_payment_list);
        tapRow(payments, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 is the credit payment. Its dialog's first EditText holds the amount, and it is
        // lowered to the limit.
        firstEditText(shadowOf(edit).getView()).setText("50");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addPayment(multiple, R.string.payment_card, "20");
        // 50 credit + 30 cash + 20 card = 100, the whole price, so the sale goes through.
        assertEquals(Sell_Done.class, AppFlow.tap(multiple, "btn_payment_total").getClass());

        assertEquals("payment_card|20.0,payment_cash|30.0,payment_credit|50.0", row(main, "SELECT group_concat(type || '|' || total) FROM (SELECT type, total FROM cnpr_sales_payments ORDER BY type)"));
        // The credit row records the 50 owed and 0 paid.
        assertEquals("Carla|50|0", row(main, "SELECT (SELECT name FROM cnpr_clients WHERE id = id_client), total, paid FROM cnpr_clients_credit"));
    }

    @Test
    public void onAPaidPlanTiersApplyAndASaleIsSavedForLaterWithItsSchedule() throws Exception {
        // Paid plan: both the tier and saving for later are open here.
        MainActivity main = signUp("2");
        String agua = product(main, "Agua", "50", "111", 0);
        tier(main, agua, "2", "10");
        addBySearch(main, "agua");
        addBySearch(main, "agua");
        // With the tier applied, 2 × 50 = 100 minus 10 gives 90.
        assertEquals(90.0, main.fragment_sell.grant_total, 0.001);

        Activity pay = AppFlow.tap(main, "btn_sell_make");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_payment_save).getVisibility());
        Activity multiple = AppFlow.tap(pay, "btn_payment_multiple");
        AppFlow.tap(multiple, "btn_payment_save");
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The save dialog's EditTexts, found depth-first: 0 is the note, 1 the date, 2 the hour.
        List<EditText> fields = editTexts(shadowOf(save).getView(), new ArrayList<>());
        fields.get(0).setText("Recoger");
        ((Switch) ((ViewGroup) shadowOf(save).getView()).getChildAt(2)).performClick();
        // The switch that is clicked just before this is child 2 of the dialog content; the date
        // and hour are filled in after it.
        fields.get(1).setText("2030-01-15");
        fields.get(2).setText("10:30");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The multiple-payment screen's result reaches the main screen as if it came from the
        // payment screen that forwarded it, so pay's intent is the one passed.
        back(main, multiple, pay);

        TicketsFragment tickets = main.fragment_tickets;
        assertEquals(1, tickets.recycler_transactions.getAdapter().getItemCount());
        // done 0 marks the sale as kept for later. The detail's discount of 10 is the tier's.
        assertEquals("0|Recoger|2030-01-15|10:30|10", row(main, "SELECT done, due_note, schedule_date, schedule_hour, (SELECT discount FROM cnpr_sales_details) FROM cnpr_sales"));
    }

    // ---- a person's part ----

    /**
     * A new account, then the app started again from its launcher: its sync (FullDownload) brings
     * the company's rows down, the role's permissions among them; a plan "2" is set by the test.
     */
    static MainActivity signUp(String plan) throws Exception {
        // The activity that sign-up returns is needed only to switch the plan; the test goes on
        // with the new MainActivity that start returns.
        Activity main = AppFlow.signUp(AppFlow.newEmail(), "secret123");
        if ("2".equals(plan)) AppFlow.paidPlan(main);
        return (MainActivity) AppFlow.start();
    }

    /** Taps an item of the toolbar's menu that the screen shows. */
    static Activity menu(Activity activity, int itemId) throws Exception {
        // The toolbar is looked for in the whole decor view, because some screens use their own
        // Toolbar and others the window's action bar.
        Menu menu = toolbar(activity.getWindow().getDecorView()).getMenu();
        // Asserting visibility first makes the test fail when the plan or permissions hide the
        // item, rather than running its action regardless.
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        return AppFlow.follow(activity);
    }

    static void idle() {
        // Runs the tasks waiting on the main looper, so that work posted by listeners is done
        // before the test carries on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap that stays on the same screen. */
    static void click(Activity activity, String viewId) {
        // AppFlow.id turns the resource name into its id.
        activity.findViewById(AppFlow.id(viewId)).performClick();
        idle();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static void layout(RecyclerView list) {
        // A fixed 720 × 1280 exact measure and layout makes the RecyclerView bind its visible
        // rows. Without it, the view holders looked up afterwards are null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /** Taps a row of a list: its card when it has one, else the row. */
    static void tapRow(RecyclerView list, int position) {
        layout(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Some rows take the tap on an inner card view and not on the row itself.
        View card = row.findViewById(R.id.cardview);
        (card != null ? card : row).performClick();
        idle();
    }

    static void addBySearch(Activity main, String words) {
        click(main, "sell_search");
        AppFlow.type(main, "sell_product_filter", words);
        // Relies on the filter putting the wanted product at position 0.
        tapRow(main.findViewById(R.id.sell_product_list), 0);
    }

    static void editLine(RecyclerView cart, int position, String quantity) {
        tapRow(cart, position);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The quantity field is the first EditText in the line's dialog.
        firstEditText(shadowOf(edit).getView()).setText(quantity);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void addPayment(Activity multiple, int type, String amount) throws Exception {
        menu(multiple, R.id.menu_payment_add);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = (ViewGroup) shadowOf(add).getView();
        // The payment type Spinner is child 0 of the dialog content.
        Spinner types = (Spinner) content.getChildAt(0);
        for (int i = 0; i < types.getCount(); i++) {
            // Chooses the entry whose label equals the given string. If several entries matched,
            // the last one would end up selected.
            if (types.getItemAtPosition(i).equals(multiple.getString(type))) types.setSelection(i);
        }
        // Fails here when no entry matches, rather than saving a payment of the wrong type.
        assertEquals(multiple.getString(type), types.getSelectedItem());
        firstEditText(content).setText(amount);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands the finished child's result to the activity that started it (or to the one that
     *  started the screen that forwarded it), as the system does. */
    static Activity back(Activity parent, Activity child) throws Exception {
        // The plain case: the child was started by the parent itself.
        return back(parent, child, child);
    }

    static Activity back(Activity parent, Activity child, Activity started) throws Exception {
        // Routes the child's result code and data to the parent under the intent of started, which
        // may be a different screen from child.
        shadowOf(parent).receiveResult(started.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return AppFlow.follow(parent);
    }

    /** The screen's own toolbar or the window's action bar (also a Toolbar under AppCompat). */
    static Toolbar toolbar(View view) {
        // A depth-first walk that returns the first Toolbar found, or null when there is none.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static EditText firstEditText(View view) {
        List<EditText> found = editTexts(view, new ArrayList<>());
        // Returns null when the view has no EditText at all.
        return found.isEmpty() ? null : found.get(0);
    }

    static List<EditText> editTexts(View view, List<EditText> found) {
        // The view itself counts; then its children are walked in order, so the list comes out
        // depth-first.
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    // ---- rows made as the app's own screens make them ----

    /** A product as the product screen saves it (ProductEditInfoFragment). */
    static String product(Activity activity, String name, String price, String barcode, int stock) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("price", price);
        values.put("cost", "0");
        // Left empty, so the product has no category.
        values.put("id_category", "");
        values.put("description", "");
        values.put("barcode", barcode);
        values.put("unit", 1);
        values.put("stock", stock);
        values.put("stock_min", "0");
        values.put("active", 1);
        values.putNull("img");
        // 1 means taxes apply to the product. The discount test sets Pan to 0 afterwards with
        // direct SQL.
        values.put("taxes_apply", 1);
        values.put("web", 0);
        return insert(activity, "cnpr_products", values);
    }

    /** Stock added on the product screen (ProductEditInfoFragment's stock dialog). */
    static void stockIn(Activity activity, String productId, String quantity) {
        // Called before the movement row is inserted, as the product screen's stock dialog does.
        AppUtils.fixStock(activity, productId);
        ContentValues values = new ContentValues();
        values.put("id_warehouse", AppUtils.getWarehouseId(activity));
        values.put("id_product", productId);
        values.put("quantity_in", quantity);
        insert(activity, "cnpr_warehouse_movements", values);
    }

    /** A quantity tier as Products_DiscountsActivity saves it. */
    static void tier(Activity activity, String productId, String quantity, String discount) {
        ContentValues values = new ContentValues();
        values.put("id_product", productId);
        values.put("quantity", quantity);
        values.put("discount", discount);
        insert(activity, "cnpr_products_discount", values);
    }

    /** A client as the client screen saves it (ClientEditInfoFragment). */
    static String client(Activity activity, String name, int creditHas, String creditMax) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", "");
        values.put("phone1", "");
        values.put("phone2", "");
        values.put("address", "");
        values.put("address_lat", "");
        values.put("address_lng", "");
        values.put("legal_id", "");
        values.put("legal_name", "");
        values.put("credit_has", creditHas);
        // The credit limit is stored as the value getDoubleFromMile makes from the string.
        values.put("credit_max", AppUtils.getDoubleFromMile(creditMax));
        values.putNull("img");
        values.put("active", 1);
        return insert(activity, "cnpr_clients", values);
    }

    /** A tax as Settings_taxes_list saves it. */
    static void tax(Activity activity, String name, String value, int include) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("include", include);
        // Every test tax gets type 1.
        values.put("type", 1);
        insert(activity, "cnpr_taxes", values);
    }

    static String insert(Activity activity, String table, ContentValues values) {
        AppDatabaseHelper db = new AppDatabaseHelper(activity);
        db.open();
        // Returns the new row's id as a string. Each call opens and closes its own helper.
        String id = db.insert(table, values);
        db.close();
        return id;
    }

    /** One row of a query as "a|b|c" (what the test reads back; it writes nothing). */
    static String row(Activity activity, String sql) {
        AppDatabaseHelper db = new AppDatabaseHelper(activity);
        db.open();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Fails, with the query as the message, when the query returns no rows.
            assertTrue(sql, c.moveToFirst());
            // Columns are joined with "|". A NULL column comes out as the text "null", because
            // StringBuilder.append does that with a null String.
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
        }
        db.close();
        return out.toString();
    }
}
