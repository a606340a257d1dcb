/*
 * Robolectric tests for open orders. An order is stored through SellCart.save(false) as the
 * payment screen's save would, then opened from the drawer's Orders list into Tickets_ticket,
 * where it is either edited and charged or dropped. Sign-up, catalog entries, menu taps, back
 * navigation and SQL row reads come from SellTest's static helpers. Results are checked against
 * cnpr_sales and its detail and tax tables.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.models.Product2;
import app.util.AppUtils;
import app.util.SellCart;
import mx.garnevan.pos.Activities.Sell.Sell_Done;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;

import static mx.garnevan.pos.SellTest.addBySearch;
import static mx.garnevan.pos.SellTest.back;
import static mx.garnevan.pos.SellTest.client;
import static mx.garnevan.pos.SellTest.idle;
import static mx.garnevan.pos.SellTest.menu;
import static mx.garnevan.pos.SellTest.product;
import static mx.garnevan.pos.SellTest.row;
import static mx.garnevan.pos.SellTest.signUp;
import static mx.garnevan.pos.SellTest.tapRow;
import static mx.garnevan.pos.SellTest.tax;
import static mx.garnevan.pos.SellTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Open orders, from the drawer's Orders screen to the order and its payment. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Test
    public void anOpenOrderIsEditedAndCharged() throws Exception {
        MainActivity main = signUp(null);
        String agua = product(main, "Agua", "100", "111", 0);
        product(main, "Pan", "50", "222", 0);
        client(main, "Ana", 0, "0");
        tax(main, "IVA", "16", 1);
        // The order holds one Agua line and carries "Mesa 4" as its note, which the sale later
        // keeps as due_note.
        String order = openOrder(main, agua, "Mesa 4");

        Tickets_ticket ticket = openFromTheList(main);
        RecyclerView cart = ticket.findViewById(R.id.sell_cart);
        assertEquals(1, cart.getAdapter().getItemCount());
        addBySearch(ticket, "pan");
        assertEquals(2, cart.getAdapter().getItemCount());
        // Tapping the first line, Agua, and pressing the dialog's neutral button removes it,
        // leaving only Pan.
        tapRow(cart, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, cart.getAdapter().getItemCount());

        Activity select = menu(ticket, R.id.menu_client_add);
        // Row 1 of the client list is Ana, which the final sale row confirms.
        tapRow(select.findViewById(R.id.recycler_client_list), 1);
        back(ticket, select);
        Activity discount = menu(ticket, R.id.menu_sell_discount);
        discount.findViewById(R.id.discount_type).performClick();
        AppFlow.type(discount, "discount_quant", "10");
        AppFlow.tap(discount, "btn_discount_save");
        back(ticket, discount);
        Activity taxes = menu(ticket, R.id.menu_sell_taxes);
        AppFlow.tap(taxes, "btn_taxes_apply");
        back(ticket, taxes);
        // Pan 50 minus the discount of 10 gives 40, and IVA at 16% adds 6.4, so the total is 46.4.
        assertEquals(AppUtils.getMoneyFormat("46.4", main), text(ticket, R.id.sell_total));

        Activity pay = AppFlow.tap(ticket, "btn_sell_make");
        assertEquals(AppUtils.getMoneyFormat("46.4", main), text(pay, R.id.payment_total));
        // Paying 50 covers the 46.4 total and leads to Sell_Done.
        AppFlow.type(pay, "payment_ammount", "50");
        assertEquals(Sell_Done.class, AppFlow.tap(pay, "btn_payment_total").getClass());
        // The helper joins the columns with "|": the order is closed (done = 1) with Ana, discount
        // 10, total 46.4 and its note kept.
        assertEquals("1|Ana|10|46.4|Mesa 4", row(main, "SELECT done, (SELECT name FROM cnpr_clients WHERE id = id_client), discount, total, due_note FROM cnpr_sales WHERE id = '" + order + "'"));
        assertEquals("Pan", row(main, "SELECT group_concat(name) FROM cnpr_sales_details WHERE id_sale = '" + order + "'"));
        assertEquals("IVA|6.4", row(main, "SELECT name, total FROM cnpr_sales_taxes WHERE id_sale = '" + order + "'"));
    }

    @Test
    public void anOpenOrderIsDropped() throws Exception {
        MainActivity main = signUp(null);
        String agua = product(main, "Agua", "100", "111", 0);
        openOrder(main, agua, "");
        Tickets_ticket ticket = openFromTheList(main);

        menu(ticket, R.id.menu_order_drop);
        // Confirming the drop closes the ticket screen and deletes the sale, so both the list and
        // cnpr_sales become empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ticket.isFinishing());
        back(main, ticket);
        assertEquals(0, main.fragment_tickets.recycler_transactions.getAdapter().getItemCount());
        assertEquals("0", row(main, "SELECT count(*) FROM cnpr_sales"));
    }

    /** An order saved for later, as Sell_Payment's "save" does with the sale's cart. */
    static String openOrder(Activity activity, String productId, String note) {
        SellCart cart = new SellCart(activity);
        List<Product2> lines = new ArrayList<>();
        // The line is built for the given product id with the name Agua and price 100;
        // setTaxes_apply(1) lets the taxes screen apply to it.
        Product2 line = new Product2(productId, "Agua", 100.0, 2.0, 1, 0, 0.0);
        line.setTaxes_apply(1);
        lines.add(line);
        cart.setSelectedProducts(lines);
        cart.setNote(note, "", "");
        // save(false) returns the new sale's id, which the tests then use in their SQL checks.
        return cart.save(false);
    }

    /** The drawer's Orders entry, then a tap on the first open order. */
    static Tickets_ticket openFromTheList(MainActivity main) throws Exception {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The Orders entry must be visible in the drawer before it is triggered.
        assertTrue(drawer.getMenu().findItem(R.id.nav_tickets).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_tickets, 0);
        AppFlow.follow(main);
        RecyclerView orders = main.fragment_tickets.recycler_transactions;
        // Exactly one open order is expected, so tapping row 0 opens the order this test made.
        assertEquals(1, orders.getAdapter().getItemCount());
        tapRow(orders, 0);
        return (Tickets_ticket) AppFlow.follow(main);
    }
}
