/*
 * Drives the transactions screens end to end under Robolectric, starting each test from
 * SellTest.signUp and checking both what the screens show and the rows left in the local tables or
 * on TestServer. Carts are built by the static helpers at the bottom: lines and paidSale fill a
 * cart, and pay settles it and returns the refreshed main screen. transactions, filter, apply,
 * reloaded and open move between the list and its child screens, each handing back the view or
 * activity to use next, so callers reassign main after pay. Screen contents are compared as one
 * string made by texts, which joins shown text with "|" and marks struck-through text with "~".
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.adapters.CashClosingAdapter;
import app.models.CashClosingDetail;
import app.util.AppUtils;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing_print;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;

import static mx.garnevan.pos.SellTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transactions, from the drawer of the main screen after a real sign-up. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /**
     * Free plan: Agua for 10 is paid with 10 and Pan for 5 with 20, so today's single row counts 2
     * sales worth 10 + 5 = 15.
     */
    @Test
    public void historyListsTheDaysSalesAndFiltersThemByDateAndType() throws Exception {
        MainActivity main = SellTest.signUp(null);
        SellTest.product(main, "Agua", "10", "111", 0);
        SellTest.product(main, "Pan", "5", "222", 0);
        SellTest.addBySearch(main, "agua");
        main = pay(main, "10");
        SellTest.addBySearch(main, "pan");
        main = pay(main, "20");

        RecyclerView list = transactions(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // The label is built with the same day pattern the row is expected to show, so the check
        // holds on any run date.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        String latest = texts(item(list, 0));
        assertTrue(latest, latest.startsWith(today + "|2 venta(s)|$15.00|") && latest.endsWith("|$5.00"));
        // The total button only appears once a filter has been applied, as checked below.
        assertEquals(View.GONE, main.findViewById(R.id.btn_total).getVisibility());

        // The free plan offers no week, month, custom range or cash-closing list.
        Activity filter = filter(main);
        assertEquals(View.GONE, filter.findViewById(R.id.filter_date_week).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.filter_date_month).getVisibility());
        // Choosing a custom range still leaves the date fields hidden on this plan.
        filter.findViewById(R.id.filter_date_other).performClick();
        assertEquals(View.GONE, filter.findViewById(R.id.filter_date).getVisibility());
        // Picking the cash-closing type opens the upgrade screen instead of selecting it.
        assertEquals(Suscription_upgrade_free_pro.class, AppFlow.tap(filter, "filter_type_cashclosing").getClass());
        filter.findViewById(R.id.filter_date_yesterday).performClick();
        // Yesterday had no sales, so the list is empty and the total reads zero.
        assertEquals(0, apply(main, filter).getAdapter().getItemCount());
        assertEquals("TOTAL: $0.00", SellTest.text(main, R.id.btn_total));

        filter = filter(main);
        filter.findViewById(R.id.filter_date_today).performClick();
        // With today and the client type, the row carries the count and sum twice: 2 sales
        // totalling 15.
        filter.findViewById(R.id.filter_type_client).performClick();
        list = apply(main, filter);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(today + "|2 venta(s)|$15.00|2 ventas|$15.00", texts(item(list, 0)));
        assertEquals("TOTAL: $15.00", SellTest.text(main, R.id.btn_total));

        // The cash-closing menu item is also held behind the upgrade screen on the free plan.
        shadowOf(main).clickMenuItem(R.id.menu_transaction_cashclosing);
        assertEquals(Suscription_upgrade_free_pro.class, AppFlow.follow(main).getClass());
    }

    /**
     * Cart: Cafe 2 x 50 = 100 and Pan 3 x 10 = 30, subtotal 130; 10% off takes 13, leaving 117;
     * IVA at 16% of 117 is 18.72, total 135.72; paid 100 cash + 50 card = 150, so the change is
     * 150 - 135.72 = 14.28.
     */
    @Test
    public void receiptShowsTheSaleIsSharedAndOnceCancelledIsStruckThroughAndDeleted() throws Exception {
        MainActivity main = SellTest.signUp(null);
        // A client is created and then chosen from the filtered client list, so the receipt names
        // them.
        SellTest.client(main, "Luis", 0, "0");
        SellTest.tax(main, "IVA", "16", 1);
        lines(main, 0);
        Activity select = SellTest.menu(main, R.id.menu_sell_client_add);
        AppFlow.type(select, "client_filter", "luis");
        SellTest.tapRow(select.findViewById(R.id.recycler_client_list), 1);
        SellTest.back(main, select);
        Activity taxes = SellTest.menu(main, R.id.menu_sell_taxes);   // IVA is on: its include is 1
        AppFlow.tap(taxes, "btn_taxes_apply");
        SellTest.back(main, taxes);
        main = pay(main, "100", "50");

        Transactions_ticket ticket = open(main, transactions(main), 0);
        String receipt = texts(ticket.findViewById(R.id.ticket_content));
        // The receipt is compared from "#1" on, so whatever the slip prints above the sale number
        // is ignored.
        assertEquals(receipt, "#1|- TICKET DE COMPRA -|Client: Luis|Address:|Served by: Ana|Cafe|$100.00|2 x $50.00|Pan|$30.00|3 x $10.00|"
                + "Subtotal|$130.00|Discount (10%)|$13.00|IVA (16.0%)|$18.72|$135.72|- Cash|$100.00|- Card|$50.00|= Change|$14.28",
                receipt.substring(receipt.indexOf("#1")));
        share(ticket);

        // Cancelling every line (all start picked on the free plan) strikes the sale through.
        Activity cancel = AppFlow.tap(ticket, "btn_ticket_cancel");
        // Confirming on the cancel screen cancels the whole sale, after which the ticket's button
        // turns into delete.
        confirm(cancel, R.id.btn_ticket_cancel);
        SellTest.back(ticket, cancel);
        assertEquals(main.getString(R.string.btn_delete), SellTest.text(ticket, R.id.btn_ticket_cancel));
        ticket.onBackPressed();
        RecyclerView list = reloaded(main, ticket);
        assertTrue(texts(item(list, 1)).contains("$135.72~"));

        // The cancelled sale is opened again; confirming now deletes it and closes the ticket.
        ticket = open(main, list, 1);
        confirm(ticket, R.id.btn_ticket_cancel);
        assertTrue(ticket.isFinishing());
        reloaded(main, ticket);
        assertEquals("0", row(main, "SELECT count(*) FROM cnpr_sales"));
        // Deleting leaves four payment rows noted as deleted or typed as refunds, none of them
        // still carrying a sale id.
        assertEquals("4|0", row(main, "SELECT count(*), sum(id_sale <> '') FROM cnpr_sales_payments WHERE note = 'Venta eliminada #1' OR type = 'payment_refund'"));
    }

    /**
     * Pan is stock-tracked (panStock 1) with 5 taken in, so selling 3 leaves 2; there is no tax
     * here, so 130 - 13 = 117 is paid exactly.
     */
    @Test
    public void cancellingALineRefundsItReturnsItsStockAndLeavesTheRightTotal() throws Exception {
        MainActivity main = SellTest.signUp(null);
        String pan = lines(main, 1);
        main = pay(main, "117");
        assertEquals("2.0", AppUtils.getCurrentStock(main, AppUtils.getWarehouseId(main), pan));

        Transactions_ticket ticket = open(main, transactions(main), 0);
        Activity cancel = AppFlow.tap(ticket, "btn_ticket_cancel");
        RecyclerView lines = cancel.findViewById(R.id.recycler_products_list);
        assertEquals(3, lines.getAdapter().getItemCount());   // the discount, then Cafe and Pan
        // Every line starts picked; clicking the switch on all but Pan unpicks them, so only Pan's
        // 3 x 10 = 30 is left to cancel.
        for (int i = 0; i < 3; i++) {
            if (!texts(item(lines, i)).contains("|Pan|")) item(lines, i).findViewById(R.id.product_stock_switch).performClick();
        }
        assertEquals(main.getString(R.string.btn_cancel) + ": $30.00", SellTest.text(cancel, R.id.btn_ticket_cancel));
        // Return to stock is turned on before confirming; the check below expects Pan back at 2 +
        // 3 = 5.
        cancel.findViewById(R.id.product_stock_return).performClick();
        confirm(cancel, R.id.btn_ticket_cancel);
        SellTest.back(ticket, cancel);

        assertEquals("5.0", AppUtils.getCurrentStock(main, AppUtils.getWarehouseId(main), pan));
        assertEquals("-30|Devolución #1", row(main, "SELECT total, note FROM cnpr_sales_payments WHERE type = 'payment_refund'"));
        // The sale keeps its discount of 13 taken on the full 130, its total drops by the refund,
        // 117 - 30 = 87, and it is not marked cancelled.
        assertEquals("100|13|87|0", row(main, "SELECT subtotal, discount, total, cancelled FROM cnpr_sales"));
        assertEquals("$87.00", SellTest.text(ticket, R.id.ticket_total));
        // Only the cancelled line is struck through, not the whole sale.
        assertTrue(texts(ticket.findViewById(R.id.ticket_details)).contains("Pan~"));
    }

    @Test
    public void cashClosingTotalsTheOpenPaymentsClosesThemAndSyncs() throws Exception {
        MainActivity main = paidSale();
        shadowOf(main).clickMenuItem(R.id.menu_transaction_cashclosing);
        Activity closing = AppFlow.follow(main);
        // "N/A" means no closing has been made yet.
        assertEquals("N/A", SellTest.text(closing, R.id.date_last));
        assertEquals(totals("$10.00", "$5.00"), texts(closing.findViewById(R.id.recycler_cashclosing_list)));

        // Confirming closes the open payments; the sync screen opens first, and backing out of it
        // reveals the closing's slip.
        confirm(closing, R.id.btn_cashclosing_apply);
        Activity sync = AppFlow.follow(closing);
        assertEquals(FullDownload.class, sync.getClass());   // the closing syncs, then its slip opens
        Activity slip = SellTest.back(closing, sync);
        assertTrue(texts(slip.findViewById(R.id.ticket_content)).contains(totals("$10.00", "$5.00") + "|$15.00"));

        // After closing, the open totals return to zero and the last-closing date is set.
        assertEquals(totals("$0.00", "$0.00"), texts(closing.findViewById(R.id.recycler_cashclosing_list)));
        assertNotEquals("N/A", SellTest.text(closing, R.id.date_last));
        // Both payments of the sale, cash and card, now point to the one closing row.
        assertEquals("2", row(main, "SELECT count(*) FROM cnpr_sales_payments WHERE id_cashclosing = (SELECT id FROM cnpr_sales_payments_cashclosings)"));
        // The server copy of the closing table holds the amounts as plain numbers, without the
        // currency format.
        String server = TestServer.admin("/test/rows", "{\"cid\":\"" + SessionManager.getValue(main, "cid") + "\",\"table\":\"cnpr_sales_payments_cashclosings\"}");
        assertTrue(server, server.contains("\"payment_cash\":\"10\"") && server.contains("\"payment_card\":\"5\""));

        // A sale paid in cash while the screen is open counts in the closing that closes it.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_sell, 0);
        SellTest.idle();
        SellTest.addBySearch(main, "caja");
        main = pay(main, "15");
        confirm(closing, R.id.btn_cashclosing_apply);
        // The join finds the closing that took the payment of 15, and its cash amount is 15.
        assertEquals("15", row(main, "SELECT c.payment_cash FROM cnpr_sales_payments_cashclosings c JOIN cnpr_sales_payments p ON p.id_cashclosing = c.id WHERE p.total = 15"));

        // The adapter's own changes to its amounts show in its fixed rows.
        CashClosingAdapter rows = ((Transactions_cashclosing) closing).cashclosingadapter;
        View list = closing.findViewById(R.id.recycler_cashclosing_list);
        rows.clear();
        assertEquals(totals("$0.00", "$0.00"), texts(list));
        // A card amount of 7 shows in the Card row while the others stay at zero.
        rows.add(new CashClosingDetail("card", "$7.00"));
        assertEquals(totals("$0.00", "$7.00"), texts(list));
    }

    @Test
    public void onAPaidPlanACustomRangeListsTheCashClosingWhoseSlipIsViewedAndShared() throws Exception {
        MainActivity main = paidSale();
        shadowOf(main).clickMenuItem(R.id.menu_transaction_cashclosing);
        Activity closing = AppFlow.follow(main);
        confirm(closing, R.id.btn_cashclosing_apply);
        SellTest.back(closing, AppFlow.follow(closing));

        Activity filter = filter(main);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_date_week).getVisibility());
        filter.findViewById(R.id.filter_type_cashclosing).performClick();
        filter.findViewById(R.id.filter_date_other).performClick();
        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_date).getVisibility());
        // DatePickerDialog months count from 0, so 0 is January and 11 is December: the range is
        // the whole of 2020, before the closing was made, so nothing is listed.
        pickDate(filter, R.id.selectDate1, 2020, 0, 1);
        pickDate(filter, R.id.selectDate2, 2020, 11, 31);
        assertEquals(0, apply(main, filter).getAdapter().getItemCount());

        filter = filter(main);
        // The start date chosen before is kept when the filter is reopened; only the end moves, to
        // 2100, which now takes in the closing.
        assertEquals("2020-01-01", SellTest.text(filter, R.id.selectDate1));
        pickDate(filter, R.id.selectDate2, 2100, 0, 1);
        RecyclerView list = apply(main, filter);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(item(list, 0)).endsWith("|$15.00"));

        // Opening the listed closing shows its print screen with the same totals, 10 + 5 = 15.
        item(list, 0).performClick();
        Activity slip = AppFlow.follow(main);
        assertEquals(Transactions_cashclosing_print.class, slip.getClass());
        assertTrue(texts(slip.findViewById(R.id.ticket_content)).contains(totals("$10.00", "$5.00") + "|$15.00"));
        share(slip);
    }

    // ---- a person's part ----

    /** On a paid plan, one sale of 15 paid 10 in cash and 5 by card; then Transactions. */
    static MainActivity paidSale() throws Exception {
        MainActivity main = SellTest.signUp("2");
        SellTest.product(main, "Caja", "15", "111", 0);
        SellTest.addBySearch(main, "caja");
        main = pay(main, "10", "5");
        // Ends on the transactions list so the caller can use its menu straight away.
        transactions(main);
        return main;
    }

    /** Pays the cart in cash, or in cash and card, then "new sale" back to the main screen. */
    static MainActivity pay(MainActivity main, String cash, String... card) throws Exception {
        // With a card amount, the multiple-payment screen records cash and then card, and only the
        // first card amount is used; otherwise the cash is typed as the single amount.
        Activity pay = AppFlow.tap(main, "btn_sell_make");
        if (card.length > 0) {
            pay = AppFlow.tap(pay, "btn_payment_multiple");
            SellTest.addPayment(pay, R.string.payment_cash, cash);
            SellTest.addPayment(pay, R.string.payment_card, card[0]);
        } else {
            AppFlow.type(pay, "payment_ammount", cash);
        }
        // Total confirms the payment, then new sale returns the main screen, which callers must
        // use from here on.
        return (MainActivity) AppFlow.tap(AppFlow.tap(pay, "btn_payment_total"), "btn_sell_new");
    }

    /** Three Pan (10, stock kept as panStock says, 5 in) and two Cafe (50) in the cart, 10% off. */
    static String lines(MainActivity main, int panStock) throws Exception {
        SellTest.product(main, "Cafe", "50", "111", 0);
        String pan = SellTest.product(main, "Pan", "10", "222", panStock);
        // These 5 units are Pan's only stock, so with panStock 1 a sale of 3 leaves 2.
        SellTest.stockIn(main, pan, "5");
        SellTest.addBySearch(main, "pan");
        SellTest.editLine(main.findViewById(R.id.sell_cart), 0, "3");
        SellTest.addBySearch(main, "cafe");
        SellTest.addBySearch(main, "cafe");
        // The 10% discount is set for the whole cart.
        Activity discount = SellTest.menu(main, R.id.menu_sell_discount);
        AppFlow.type(discount, "discount_quant", "10");
        AppFlow.tap(discount, "btn_discount_save");
        SellTest.back(main, discount);
        return pan;
    }

    /** Drawer → Transactions. */
    static RecyclerView transactions(MainActivity main) throws Exception {
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_transactions, 0);
        AppFlow.follow(main);
        // The list is read from the main screen's own view tree after the drawer action.
        return main.findViewById(R.id.recycler_transactions_list);
    }

    static Activity filter(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_transaction_filter);
        return AppFlow.follow(main);
    }

    static RecyclerView apply(MainActivity main, Activity filter) throws Exception {
        filter.findViewById(R.id.btn_filter_apply).performClick();
        // Applying closes the filter screen; the list is looked up again after the return reloads
        // it.
        return reloaded(main, filter);
    }

    /** A screen the list started returns (request_transaction_filter): the list reloads. */
    static RecyclerView reloaded(MainActivity main, Activity child) throws Exception {
        SellTest.back(main, child);
        return main.findViewById(R.id.recycler_transactions_list);
    }

    static Transactions_ticket open(MainActivity main, RecyclerView list, int position) throws Exception {
        item(list, position).performClick();
        return (Transactions_ticket) AppFlow.follow(main);
    }

    /** Shares the shown slip: storage granted, a chooser with the image. */
    static void share(Activity screen) {
        // The permission is granted on the application before the click, so the share finds it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_ticket_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's wrapped intent must carry a stream extra, the slip's image.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Taps a button that asks first, and answers yes. */
    static void confirm(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        // The latest alert dialog is used, so the button's click must show exactly one
        // confirmation.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellTest.idle();
    }

    static void pickDate(Activity filter, int field, int year, int month, int day) {
        filter.findViewById(field).performClick();
        // The latest dialog is the picker the field's click opened; setting it and pressing OK
        // writes the date into the field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellTest.idle();
    }

    static String totals(String cash, String card) {
        // Fixed row order of the closing totals; credit, other and refunds stay at zero in these
        // tests.
        return "Cash|" + cash + "|Card|" + card + "|Credit|$0.00|Other|$0.00|Refunds|$0.00";
    }

    static View item(RecyclerView list, int position) {
        // Laying the list out first binds its rows; without that, findViewHolderForAdapterPosition
        // gives null for unbound positions.
        SellTest.layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of a view tree joined by "|", a struck-through one marked with "~". */
    static String texts(View view) {
        // Hidden views and all their children add nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Laid out first so its rows exist as children.
        if (view instanceof RecyclerView) SellTest.layout((RecyclerView) view);
        String out = "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Example: a struck-through TextView showing " Pan " gives "Pan~".
            out = text.getText().toString().trim() + ((text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "~" : "");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = texts(((ViewGroup) view).getChildAt(i));
            // Empty children are skipped, so no doubled "|" separators appear.
            if (!inner.isEmpty()) out += (out.isEmpty() ? "" : "|") + inner;
        }
        return out;
    }
}
