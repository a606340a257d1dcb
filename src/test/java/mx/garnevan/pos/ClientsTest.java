/*
 * Robolectric tests that use the clients screens as a person would, each starting from the
 * logged-in MainActivity that SettingsTest.loggedIn returns. Clients and sales are made with
 * SellTest.client and the local sell helper, which saves a cart directly instead of going through
 * the sell screens. Each test opens the list through the drawer and reaches the editor by tapping
 * a row, and AppFlow.follow picks up whatever activity the app starts next. Results are read back
 * from list rows, editor tabs, dialogs, toasts and SQLite rows; rowView lays the list out twice so
 * the holder it reads exists.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.models.Client;
import app.models.Payment;
import app.models.Product2;
import app.util.AppUtils;
import app.util.SellCart;
import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;

import static mx.garnevan.pos.SellTest.click;
import static mx.garnevan.pos.SellTest.firstEditText;
import static mx.garnevan.pos.SellTest.idle;
import static mx.garnevan.pos.SellTest.layout;
import static mx.garnevan.pos.SellTest.row;
import static mx.garnevan.pos.SellTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clients (drawer → Clients): the list with its totals and search, the editor (add,
 * edit, delete), its sales, credit and notes tabs, and the client code with the store link and QR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cropped photo goes through ImageView.setImageURI
public class ClientsTest {

    /** FileProvider keeps each authority's folders across tests: SettingsTest's reset, shared. */
    @Before
    public void freshFileProviderFolders() throws Exception {
        // An instance of SettingsTest is made only to run its reset, so both test classes clear
        // the FileProvider folders the same way before the photo picker is used.
        new SettingsTest().freshFileProviderFolders();
    }

    @Test
    public void listShowsEachClientsTotalsAndSearchFindsThem() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        // The returned string is the new client's id, which sell puts on the cart so the sales
        // count toward this client.
        String ana = SellTest.client(main, "Ana López", 1, "500");
        SellTest.client(main, "Bruno Díaz", 0, "0");
        sell(main, ana, 100, R.string.payment_cash);
        sell(main, ana, 50, R.string.payment_credit);
        sell(main, ana, 300, 0); // open: not in the count nor in the average

        // Worked numbers for the row checks below: Ana has a 100 cash sale and a 50 credit sale,
        // so the count is 2 and the average is (100 + 50) / 2 = 75. The open 300 sale would make
        // it 3 sales with an average of 150 if it were counted.
        RecyclerView list = clients(main);
        assertEquals(2, list.getAdapter().getItemCount());
        View ana_row = rowView(list, 0);
        assertEquals("Ana López", text(ana_row, R.id.nav_title));
        assertEquals("2 " + main.getString(R.string.client_sell_cant_plur), text(ana_row, R.id.nav_cant_purch));
        assertEquals(main.getString(R.string.client_ticket_prom) + " " + money(main, "75"), text(ana_row, R.id.nav_prom_purch));
        // The credit column holds only the sale paid on credit, 50. The cash sale and the open
        // sale add nothing to it.
        assertEquals(money(main, "50"), text(ana_row, R.id.nav_credit));

        // Only Ana has a credit balance, so the list drops to one row, and the total button sums
        // the balances of the shown clients: 50.
        click(main, "btn_clienttype_2"); // with credit
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("TOTAL: " + money(main, "50"), text(main, R.id.btn_total));
        // Switching back to the first type before typing makes the search run over every client,
        // not just the ones with credit.
        click(main, "btn_clienttype_1");
        // The lower-case "diaz" without an accent still matches "Bruno Díaz", so the assertions
        // below require the search to ignore case and accents.
        AppFlow.type(main, "client_filter", "diaz");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bruno Díaz", text(rowView(list, 0), R.id.nav_title));
    }

    @Test
    public void addWithPhotoThenEditShowsInTheList() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        clients(main);
        Activity editor = SellTest.menu(main, R.id.menu_clients_add);
        // Saving with an empty name must put the required-field error on the name field and must
        // not close the editor.
        click(editor, "btn_client_save");
        assertEquals(main.getString(R.string.error_field_required), error(editor, R.id.client_name));
        AppFlow.type(editor, "client_name", "Ana López");
        // "ana@" has no domain, so the next save is refused with the email-format error and the
        // editor stays open.
        AppFlow.type(editor, "client_email", "ana@");
        click(editor, "btn_client_save");
        assertEquals(main.getString(R.string.error_email_format), error(editor, R.id.client_email));
        assertFalse(editor.isFinishing());

        AppFlow.type(editor, "client_email", "ana@example.com");
        AppFlow.type(editor, "client_phone2", "5557654321");
        AppFlow.type(editor, "client_legal_id", "LOAA800101XX1");
        ((Switch) editor.findViewById(R.id.client_credit_has)).setChecked(true);
        AppFlow.type(editor, "client_credit_max", "1500");
        // SettingsTest.pickPhoto supplies a 64 by 48 image through the picture button, and the
        // cropped result goes through ImageView.setImageURI, which is why the class needs native
        // graphics.
        SettingsTest.pickPhoto(editor, "client_action_picture_change", 64, 48);
        AppFlow.tap(editor, "btn_client_save");
        // SellTest.back brings control back to MainActivity after the editor finishes, so the list
        // can be read again.
        SellTest.back(main, editor);
        assertEquals("Ana López", text(rowView(clients(main), 0), R.id.nav_title));

        editor = openEditor(main, 0);
        assertEquals("ana@example.com", text(editor, R.id.client_email));
        assertEquals("5557654321", text(editor, R.id.client_phone2));
        assertEquals("LOAA800101XX1", text(editor, R.id.client_legal_id));
        assertTrue(((Switch) editor.findViewById(R.id.client_credit_has)).isChecked());
        // The credit limit typed as "1500" comes back formatted with a thousands separator.
        assertEquals("1,500", text(editor, R.id.client_credit_max));
        AppFlow.type(editor, "client_name", "Ana María López");
        // This second save picks no photo, which is why the database check below proves that the
        // earlier image survives an edit.
        AppFlow.tap(editor, "btn_client_save");
        SellTest.back(main, editor);
        assertEquals("Ana María López", text(rowView(clients(main), 0), R.id.nav_title));
        assertEquals("1", row(main, "SELECT img IS NOT NULL FROM cnpr_clients")); // the photo is kept
    }

    @Test
    public void deleteHidesTheClient() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        SellTest.client(main, "Ana López", 0, "0");
        Clients_EditActivity editor = openEditor(main, 0);
        // Delete is reached through the editor's top menu, and it only takes effect after the
        // positive button of its confirmation dialog.
        editor.top_menu.performIdentifierAction(R.id.menu_client_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellTest.back(main, editor);
        assertEquals(0, clients(main).getAdapter().getItemCount());
        // The row remains with active set to 0, so deleting only hides the client, and the list
        // query skips inactive rows.
        assertEquals("0", row(main, "SELECT active FROM cnpr_clients"));
    }

    @Test
    public void salesTabListsTheClientsSales() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        String ana = SellTest.client(main, "Ana López", 0, "0");
        sell(main, ana, 120, R.string.payment_cash);
        // A sale with no client id, used to show that the sales tab lists only this client's
        // sales: one row, of 120.
        sell(main, "", 80, R.string.payment_cash);

        Clients_EditActivity editor = openEditor(main, 0);
        // Tab indices used here and in the tests below: 1 is sales, 2 is credit, 3 is notes,
        // matching the fragment read in each test. idle() lets the selected fragment build its
        // view before it is read.
        editor.tabLayout.getTabAt(1).select();
        idle();
        RecyclerView sales = editor.fclients_sales.getView().findViewById(R.id.recycler_transactions_list);
        assertEquals(1, sales.getAdapter().getItemCount());
        assertEquals(money(main, "120"), text(rowView(sales, 0), R.id.nav_title));
    }

    @Test
    public void creditTabShowsTheBalanceAndAPaymentLowersIt() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        String ana = SellTest.client(main, "Ana López", 1, "500");
        sell(main, ana, 200, R.string.payment_credit);

        Clients_EditActivity editor = openEditor(main, 0);
        editor.tabLayout.getTabAt(2).select();
        idle();
        View credit = editor.fclients_credit.getView();
        // A single 200 credit sale gives a balance of 200 and one history entry.
        assertEquals(main.getString(R.string.credit_total) + ": " + money(main, "200"), text(credit, R.id.btn_credit_total));
        RecyclerView history = credit.findViewById(R.id.credit_recycler);
        assertEquals(1, history.getAdapter().getItemCount());

        editor.top_menu.performIdentifierAction(R.id.menu_client_credit, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A payment of 300 is more than the 200 owed, so it is refused with a toast and the dialog
        // stays open for another amount.
        firstEditText(shadowOf(dialog).getView()).setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.clients_credit_payment_higher), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        firstEditText(shadowOf(dialog).getView()).setText("50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 200 − 50 = 150. The payment becomes a second history entry next to the sale.
        assertEquals(main.getString(R.string.credit_total) + ": " + money(main, "150"), text(credit, R.id.btn_credit_total));
        assertEquals(2, history.getAdapter().getItemCount());
    }

    @Test
    public void noteIsAddedListedAndItsDeletionLoggedForSync() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        SellTest.client(main, "Ana López", 0, "0");
        Clients_EditActivity editor = openEditor(main, 0);
        editor.tabLayout.getTabAt(3).select();
        idle();

        // The note dialog comes from the top menu. Its first EditText takes the text, and its
        // positive button saves the note.
        editor.top_menu.performIdentifierAction(R.id.menu_client_note, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        firstEditText(shadowOf(dialog).getView()).setText("Paga los viernes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView notes = editor.fclients_notes.getView().findViewById(R.id.recycler_notes_list);
        assertEquals(1, notes.getAdapter().getItemCount());
        assertEquals("Paga los viernes", text(rowView(notes, 0), R.id.note_content));
        String note = row(main, "SELECT id FROM cnpr_clients_notes");

        // Tapping the note opens a dialog whose neutral button leads to a second confirmation,
        // answered with its positive button.
        tapRow(notes, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, notes.getAdapter().getItemCount());
        // row() joins columns with "|". The deleted note's id is logged in cnpr_deleted with
        // synced 0, which leaves it for the next sync to send.
        assertEquals(note + "|0", row(main, "SELECT table_id, synced FROM cnpr_deleted WHERE table_name = 'cnpr_clients_notes'"));
    }

    @Test
    public void clientCodeFromTheServerAndTheStoreLinkWithQrOnAPaidPlanOnly() throws Exception {
        MainActivity main = SettingsTest.loggedIn();
        SellTest.client(main, "Ana López", 0, "0");
        Activity web = SettingsTest.openSetting(main, R.string.action_company_store);
        // nanoTime keeps the store name unique on the server, which keeps its data for the whole
        // test run.
        String name = "tienda" + System.nanoTime();
        AppFlow.type(web, "web_url", name);
        SettingsTest.returnTo(web, AppFlow.tap(web, "btn_save")); // its sync uploads the client too
        AppFlow.follow(web); // the web screen opens again

        Clients_EditActivity editor = openEditor(main, 0);
        // Before the code is generated, the web-code field is empty.
        assertEquals("", text(editor, R.id.client_code_web));
        editor.findViewById(R.id.btn_web_generate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellTest.back(editor, AppFlow.follow(editor)); // the app's sync brings the code down
        String code = text(editor, R.id.client_number);
        // The code is passed as the assertion message, so a failure shows what came back instead
        // of digits.
        assertTrue(code, code.matches("[0-9]+"));
        assertEquals(code, text(editor, R.id.client_code_web));
        // On the free plan the store link and QR section stays hidden, even though the code
        // exists.
        assertEquals(View.GONE, editor.findViewById(R.id.web_content).getVisibility());

        editor.finish();
        // The old editor is finished first. SettingsTest.paidPlan returns a MainActivity on the
        // paid plan, where the same editor shows the web section.
        editor = openEditor(SettingsTest.paidPlan(), 0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.web_content).getVisibility());
        String address = "https://storefront.example/" + name;
        assertEquals(address, text(editor, R.id.store_web_name));
        // The QR image must decode to the same store address shown as text.
        assertEquals(address, SettingsTest.readQr((ImageView) editor.findViewById(R.id.qr_image)));
        assertTrue(editor.findViewById(R.id.btn_web_share).isEnabled());
    }

    // ------------------------------------------------------------------ what the person does

    /** Drawer → Clients; the list it shows. */
    private static RecyclerView clients(MainActivity main) throws Exception {
        // The drawer item must be selected first, since the list view exists only once the Clients
        // screen is shown.
        SettingsTest.drawer(main, R.id.nav_clients);
        return main.findViewById(R.id.recycler_client_list);
    }

    /** A tap on a row of the client list opens its editor. */
    private static Clients_EditActivity openEditor(MainActivity main, int position) throws Exception {
        tapRow(clients(main), position);
        // The row tap starts the editor activity, and follow builds it and returns it as the
        // current activity.
        return (Clients_EditActivity) AppFlow.follow(main);
    }

    /** A sale of one item paid by one payment, as Sell_PaymentMultiple finishes it; with payment 0, saved for later unpaid. */
    private static void sell(Context context, String clientId, double price, int payment) {
        SellCart cart = new SellCart(context);
        // Only the id matters for linking the sale; the other Client fields are left empty or
        // zero.
        cart.setSelectedClient(new Client(clientId, "", null, 0, "", 0.0, 0));
        List<Product2> products = new ArrayList<>();
        products.add(new Product2("Café", price, 1, 1, 0, 0));
        cart.setSelectedProducts(products);
        cart.selected_payments = new ArrayList<>();
        // With payment 0 the payment list stays empty and save(false) is called, which leaves the
        // sale open and unpaid.
        if (payment != 0) cart.selected_payments.add(new Payment(context.getString(payment), price, context));
        cart.setPaymentType("payment_multiple");
        // save returns a non-empty string when the sale is stored. An empty string fails the test
        // here, before any screen is checked.
        assertNotEquals("", cart.save(payment != 0));
    }

    /** Two frames: in the first the list's endless scroll may load its next page (and ask for a new layout). */
    private static View rowView(RecyclerView list, int position) {
        layout(list);
        list.requestLayout();
        layout(list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so without
        // the layouts above this line would throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The activity's decor view is searched, so one lookup serves both activities and fragment
        // views.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String error(Activity activity, int id) {
        // getError() is null when no error is set, so this helper is only used where the test
        // expects an error.
        return ((EditText) activity.findViewById(id)).getError().toString();
    }

    private static String money(Context context, String amount) {
        // The app's own money formatter is used, so the expected text follows the same currency
        // format as the screens.
        return AppUtils.getMoneyFormat(amount, context);
    }
}
