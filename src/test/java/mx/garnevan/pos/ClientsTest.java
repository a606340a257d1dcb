package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fragments.ClientsFragment;
import app.models.Client;
import app.models.Payment;
import app.models.Product2;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SellCart;
import app.util.SessionManager;
import mx.garnevan.cropper.CropImageActivity;
import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Settings.Settings_web_edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the clients (drawer → Clients): the list with its totals and search, the editor (add,
 * edit, delete), its sales, credit and notes tabs, and the client code with the store link and QR.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void listShowsEachClientsTotalsAndSearchFindsThem() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        String ana = addClient(main, "Ana López", "500");
        addClient(main, "Bruno Díaz", "");
        sell(main, ana, "Ana López", 100, R.string.payment_cash, true);
        sell(main, ana, "Ana López", 50, R.string.payment_credit, true);
        sell(main, ana, "Ana López", 40, R.string.payment_cash, false); // a ticket kept open

        ClientsFragment clients = openClients(main);
        RecyclerView list = clients.getView().findViewById(R.id.recycler_client_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View ana_row = row(list, 0);
        assertEquals("Ana López", text(ana_row, R.id.nav_title));
        assertEquals("2 " + main.getString(R.string.client_sell_cant_plur), text(ana_row, R.id.nav_cant_purch));
        assertEquals(main.getString(R.string.client_ticket_prom) + " " + AppUtils.getMoneyFormat("75", main), text(ana_row, R.id.nav_prom_purch));
        assertEquals(AppUtils.getMoneyFormat("50", main), text(ana_row, R.id.nav_credit));

        clients.getView().findViewById(R.id.btn_clienttype_2).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("TOTAL: " + AppUtils.getMoneyFormat("50", main), ((TextView) clients.getView().findViewById(R.id.btn_total)).getText().toString());

        clients.getView().findViewById(R.id.btn_clienttype_1).performClick();
        ((TextView) clients.getView().findViewById(R.id.client_filter)).setText("diaz");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bruno Díaz", text(row(list, 0), R.id.nav_title));
    }

    @Test
    public void addWithPhotoThenEditShowsInTheList() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clients_add));
        ShadowActivity.IntentForResult add = startedFor(main);
        Clients_EditActivity editor = Robolectric.buildActivity(Clients_EditActivity.class, add.intent).setup().get();

        editor.findViewById(R.id.btn_client_save).performClick();
        idle();
        assertEquals(main.getString(R.string.error_field_required), ((EditText) editor.findViewById(R.id.client_name)).getError().toString());
        AppFlow.type(editor, "client_name", "Ana López");
        AppFlow.type(editor, "client_email", "ana@");
        editor.findViewById(R.id.btn_client_save).performClick();
        idle();
        assertEquals(main.getString(R.string.error_email_format), ((EditText) editor.findViewById(R.id.client_email)).getError().toString());
        assertFalse(editor.isFinishing());

        AppFlow.type(editor, "client_email", "ana@example.com");
        AppFlow.type(editor, "client_phone1", "5551234567");
        AppFlow.type(editor, "client_phone2", "5557654321");
        AppFlow.type(editor, "client_address", "Calle 1, Centro");
        AppFlow.type(editor, "client_legal_id", "LOAA800101XX1");
        AppFlow.type(editor, "client_legal_name", "Ana López S.A.");
        ((Switch) editor.findViewById(R.id.client_credit_has)).setChecked(true);
        AppFlow.type(editor, "client_credit_max", "1500");
        pickPhoto(editor);
        editor.findViewById(R.id.btn_client_save).performClick();
        idle();
        back(main, add, editor);

        RecyclerView list = clients(main).getView().findViewById(R.id.recycler_client_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ana López", text(row(list, 0), R.id.nav_title));

        row(list, 0).performClick();
        ShadowActivity.IntentForResult edit = startedFor(main);
        editor = Robolectric.buildActivity(Clients_EditActivity.class, edit.intent).setup().get();
        idle();
        assertEquals("ana@example.com", text(editor, R.id.client_email));
        assertEquals("5557654321", text(editor, R.id.client_phone2));
        assertEquals("LOAA800101XX1", text(editor, R.id.client_legal_id));
        assertTrue(((Switch) editor.findViewById(R.id.client_credit_has)).isChecked());
        assertEquals("1,500", text(editor, R.id.client_credit_max));
        assertNotNull(((ImageView) editor.findViewById(R.id.client_ImageView)).getDrawable());
        AppFlow.type(editor, "client_name", "Ana María López");
        editor.findViewById(R.id.btn_client_save).performClick();
        idle();
        back(main, edit, editor);

        list = clients(main).getView().findViewById(R.id.recycler_client_list);
        assertEquals("Ana María López", text(row(list, 0), R.id.nav_title));
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.list_avatar)).getDrawable());
    }

    @Test
    public void deleteHidesTheClient() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        addClient(main, "Ana López", "");
        RecyclerView list = clients(main).getView().findViewById(R.id.recycler_client_list);
        row(list, 0).performClick();
        ShadowActivity.IntentForResult edit = startedFor(main);
        Clients_EditActivity editor = Robolectric.buildActivity(Clients_EditActivity.class, edit.intent).setup().get();

        editor.top_menu.performIdentifierAction(R.id.menu_client_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        back(main, edit, editor);

        assertEquals(0, ((RecyclerView) clients(main).getView().findViewById(R.id.recycler_client_list)).getAdapter().getItemCount());
    }

    @Test
    public void salesTabListsTheClientsSales() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        String ana = addClient(main, "Ana López", "");
        sell(main, ana, "Ana López", 120, R.string.payment_cash, true);
        sell(main, "", "", 80, R.string.payment_cash, true);

        Clients_EditActivity editor = openEditor(main, 0);
        editor.tabLayout.getTabAt(1).select();
        idle();
        RecyclerView sales = editor.fclients_sales.getView().findViewById(R.id.recycler_transactions_list);
        assertEquals(1, sales.getAdapter().getItemCount());
        assertEquals(AppUtils.getMoneyFormat("120", main), text(row(sales, 0), R.id.nav_title));
    }

    @Test
    public void creditTabShowsTheBalanceAndAPaymentLowersIt() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        String ana = addClient(main, "Ana López", "500");
        sell(main, ana, "Ana López", 200, R.string.payment_credit, true);

        Clients_EditActivity editor = openEditor(main, 0);
        editor.tabLayout.getTabAt(2).select();
        idle();
        View credit = editor.fclients_credit.getView();
        assertEquals(main.getString(R.string.credit_total) + ": " + AppUtils.getMoneyFormat("200", main), text(credit, R.id.btn_credit_total));
        assertEquals(1, ((RecyclerView) credit.findViewById(R.id.credit_recycler)).getAdapter().getItemCount());

        editor.top_menu.performIdentifierAction(R.id.menu_client_credit, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialogInput(dialog).setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.clients_credit_payment_higher), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialogInput(dialog).setText("50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(main.getString(R.string.credit_total) + ": " + AppUtils.getMoneyFormat("150", main), text(credit, R.id.btn_credit_total));
        assertEquals(2, ((RecyclerView) credit.findViewById(R.id.credit_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void noteIsAddedListedAndItsDeletionLoggedForSync() throws Exception {
        MainActivity main = loggedIn();
        openClients(main);
        addClient(main, "Ana López", "");
        Clients_EditActivity editor = openEditor(main, 0);
        editor.tabLayout.getTabAt(3).select();
        idle();

        editor.top_menu.performIdentifierAction(R.id.menu_client_note, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialogInput(dialog).setText("Paga los viernes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView notes = editor.fclients_notes.getView().findViewById(R.id.recycler_notes_list);
        assertEquals(1, notes.getAdapter().getItemCount());
        assertEquals("Paga los viernes", text(row(notes, 0), R.id.note_content));

        row(notes, 0).findViewById(R.id.cardview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, notes.getAdapter().getItemCount());
        assertEquals(1, count(main, "SELECT count(*) FROM cnpr_deleted WHERE table_name = 'cnpr_clients_notes' AND synced = 0"));
    }

    @Test
    public void clientCodeFromTheServerAndTheStoreLinkWithQrOnAPaidPlanOnly() throws Exception {
        MainActivity main = loggedIn();
        Settings_web_edit web = Robolectric.buildActivity(Settings_web_edit.class, new Intent(main, Settings_web_edit.class)).setup().get();
        AppFlow.type(web, "web_url", "tiendaana");
        web.findViewById(R.id.btn_save).performClick();
        runFullDownload(web);
        assertEquals("tiendaana", AppUtils.getStoreWeb(main));

        openClients(main);
        addClient(main, "Ana López", "");
        syncFromTheSyncScreen(main);

        Clients_EditActivity editor = openEditor(main, 0);
        assertEquals("", text(editor, R.id.client_code_web));
        editor.findViewById(R.id.btn_web_generate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFullDownload(editor);
        String code = text(editor, R.id.client_number);
        assertTrue(code, code.matches("[0-9]+"));
        assertEquals(code, text(editor, R.id.client_code_web));
        assertEquals(View.GONE, editor.findViewById(R.id.web_content).getVisibility());

        TestServer.admin("/test/plan", "{\"cid\":\"" + SessionManager.getValue(main, "cid") + "\",\"plan\":\"2\"}");
        editor.finish();
        syncFromTheSyncScreen(main);
        editor = openEditor(main, 0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.web_content).getVisibility());
        assertEquals("https://storefront.example/tiendaana", text(editor, R.id.store_web_name));
        assertNotNull(((ImageView) editor.findViewById(R.id.qr_image)).getDrawable());
        assertTrue(editor.findViewById(R.id.btn_web_share).isEnabled());
    }

    // ------------------------------------------------------------------ what the person and the host do

    @org.junit.Before
    public void logs() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A new account, and the app opened again: its start-up download brings the permissions. */
    private static MainActivity loggedIn() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret1");
        Activity main = AppFlow.start();
        assertEquals(MainActivity.class, main.getClass());
        return (MainActivity) main;
    }

    /** A tap on the drawer's Clients item. */
    private static ClientsFragment openClients(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_clients, 0);
        return clients(main);
    }

    private static ClientsFragment clients(MainActivity main) {
        idle();
        return (ClientsFragment) main.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    /** The activity that host started for a result (taken from both of Robolectric's records). */
    private static ShadowActivity.IntentForResult startedFor(Activity host) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started;
    }

    /** The finished child's result goes back to the activity that started it. */
    private static void back(Activity host, ShadowActivity.IntentForResult started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Toolbar "add client", the form filled in, saved; returns the id the editor hands back. */
    private static String addClient(MainActivity main, String name, String creditMax) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clients_add));
        ShadowActivity.IntentForResult add = startedFor(main);
        Clients_EditActivity editor = Robolectric.buildActivity(Clients_EditActivity.class, add.intent).setup().get();
        AppFlow.type(editor, "client_name", name);
        if (!creditMax.isEmpty()) {
            ((Switch) editor.findViewById(R.id.client_credit_has)).setChecked(true);
            AppFlow.type(editor, "client_credit_max", creditMax);
        }
        editor.findViewById(R.id.btn_client_save).performClick();
        idle();
        String id = shadowOf(editor).getResultIntent().getStringExtra("client_id");
        back(main, add, editor);
        return id;
    }

    /** A tap on a row of the client list opens its editor. */
    private static Clients_EditActivity openEditor(MainActivity main, int position) {
        RecyclerView list = openClients(main).getView().findViewById(R.id.recycler_client_list);
        row(list, position).performClick();
        Clients_EditActivity editor = Robolectric.buildActivity(Clients_EditActivity.class, startedFor(main).intent).setup().get();
        idle();
        return editor;
    }

    /** A sale of one item, paid in full by one payment, as Sell_PaymentMultiple finishes it. */
    private static void sell(Context context, String clientId, String clientName, double price, int payment, boolean done) {
        SellCart cart = new SellCart(context);
        cart.setSelectedClient(new Client(clientId, clientName, null, 0, "", 0.0, 0));
        List<Product2> products = new ArrayList<>();
        products.add(new Product2("Café", price, 1, 1, 0, 0));
        cart.setSelectedProducts(products);
        cart.selected_payments = new ArrayList<>();
        cart.selected_payments.add(new Payment(context.getString(payment), price, context));
        cart.setPaymentType("payment_multiple");
        assertNotEquals("", cart.save(done));
    }

    /** The photo button, the gallery's answer (a picture), then OK on the crop screen. */
    private static void pickPhoto(Clients_EditActivity editor) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.client_action_picture_change).performClick();
        ShadowActivity.IntentForResult chooser = startedFor(editor);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picture = new File(editor.getFilesDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        ShadowActivity.IntentForResult crop = startedFor(editor);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        back(editor, crop, cropper);
        assertNotNull(((ImageView) editor.findViewById(R.id.client_ImageView)).getDrawable());
    }

    /** Drawer → Sync → the sync button: the app's own upload and download. */
    private static void syncFromTheSyncScreen(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
        idle();
        main.findViewById(R.id.sync_button).performClick();
        runFullDownload(main);
    }

    /** Runs the FullDownload (next=false) that host started, and hands its end back. */
    private static void runFullDownload(Activity host) throws Exception {
        ShadowActivity.IntentForResult started = startedFor(host);
        assertEquals(FullDownload.class.getName(), started.intent.getComponent().getClassName());
        Activity sync = AppFlow.follow(Robolectric.buildActivity(FullDownload.class, started.intent).setup().get());
        back(host, started, sync);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text box the app adds to its dialog's custom layout. */
    private static EditText dialogInput(AlertDialog dialog) {
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        return (EditText) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static int count(Context context, String sql) {
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
