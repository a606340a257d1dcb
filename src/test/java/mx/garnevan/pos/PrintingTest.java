package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.Activities.Settings.Settings_printer_list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: printing over Bluetooth, against the stand-in printer (StandInPrinter). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinter.Device.class, StandInPrinter.Socket.class})
public class PrintingTest {

    @Before
    public void noPrinters() {
        StandInPrinter.reset();
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    static void deliver(Activity parent, Activity child) throws Exception {
        ShadowActivity.IntentForResult sent;
        do {
            sent = shadowOf(parent).getNextStartedActivityForResult();
        } while (!sent.intent.getComponent().getClassName().equals(child.getClass().getName()));
        shadowOf(parent).receiveResult(sent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppFlow.follow(parent);
    }

    static RecyclerView laidOut(View list) {
        RecyclerView recycler = (RecyclerView) list;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    /** Settings -> the row titled title: taps its action button and follows what it opens. */
    static Activity openSetting(MainActivity main, String title) throws Exception {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_settings));
        AppFlow.follow(main);
        RecyclerView list = laidOut(main.findViewById(R.id.recycler_account));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.nav_title)).getText().toString().equals(title)) {
                row.findViewById(R.id.nav_action).performClick();
                return AppFlow.follow(main);
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        StandInPrinter printer = StandInPrinter.pair("PT-210", "66:12:34:56:78:9A");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        MainActivity main = (MainActivity) AppFlow.start();
        Activity list = openSetting(main, main.getString(R.string.action_printer));
        System.out.println("PROBE list " + list.getClass());
        Activity edit = AppFlow.tap(list, "btn_printer_add");
        System.out.println("PROBE edit " + edit.getClass());
        Activity pick = AppFlow.tap(edit, "printer_hardware_select");
        System.out.println("PROBE pick " + pick.getClass());
        ListView devices = pick.findViewById(R.id.bt_devices_list);
        System.out.println("PROBE devices " + devices.getCount());
        shadowOf(devices).performItemClick(0);
        deliver(edit, pick);
        System.out.println("PROBE hardware " + ((TextView) edit.findViewById(R.id.printer_hardware)).getText() + " conns " + printer.connections);
        AppFlow.type(edit, "printer_name", "Caja");
        AppFlow.pick(edit, "printer_brand", 1);
        AppFlow.pick(edit, "printer_paper", 2);
        AppFlow.tap(edit, "btn_printer_test");
        System.out.println("PROBE toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("PROBE printed\n" + printer.lines());
        AppFlow.tap(edit, "btn_printer_save");
        System.out.println("PROBE finishing " + edit.isFinishing());
        deliver(list, edit);
        RecyclerView rows = laidOut(list.findViewById(R.id.recycler_printer_list));
        System.out.println("PROBE rows " + rows.getChildCount());
        assertEquals(Settings_printer_list.class, list.getClass());
    }

    @Test
    public void probe2() throws Exception {
        ShadowLog.stream = System.out;
        StandInPrinter printer = StandInPrinter.pair("PT-210", "66:12:34:56:78:9A");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        MainActivity main = (MainActivity) AppFlow.start();
        android.content.ContentValues store = new android.content.ContentValues();
        store.put("address", "Av. Juarez 10");
        store.put("phone", "5551234");
        store.put("ticket_client", 1);
        store.put("ticket_client_address", 1);
        store.put("ticket_payment", 1);
        store.put("ticket_seller", 1);
        store.put("ticket_message", 1);
        store.put("ticket_message_text", "Gracias\n\nVuelva pronto");
        app.util.AppDatabaseHelper db = new app.util.AppDatabaseHelper(main);
        db.open();
        db.update("cnpr_company", "id = '" + main.getSharedPreferences("sesion", 0).getString("cid", "") + "'", store);
        db.close();
        String client = TransactionsTest.insert(main, "cnpr_clients", "name", "Luis", "address", "Calle 5");
        app.models.Tax iva = new app.models.Tax("t1", "IVA", 1, 16, 1);
        iva.setActive(1);
        String sale = TransactionsTest.sell(main, new app.models.Client(client, "Luis", null, 0, "", 0.0, 0),
                new java.util.ArrayList<>(java.util.List.of(new app.models.Product2("", "Cafe", 50, 2, 1, 0, 20), new app.models.Product2("", "Pan", 10, 3, 1, 0, 2))), 10,
                new java.util.ArrayList<>(java.util.List.of(iva)),
                new app.models.Payment(main.getString(R.string.payment_cash), 100.0, main), new app.models.Payment(main.getString(R.string.payment_card), 50.0, main));
        android.content.Intent open = new android.content.Intent(main, mx.garnevan.pos.Activities.Transactions.Transactions_ticket.class);
        open.putExtra("ticket_id", sale);
        Activity ticket = org.robolectric.Robolectric.buildActivity(mx.garnevan.pos.Activities.Transactions.Transactions_ticket.class, open).setup().get();
        TransactionsTest.dump("ticket", (android.view.ViewGroup) ticket.findViewById(R.id.ticket_content), "");
        // share
        ticket.findViewById(R.id.btn_ticket_share).performClick();
        android.content.Intent shared = shadowOf(ticket).getNextStartedActivity();
        System.out.println("PROBE share " + shared + " " + (shared == null ? "" : shared.getExtras()));
        // print: no printers -> editor
        Activity edit = AppFlow.tap(ticket, "btn_ticket_print");
        System.out.println("PROBE print opens " + edit.getClass());
        Activity pick = AppFlow.tap(edit, "printer_hardware_select");
        shadowOf((ListView) pick.findViewById(R.id.bt_devices_list)).performItemClick(0);
        deliver(edit, pick);
        AppFlow.type(edit, "printer_name", "Caja");
        AppFlow.pick(edit, "printer_brand", 1);
        AppFlow.pick(edit, "printer_paper", 2);
        AppFlow.tap(edit, "btn_printer_save");
        printer.clear();
        deliver(ticket, edit);
        System.out.println("PROBE toast " + ShadowToast.getTextOfLatestToast());
        for (String l : printer.lines()) System.out.println("PROBE 58|" + l + "|" + l.length());
        // print again, chosen from the list
        printer.clear();
        ticket.findViewById(R.id.btn_ticket_print).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("PROBE dialog " + d.isShowing());
        RecyclerView printers = (RecyclerView) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        System.out.println("PROBE printers " + printers);
    }
}
