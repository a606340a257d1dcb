package mx.garnevan.pos;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.models.Client;
import app.models.Payment;
import app.models.Product2;
import app.models.Tax;
import app.util.AppDatabaseHelper;
import app.util.SellCart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: transactions (history and filter, receipt, cancel, delete, cash closing). */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /** A row made through the app's own helper (DBH.insert adds id, company, user and dates). */
    static String insert(Activity a, String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        AppDatabaseHelper db = new AppDatabaseHelper(a);
        db.open();
        String id = db.getCorrectId(table, db.insert(table, cv));
        db.close();
        return id;
    }

    /** A sale closed the way Sell_PaymentMultiple closes it: the cart, its payments, save(true). */
    static String sell(Activity a, Client client, List<Product2> lines, double discountPct, List<Tax> taxes, Payment... payments) {
        SellCart cart = new SellCart(a);
        cart.setSelectedProducts(lines);
        if (client != null) cart.setSelectedClient(client);
        cart.setSelectedDiscount(1, discountPct);
        cart.setSelectedTaxes(taxes);
        cart.selected_payments = new ArrayList<>(Arrays.asList(payments));
        cart.setPaymentType("payment_multiple");
        return cart.save(true);
    }

    static RecyclerView laidOut(View list) {
        RecyclerView recycler = (RecyclerView) list;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    static Activity deliver(Activity parent, Activity child) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult sent;
        do {
            sent = org.robolectric.Shadows.shadowOf(parent).getNextStartedActivityForResult();
        } while (!sent.intent.getComponent().getClassName().equals(child.getClass().getName()));
        org.robolectric.Shadows.shadowOf(parent).receiveResult(sent.intent, org.robolectric.Shadows.shadowOf(child).getResultCode(), org.robolectric.Shadows.shadowOf(child).getResultIntent());
        return AppFlow.follow(parent);
    }

    static void dump(String tag, android.view.ViewGroup g, String indent) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) System.out.println("PROBE " + tag + indent + ((TextView) v).getText() + (v.getVisibility() != View.VISIBLE ? " [hidden]" : "") + ((((TextView) v).getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? " [struck]" : ""));
            else if (v instanceof android.view.ViewGroup) dump(tag, (android.view.ViewGroup) v, indent + " ");
        }
    }

    @Test
    public void probe3() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity first = AppFlow.signUp(AppFlow.newEmail(), "secret12");
        String cid = first.getSharedPreferences("sesion", 0).getString("cid", "");
        System.out.println("PROBE plan " + TestServer.admin("/test/plan", "{\"cid\":\"" + cid + "\",\"plan\":\"2\"}"));
        MainActivity main = (MainActivity) AppFlow.start();
        System.out.println("PROBE sub " + app.util.AppUtils.getSuscription(main));
        String sale = sell(main, null, new ArrayList<>(List.of(new Product2("", "Pan", 10, 3, 1, 0, 2))), 0, new ArrayList<>(),
                new Payment(main.getString(R.string.payment_cash), 20.0, main), new Payment(main.getString(R.string.payment_card), 10.0, main));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_transactions));
        AppFlow.follow(main);
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        Activity filter = AppFlow.follow(main);
        System.out.println("PROBE filter week " + filter.findViewById(R.id.filter_date_week).getVisibility() + " month " + filter.findViewById(R.id.filter_date_month).getVisibility());
        filter.findViewById(R.id.filter_date_other).performClick();
        System.out.println("PROBE filter custom row " + filter.findViewById(R.id.filter_date).getVisibility());
        filter.findViewById(R.id.selectDate1).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("PROBE picker " + picker);
        picker.updateDate(2020, 0, 1);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.follow(filter);
        filter.findViewById(R.id.selectDate2).performClick();
        picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 11, 31);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.follow(filter);
        System.out.println("PROBE dates " + ((TextView) filter.findViewById(R.id.selectDate1)).getText() + " " + ((TextView) filter.findViewById(R.id.selectDate2)).getText());
        AppFlow.tap(filter, "btn_filter_apply");
        deliver(main, filter);
        RecyclerView list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE 2020 rows " + list.getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        filter = AppFlow.follow(main);
        filter.findViewById(R.id.filter_date_week).performClick();
        AppFlow.tap(filter, "btn_filter_apply");
        deliver(main, filter);
        list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE week rows " + list.getAdapter().getItemCount());
        // cash closing
        shadowOf(main).clickMenuItem(R.id.menu_transaction_cashclosing);
        Activity closing = AppFlow.follow(main);
        System.out.println("PROBE closing " + closing.getClass() + " last " + ((TextView) closing.findViewById(R.id.date_last)).getText());
        RecyclerView totals = laidOut(closing.findViewById(R.id.recycler_cashclosing_list));
        dump("totals", totals, "");
        closing.findViewById(R.id.btn_cashclosing_apply).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Activity sync = AppFlow.follow(closing);
        System.out.println("PROBE sync " + sync.getClass() + " finishing " + sync.isFinishing());
        Activity slip = deliver(closing, sync);
        System.out.println("PROBE slip " + slip.getClass());
        dump("slip", (android.view.ViewGroup) slip.findViewById(R.id.ticket_content), "");
        System.out.println("PROBE server " + TestServer.admin("/test/rows", "{\"cid\":\"" + cid + "\",\"table\":\"cnpr_sales_payments_cashclosings\"}"));
        totals = laidOut(closing.findViewById(R.id.recycler_cashclosing_list));
        dump("totals2", totals, "");
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT id, id_cashclosing, type, total, synced FROM cnpr_sales_payments", null)) {
            while (c.moveToNext()) System.out.println("PROBE pay " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT id, synced, payment_cash, payment_card FROM cnpr_sales_payments_cashclosings", null)) {
            while (c.moveToNext()) System.out.println("PROBE cc " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
    }

    public void probe2() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        MainActivity main = (MainActivity) AppFlow.start();
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT * FROM cnpr_company", null)) {
            while (c.moveToNext()) for (int k = 0; k < c.getColumnCount(); k++) if (!c.getColumnName(k).equals("img")) System.out.println("PROBE company " + c.getColumnName(k) + "=" + c.getString(k));
        }
        String client = insert(main, "cnpr_clients", "name", "Luis", "address", "Calle 5");
        String product = insert(main, "cnpr_products", "name", "Cafe", "price", 50, "stock", 1, "cost", 20);
        Product2 cafe = new Product2(product, "Cafe", 50, 2, 1, 1, 20);
        Product2 pan = new Product2("", "Pan", 10, 3, 1, 0, 2);
        Tax iva = new Tax("t1", "IVA", 1, 16, 1);
        iva.setActive(1);
        String sale = sell(main, new Client(client, "Luis", null, 0, "", 0.0, 0), new ArrayList<>(List.of(cafe, pan)), 10, new ArrayList<>(List.of(iva)),
                new Payment(main.getString(R.string.payment_cash), 100.0, main), new Payment(main.getString(R.string.payment_card), 50.0, main));
        System.out.println("PROBE stock after sale " + app.util.AppUtils.getCurrentStock(main, app.util.AppUtils.getWarehouseId(main), product));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_transactions));
        AppFlow.follow(main);
        for (int i = 0; i < main.top_menu.size(); i++) System.out.println("PROBE menu " + main.top_menu.getItem(i).getTitle() + " " + main.top_menu.getItem(i).isVisible());
        RecyclerView list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE rows " + list.getChildCount());
        dump("list", list, "");
        // filter
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        Activity filter = AppFlow.follow(main);
        System.out.println("PROBE filter " + filter.getClass() + " week " + filter.findViewById(R.id.filter_date_week).getVisibility() + " other " + filter.findViewById(R.id.filter_date_other).getVisibility());
        filter.findViewById(R.id.filter_date_yesterday).performClick();
        AppFlow.tap(filter, "btn_filter_apply");
        deliver(main, filter);
        list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE yesterday rows " + list.getChildCount() + " total " + ((TextView) main.findViewById(R.id.btn_total)).getText());
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        filter = AppFlow.follow(main);
        filter.findViewById(R.id.filter_date_today).performClick();
        filter.findViewById(R.id.filter_type_client).performClick();
        AppFlow.tap(filter, "btn_filter_apply");
        deliver(main, filter);
        list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE today/client rows " + list.getChildCount() + " total " + ((TextView) main.findViewById(R.id.btn_total)).getText());
        dump("list2", list, "");
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        filter = AppFlow.follow(main);
        filter.findViewById(R.id.filter_type_ticket).performClick();
        AppFlow.tap(filter, "btn_filter_apply");
        deliver(main, filter);
        list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        // receipt
        list.getChildAt(0).performClick();
        Activity ticket = AppFlow.follow(main);
        System.out.println("PROBE ticket " + ticket.getClass());
        dump("ticket", (android.view.ViewGroup) ticket.findViewById(R.id.ticket_content), "");
        dump("buttons", (android.view.ViewGroup) ticket.findViewById(R.id.ll_btn), "");
        // cancel
        Activity cancel = AppFlow.tap(ticket, "btn_ticket_cancel");
        System.out.println("PROBE cancel " + cancel.getClass());
        RecyclerView lines = laidOut(cancel.findViewById(R.id.recycler_products_list));
        dump("cancel", lines, "");
        dump("cancelbtn", (android.view.ViewGroup) cancel.findViewById(R.id.btn_ticket_cancel).getParent(), "");
        cancel.findViewById(R.id.product_stock_return).performClick();
        cancel.findViewById(R.id.btn_ticket_cancel).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.follow(cancel);
        System.out.println("PROBE cancel finishing " + cancel.isFinishing());
        deliver(ticket, cancel);
        dump("ticket2", (android.view.ViewGroup) ticket.findViewById(R.id.ticket_content), "");
        dump("buttons2", (android.view.ViewGroup) ticket.findViewById(R.id.ll_btn), "");
        System.out.println("PROBE stock after cancel " + app.util.AppUtils.getCurrentStock(main, app.util.AppUtils.getWarehouseId(main), product));
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT type,total,note,id_sale FROM cnpr_sales_payments", null)) {
            while (c.moveToNext()) System.out.println("PROBE pay " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT subtotal,discount,taxes,total,cancelled FROM cnpr_sales", null)) {
            while (c.moveToNext()) System.out.println("PROBE sale " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        // delete
        ticket.findViewById(R.id.btn_ticket_cancel).performClick();
        d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("PROBE dialog " + shadowOf(d).getMessage());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.follow(ticket);
        System.out.println("PROBE ticket finishing " + ticket.isFinishing());
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT type,total,note,id_sale,id_company,db_date FROM cnpr_sales_payments", null)) {
            while (c.moveToNext()) System.out.println("PROBE pay2 " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3)+ " " + c.getString(4)+ " " + c.getString(5));
        }
        deliver(main, ticket);
        list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE list3 adapter " + list.getAdapter().getItemCount() + " children " + list.getChildCount() + " frag " + main.getSupportFragmentManager().getFragments());
        dump("list3", list, "");
        // cash closing on free plan
        shadowOf(main).clickMenuItem(R.id.menu_transaction_cashclosing);
        System.out.println("PROBE cashclosing opens " + AppFlow.follow(main).getClass());
    }

    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        long t0 = System.currentTimeMillis();
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        System.out.println("PROBE signup ms " + (System.currentTimeMillis() - t0));
        MainActivity main = (MainActivity) AppFlow.start();
        System.out.println("PROBE restart ms " + (System.currentTimeMillis() - t0));
        String product = insert(main, "cnpr_products", "name", "Cafe", "price", 50, "stock", 1, "cost", 20);
        Product2 line = new Product2(product, "Cafe", 50, 2, 1, 1, 20);
        Tax iva = new Tax("t1", "IVA", 1, 16, 1);
        iva.setActive(1);
        String sale = sell(main, null, new ArrayList<>(List.of(line)), 10, new ArrayList<>(List.of(iva)),
                new Payment(main.getString(R.string.payment_cash), 200.0, main));
        System.out.println("PROBE sale " + sale);
        System.out.println("PROBE prefs " + main.getSharedPreferences("sesion", 0).getAll());
        try (android.database.Cursor c = new AppDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT id_company, id_role, permission, value FROM sys_roles_permissions", null)) {
            System.out.println("PROBE perms " + c.getCount());
            while (c.moveToNext() && c.getPosition() < 5) System.out.println("PROBE perm " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_transactions));
        AppFlow.follow(main);
        System.out.println("PROBE frags " + main.getSupportFragmentManager().getFragments());
        RecyclerView list = laidOut(main.findViewById(R.id.recycler_transactions_list));
        System.out.println("PROBE rows " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("PROBE row " + ((TextView) row.findViewById(R.id.nav_title)).getText() + " | " + ((TextView) row.findViewById(R.id.transaction_date)).getText() + " | " + ((TextView) row.findViewById(R.id.transaction_total)).getText() + " | " + ((TextView) row.findViewById(R.id.transaction_sales)).getText());
        }
        System.out.println("PROBE total ms " + (System.currentTimeMillis() - t0));
        assertEquals(1, list.getChildCount());
    }
}
