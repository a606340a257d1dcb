/*
 * Tests printing from the app to a paired printer, whose device and socket are replaced through
 * the Robolectric shadows StandInPrinter.Device and StandInPrinter.Socket; the printer object
 * records the bytes, text lines and cut that arrive. Before each test StandInPrinter is reset, one
 * printer is paired, Bluetooth and location permissions are granted and a new account is opened.
 * The tests then go through the printer list in settings, the printer editor with its device
 * picker, a sale receipt at 80 mm and a cash-closing slip at 58 mm, and the failures when no
 * printer is chosen or the printer is off. Started child activities are built from their recorded
 * intents, and deliver hands each child's result back to the activity that started it.
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.models.Payment;
import app.models.Product2;
import app.models.Tax;
import app.util.AppDatabaseHelper;
import app.util.SellCart;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing_print;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing over Bluetooth, against the stand-in printer (StandInPrinter). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinter.Device.class, StandInPrinter.Socket.class})
public class PrintingTest {
    // The hardware address under which the single printer is paired.
    private static final String MAC = "66:12:34:56:78:9A";
    private StandInPrinter printer;
    private MainActivity main;

    /** A printer paired with the phone, Bluetooth allowed, and a new account logged in. */
    @Before
    public void loggedInWithPairedPrinter() throws Exception {
        // Clears the pairings and printers left by an earlier test before the one printer is
        // paired again.
        StandInPrinter.reset();
        printer = StandInPrinter.pair("PT-210", MAC);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        main = (MainActivity) AppFlow.start();
    }

    @Test
    public void settingsAddsPrinterFromPairedDeviceAndPrintsTestTicket() throws Exception {
        Activity list = openPrinters();
        // With no saved printers the list shows its empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.printer_list_empty).getVisibility());
        Activity edit = AppFlow.tap(list, "btn_printer_add");
        pickDevice(edit);
        assertEquals("PT-210", text(edit, R.id.printer_hardware));
        AppFlow.type(edit, "printer_name", "Caja");
        AppFlow.tap(edit, "btn_printer_test");
        // A test print with no brand chosen only shows a toast and sends no bytes at all.
        assertEquals("Seleccione marca", ShadowToast.getTextOfLatestToast());
        assertEquals(0, printer.bytes().length);

        AppFlow.pick(edit, "printer_brand", 1);
        // Spinner position 2 is 58 mm, so each two-column row is 15 + 1 + 15 = 31 characters wide,
        // as the expected line shows.
        AppFlow.pick(edit, "printer_paper", 2); // 58 mm
        AppFlow.tap(edit, "btn_printer_test");
        String text = printer.text();
        assertTrue(text, text.contains("PEDIDO ABIERTO") && text.contains("Total $3,490.00"));
        assertTrue(printer.lines().contains(String.format("%-15s %15s", "20 Producto A", "$1,200.00")));
        // The test ticket ends with a paper cut.
        assertTrue(printer.cut());

        AppFlow.tap(edit, "btn_printer_save");
        // The editor's result goes back to the list, which then shows the saved printer.
        deliver(list, edit);
        // rows flattens name and details row after row, so one printer gives two strings.
        assertEquals(Arrays.asList("Caja", "58 mm"), rows(list, R.id.recycler_printer_list));
    }

    @Test
    public void settingsEditsAndDeletesPrinter() throws Exception {
        Activity list = openPrinters();
        Activity edit = AppFlow.tap(list, "btn_printer_add");
        // The editor started from the list saves a printer on the 58 mm paper.
        savePrinter(edit, "Caja", 2);
        deliver(list, edit);

        edit = openRow(list);
        assertEquals("Caja", text(edit, R.id.printer_name));
        AppFlow.type(edit, "printer_name", "Barra");
        AppFlow.pick(edit, "printer_paper", 1); // 80 mm
        AppFlow.tap(edit, "btn_printer_save");
        deliver(list, edit);
        assertEquals(Arrays.asList("Barra", "80 mm"), rows(list, R.id.recycler_printer_list));

        edit = openRow(list);
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_client_delete, 0);
        // The delete confirmation's positive button removes the printer; the list then falls back
        // to its empty view.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        deliver(list, edit);
        assertEquals(0, rows(list, R.id.recycler_printer_list).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.printer_list_empty).getVisibility());
    }

    @Test
    public void saleReceiptPrintsForEightyMillimetrePaper() throws Exception {
        Activity ticket = openTicket();
        // With no printer saved, the print button opens the printer editor for a result instead of
        // printing.
        Activity edit = AppFlow.tap(ticket, "btn_ticket_print"); // no printer yet: the editor opens
        savePrinter(edit, "Caja", 1); // 80 mm
        // Drops whatever was sent while the printer was set up, so only the receipt printed after
        // the result comes back is checked.
        printer.clear();
        deliver(ticket, edit);
        List<String> lines = printer.lines();
        // At 80 mm each two-column row is 22 + 1 + 22 = 45 characters.
        String row = "%-22s %22s";
        // The figures trace as 2 x $50.00 = $100.00 and $30.00 for a $130.00 subtotal, 10% off is
        // $13.00, 16% IVA on the remaining $117.00 is $18.72, giving $135.72; $150.00 paid in cash
        // and card leaves $14.28 change.
        for (String expected : new String[]{"Ana", "Av. Juarez 10", "Tel. 5551234",
                String.format(row, "Cafe", "$100.00"), "  2 x $50.00", String.format(row, "Pan", "$30.00"),
                String.format(row, "Subtotal", "$130.00"), String.format(row, "Discount (10%)", "$13.00"),
                String.format(row, "IVA (16.0%)", "$18.72"), "Total $135.72",
                String.format(row, "- Cash", "$100.00"), String.format(row, "- Card", "$50.00"),
                String.format(row, "= Change", "$14.28"), "Gracias", "Vuelva pronto"}) {
            assertTrue(expected + " in " + lines, lines.contains(expected));
        }
        // A line of 45 dots spans the full 80 mm width.
        assertTrue(lines.contains(new String(new char[45]).replace("\0", ".")));

        // Once a printer is saved, the print button offers a chooser of saved printers instead of
        // the editor.
        printer.clear(); // printing again picks the saved printer from the list
        ticket.findViewById(R.id.btn_ticket_print).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        firstRow(chooser).performClick();
        assertEquals(lines, printer.lines());
        // A successful print sends the same lines again and closes the chooser.
        assertFalse(chooser.isShowing());
    }

    @Test
    public void cashClosingSlipPrints() throws Exception {
        // Payment totals for one closing; id_user_owner is given as an empty string.
        ContentValues closing = new ContentValues();
        closing.put("payment_cash", 250.5);
        closing.put("payment_card", 100);
        closing.put("payment_credit", 0);
        closing.put("payment_other", 20);
        closing.put("payment_refund", 0);
        closing.put("id_user_owner", "");
        // insert returns the id the app uses for the new row, which the slip screen reads from the
        // extra.
        Intent open = new Intent(main, Transactions_cashclosing_print.class).putExtra("cashclosing_id", insert("cnpr_sales_payments_cashclosings", closing));
        Activity slip = Robolectric.buildActivity(Transactions_cashclosing_print.class, open).setup().get();
        Activity edit = AppFlow.tap(slip, "btn_ticket_print");
        savePrinter(edit, "Caja", 2); // 58 mm
        printer.clear();
        deliver(slip, edit);
        List<String> lines = printer.lines();
        // The slip is printed at 58 mm, so rows are 31 characters wide.
        String row = "%-15s %15s";
        for (String expected : new String[]{String.format(row, "Cash", "$250.50"), String.format(row, "Card", "$100.00"),
                String.format(row, "Credit", "$0.00"), String.format(row, "Other", "$20.00"), "Total $370.50 "}) {
            assertTrue(expected + " in " + lines, lines.contains(expected));
        }
        // The slip names the signed-in user on its Autoriza line.
        assertTrue(printer.text(), printer.text().contains("Autoriza: Ana"));
        assertTrue(printer.cut());
    }

    @Test
    public void noPrinterOrPrinterOffShowsMessageAndPrintsNothing() throws Exception {
        Activity ticket = openTicket();
        Activity edit = AppFlow.tap(ticket, "btn_ticket_print");
        assertEquals(Settings_printer_edit.class, edit.getClass());
        // Reset leaves no paired device, so the editor has no printer to reach.
        StandInPrinter.reset(); // no device picked (and none left from an earlier editor)
        AppFlow.tap(edit, "btn_printer_test");
        assertEquals("No es posible conectar con la impresora", ShadowToast.getTextOfLatestToast());
        AppFlow.tap(edit, "btn_printer_save");
        // Saving without a reachable printer is refused with a toast of its own, distinct from the
        // test-print message.
        assertEquals("No se puede conectar a la impresora", ShadowToast.getTextOfLatestToast());

        printer = StandInPrinter.pair("PT-210", MAC);
        // The paired printer is switched off, so picking it fails to connect and leaves the
        // hardware field empty.
        printer.on = false;
        pickDevice(edit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo conectar la impresora PT-210"));
        assertEquals("", text(edit, R.id.printer_hardware));

        printer.on = true;
        savePrinter(edit, "Caja", 2);
        deliver(ticket, edit);
        printer.clear();
        // The saved printer is switched off only after the setup print, so the chooser's print
        // fails: a toast, the chooser stays open, and no bytes arrive.
        printer.on = false;
        ticket.findViewById(R.id.btn_ticket_print).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        firstRow(chooser).performClick();
        assertEquals("No se pudo conectar a la impresora", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        assertEquals(0, printer.bytes().length);
    }

    // ---------------------------------------------------------------- steps a person takes

    /** Drawer -> Settings -> Printers. */
    private Activity openPrinters() throws Exception {
        // The drawer's Settings item goes through onNavigationItemSelected, as a drawer tap would.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_settings));
        AppFlow.follow(main);
        RecyclerView settings = laidOut(main.findViewById(R.id.recycler_account));
        // Settings rows are matched by their visible title, so the printers row is found wherever
        // it sits in the list.
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            if (text(row, R.id.nav_title).equals(main.getString(R.string.action_printer))) {
                row.findViewById(R.id.nav_action).performClick();
                return AppFlow.follow(main);
            }
        }
        throw new AssertionError("no printers row in settings");
    }

    /** A sale closed as Sell_PaymentMultiple closes it, on a store with an address, phone and message. */
    private Activity openTicket() throws Exception {
        ContentValues store = new ContentValues();
        store.put("address", "Av. Juarez 10");
        store.put("phone", "5551234");
        store.put("ticket_payment", 1);
        store.put("ticket_message", 1);
        store.put("ticket_message_text", "Gracias\n\nVuelva pronto");
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        // The store gets an address, a phone and a two-line message, and ticket_payment and
        // ticket_message are set to 1; the receipt test expects each to appear.
        db.update("cnpr_company", "id = '" + SessionManager.getValue(main, "cid") + "'", store);
        db.close();
        Tax iva = new Tax("t1", "IVA", 1, 16, 1);
        iva.setActive(1);
        SellCart cart = new SellCart(main);
        // Two products go into the cart; the receipt later shows them as Cafe at 2 x $50.00 and
        // Pan at $30.00.
        cart.setSelectedProducts(new ArrayList<>(Arrays.asList(new Product2("", "Cafe", 50, 2, 1, 0, 20), new Product2("", "Pan", 10, 3, 1, 0, 2))));
        cart.setSelectedDiscount(1, 10.0);
        cart.setSelectedTaxes(new ArrayList<>(Arrays.asList(iva)));
        cart.selected_payments = new ArrayList<>(Arrays.asList(new Payment(main.getString(R.string.payment_cash), 100.0, main),
                new Payment(main.getString(R.string.payment_card), 50.0, main)));
        // Marks the sale as a multiple payment, matching the two payments set just above.
        cart.setPaymentType("payment_multiple");
        // save(true) returns the ticket id that Transactions_ticket opens.
        Intent open = new Intent(main, Transactions_ticket.class).putExtra("ticket_id", cart.save(true));
        return Robolectric.buildActivity(Transactions_ticket.class, open).setup().get();
    }

    /** The picker lists the paired devices; the first is tapped and its result goes back to the editor. */
    private static void pickDevice(Activity edit) throws Exception {
        Activity pick = AppFlow.tap(edit, "printer_hardware_select");
        // Clicks the first paired device in the picker list.
        shadowOf((ListView) pick.findViewById(R.id.bt_devices_list)).performItemClick(0);
        deliver(edit, pick);
    }

    /** paper: 1 is 80 mm, 2 is 58 mm (the spinner lists them after its prompt). */
    private static void savePrinter(Activity edit, String name, int paper) throws Exception {
        // Each call picks the first paired device and brand position 1 before setting the name and
        // paper.
        pickDevice(edit);
        AppFlow.type(edit, "printer_name", name);
        AppFlow.pick(edit, "printer_brand", 1);
        AppFlow.pick(edit, "printer_paper", paper);
        AppFlow.tap(edit, "btn_printer_save");
    }

    private static Activity openRow(Activity list) throws Exception {
        // Only the first printer row is opened, so callers keep at most one printer saved.
        laidOut(list.findViewById(R.id.recycler_printer_list)).getChildAt(0).findViewById(R.id.printer_clic).performClick();
        return AppFlow.follow(list);
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    private static void deliver(Activity parent, Activity child) throws Exception {
        ShadowActivity.IntentForResult sent;
        // Skips earlier for-result starts until the one whose target class matches the child, so
        // older unread starts cannot get in the way.
        do {
            sent = shadowOf(parent).getNextStartedActivityForResult();
        } while (!sent.intent.getComponent().getClassName().equals(child.getClass().getName()));
        assertTrue(child.isFinishing());
        // The child's own result code and intent are what the parent receives.
        shadowOf(parent).receiveResult(sent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs what the parent does with the result, such as printing or reloading its list.
        AppFlow.follow(parent);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first printer in the chooser dialog that the print button shows. */
    private static View firstRow(AlertDialog chooser) {
        // The chooser's custom frame holds one container whose last child is taken as the list of
        // saved printers.
        ViewGroup container = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.custom)).getChildAt(0);
        return laidOut(container.getChildAt(container.getChildCount() - 1)).getChildAt(0).findViewById(R.id.printer_clic);
    }

    // ---------------------------------------------------------------- reading the screen and the data

    private String insert(String table, ContentValues values) {
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        // getCorrectId turns the insert result into the id the app uses for the row.
        String id = db.getCorrectId(table, db.insert(table, values));
        db.close();
        return id;
    }

    private static RecyclerView laidOut(View list) {
        RecyclerView recycler = (RecyclerView) list;
        // Robolectric does not lay out these lists by itself; an exact 1080 by 4000 layout binds
        // their rows so getChildAt can reach them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    /** Each row's name and paper. */
    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = laidOut(activity.findViewById(id));
        List<String> texts = new ArrayList<>();
        // Children appear in layout order, which is the list's own order as long as every row fits
        // into the 4000 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), R.id.printer_name));
            texts.add(text(list.getChildAt(i), R.id.printer_details));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
