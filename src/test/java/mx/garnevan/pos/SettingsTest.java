/*
 * Robolectric tests for the settings screens and the users list, each starting from a fresh
 * sign-up and a restarted MainActivity. They reach each screen through the drawer, either from the
 * settings list (openSetting) or from a drawer item. Choices are made with taps, typing, pickers
 * and dialog buttons, and results that the system would deliver between activities are handed back
 * by hand. What each screen saved is then read back from the app's database file, with any picture
 * column turned into its width and height. A number of tests repeat a check on a paid plan, which
 * paidPlan switches to and then restarts the app. Native graphics mode lets the screens decode
 * real images and lets the QR reader work on the bitmap the screen draws.
 */
package mx.garnevan.pos;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.skydoves.colorpickerview.ColorPickerView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Sell.Sell_Taxes;
import mx.garnevan.pos.Activities.Settings.Settings_account_edit;
import mx.garnevan.pos.Activities.Settings.Settings_currency_edit;
import mx.garnevan.pos.Activities.Settings.Settings_store_edit;
import mx.garnevan.pos.Activities.Settings.Settings_taxes_list;
import mx.garnevan.pos.Activities.Settings.Settings_web_edit;
import mx.garnevan.pos.Activities.Settings.Settings_workinghours_edit;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.Activities.Users.Users_add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and users, each from the start: a real sign-up, the app started again (its
 * sync brings the company's permissions and plan down), then the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes through ImageDecoder
public class SettingsTest {

    /** FileProvider keeps each authority's folders in a static cache, and each test has new folders. */
    @Before
    public void freshFileProviderFolders() throws Exception {
        // sCache is FileProvider's private static map, so it is reached by reflection and cleared
        // before each test. Otherwise a path strategy cached by an earlier test would still point
        // to that test's folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void myAccountNamePhoneAndPhotoAreSavedAndTheDrawerShowsTheName() throws Exception {
        MainActivity main = loggedIn();
        // openSetting takes either a string resource or a literal title and matches it against the
        // rows' titles.
        Activity account = openSetting(main, R.string.action_account);
        assertEquals(Settings_account_edit.class, account.getClass());
        AppFlow.type(account, "account_name", "Berta");
        AppFlow.type(account, "account_phone", "5551234");
        // The gallery hands back a 300 × 200 picture.
        pickPhoto(account, "account_action_picture_change", 300, 200);
        AppFlow.tap(account, "btn_account_save");
        returnTo(main, account);
        // The stored picture decodes to 200 × 200, though the picture picked was 300 × 200. The
        // user's row is found through the uid kept in the session.
        assertEquals("Berta|5551234|200x200", row("SELECT name, phone, img FROM cnpr_users WHERE id = ?", session("uid")));
        // The drawer header shows the new name without the app being started again.
        assertEquals("Berta", text(main, R.id.account_name_1));
    }

    @Test
    public void currencyChangesTheSellTotalAndTheProductPrices() throws Exception {
        MainActivity main = loggedIn();
        addProduct("Queso", "1234.5");
        Activity currency = openSetting(main, R.string.action_currecy);
        assertEquals(Settings_currency_edit.class, currency.getClass());
        // Choosing the currency also moves the symbol-position spinner, which the next line
        // checks.
        AppFlow.pick(currency, "currency_selected", 3); // EUR / € / Euro: right, ",", 2
        assertEquals(2, ((Spinner) currency.findViewById(R.id.currency_position)).getSelectedItemPosition());
        // Entry 3 of the decimals spinner shows three decimals in the totals below.
        AppFlow.pick(currency, "currency_decimals", 3);
        AppFlow.tap(currency, "btn_currency_save");

        drawer(main, R.id.nav_sell);
        AppFlow.tap(main, "sell_viewlist"); // the eye shows the products
        // An empty cart: zero with three decimals, a comma as the decimal mark and the symbol on
        // the right.
        assertEquals("0,000 €", text(main, R.id.sell_total));
        // 1234.5 is shown as 1.234,500 €: a dot between thousands, three decimals and the symbol
        // after the number.
        assertEquals("1.234,500 €", text(list(main, R.id.sell_product_list).getChildAt(0), R.id.product_price));
    }

    @Test
    public void myStoreSavesItsDetailsLogoAndTicketChoicesAndAsksForTheName() throws Exception {
        MainActivity main = loggedIn();
        Activity store = openSetting(main, R.string.action_company);
        assertEquals(Settings_store_edit.class, store.getClass());
        // The ticket's logo and message are the paid plan's.
        assertFalse(store.findViewById(R.id.store_switch_img).isEnabled() || store.findViewById(R.id.store_switch_message).isEnabled());
        // This store screen is closed, because paidPlan starts the app again and the screen is
        // opened afresh.
        store.finish();

        main = paidPlan();
        store = openSetting(main, R.string.action_company);
        AppFlow.type(store, "store_name", "");
        AppFlow.tap(store, "btn_store_save");
        // An empty name shows the required-field error on the field, and the screen stays open.
        assertEquals(store.getString(R.string.error_field_required), String.valueOf(((EditText) store.findViewById(R.id.store_name)).getError()));
        assertFalse(store.isFinishing());

        AppFlow.type(store, "store_name", "La Esquina");
        AppFlow.type(store, "store_phone", "5550000");
        AppFlow.type(store, "store_address", "Calle 1");
        pickPhoto(store, "store_action_picture_change", 400, 200);
        assertTrue(((Switch) store.findViewById(R.id.store_switch_client)).isChecked()); // as the sign-up made the company
        // Turns the ticket's client switch off, so ticket_client is saved as 0.
        AppFlow.tap(store, "store_switch_client");
        AppFlow.tap(store, "store_switch_message");
        ((TextInputLayout) store.findViewById(R.id.store_message)).getEditText().setText("Gracias");
        AppFlow.tap(store, "btn_store_save");
        // The logo keeps the 400 × 200 size it was picked at. The company row is found through the
        // cid kept in the session.
        assertEquals("La Esquina|5550000|Calle 1|0|1|Gracias|400x200", row("SELECT name, phone, address, ticket_client, ticket_message, ticket_message_text, img FROM cnpr_company WHERE id = ?", session("cid")));
    }

    @Test
    public void taxesAreAddedEditedAndDeletedAndTheSaleOffersThem() throws Exception {
        MainActivity main = loggedIn();
        Activity taxes = openSetting(main, R.string.action_taxes);
        assertEquals(Settings_taxes_list.class, taxes.getClass());
        // 150 is over 100 %, so the dialog refuses it with a toast and no row is added.
        taxDialog(taxes, null, "IVA", "150"); // over 100 %: refused
        assertEquals(taxes.getString(R.string.tax_error_pct_100), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(taxes, R.id.recycler_taxes_list).getChildCount());

        taxDialog(taxes, null, "IVA", "16");
        View row = list(taxes, R.id.recycler_taxes_list).getChildAt(0);
        // The row's name and details together show that the tax is added automatically, at 16.0 %.
        assertEquals("IVA " + taxes.getString(R.string.add_automatic) + " | 16.0%", text(row, R.id.tax_name) + " " + text(row, R.id.tax_details));
        // Passing the row edits that tax instead of adding a new one, and the list then shows the
        // new name and value.
        taxDialog(taxes, row, "IVA reducido", "8");
        row = list(taxes, R.id.recycler_taxes_list).getChildAt(0);
        assertEquals("IVA reducido " + taxes.getString(R.string.add_automatic) + " | 8.0%", text(row, R.id.tax_name) + " " + text(row, R.id.tax_details));
        // The sale's taxes screen lists what the settings saved.
        assertEquals(List.of("IVA reducido"), saleTaxes(main));

        row.findViewById(R.id.printer_clic).performClick();
        // The neutral button deletes, and the positive button of the dialog that comes next
        // confirms it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(taxes, R.id.recycler_taxes_list).getChildCount());
        assertEquals(List.of(), saleTaxes(main));
    }

    @Test
    public void webCatalogueIsCreatedOnTheServerEditedShownAsQrAndSharedOnlyOnAPaidPlan() throws Exception {
        MainActivity main = loggedIn();
        Activity web = openSetting(main, R.string.action_company_store);
        assertEquals(Settings_web_edit.class, web.getClass());
        // "ab" is too short for a catalogue address.
        AppFlow.type(web, "web_url", "ab"); // the server wants 3 characters at least
        AppFlow.tap(web, "btn_save");
        assertEquals(web.getString(R.string.web_error_urlinvalid), ShadowToast.getTextOfLatestToast());

        // nanoTime keeps the catalogue name unique on each run, since the name is checked on the
        // server.
        String name = "tienda" + System.nanoTime();
        AppFlow.type(web, "web_url", name);
        // Saving starts another screen. Its result is handed back to the web screen, which then
        // opens again in edit mode.
        returnTo(web, AppFlow.tap(web, "btn_save")); // created: the app syncs (FullDownload)
        web = AppFlow.follow(web);                   // and the screen opens again, editing
        String address = "https://webstore.example/" + name;
        assertEquals(address, text(web, R.id.store_web_name));
        // The QR image encodes the same address that is shown as text.
        assertEquals(address, readQr(web.findViewById(R.id.qr_image)));
        // Item 0 of the toolbar menu, sharing, is hidden on the free plan.
        assertFalse(toolbar(web).getMenu().getItem(0).isVisible());

        web.findViewById(R.id.web_color_primary).performClick();
        chooseColor(Color.rgb(0x33, 0x66, 0xFF));
        AppFlow.type(web, "web_social_facebook", "laesquina");
        // Spinner entries are chosen by position. The row below shows the values these positions
        // are saved as.
        AppFlow.pick(web, "order_active", 2); // WhatsApp
        AppFlow.pick(web, "deliver_type", 1); // to the address
        AppFlow.type(web, "deliver_price", "25");
        AppFlow.tap(web, "btn_save");
        // The chosen colour is saved as "#3366FF".
        assertEquals(name + "|#3366FF|laesquina|whatsapp|address|25", row("SELECT url, color_primary, social_facebook, order_active, deliver_type, deliver_price FROM cnpr_company_store WHERE id_company = ?", session("cid")));

        main = paidPlan();
        web = openSetting(main, R.string.action_company_store);
        assertTrue(toolbar(web).getMenu().getItem(0).isVisible());
        // Sharing needs the storage permission. Without it the share may not start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menuItem0(web);
        // The activity started is a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address, share.getStringExtra(Intent.EXTRA_TEXT));
        // Besides the address as text, the share carries a stream, which is checked only to be
        // present.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void workingHoursOpenTheUpgradeOnTheFreePlanAndAreEditedOnAPaidPlan() throws Exception {
        MainActivity main = loggedIn();
        // On the free plan the working-hours row opens the upgrade screen instead of the editor.
        assertEquals(Suscription_upgrade_free_pro.class, openSetting(main, "Horario de servicio").getClass());

        main = paidPlan();
        Activity hours = openSetting(main, "Horario de servicio");
        assertEquals(Settings_workinghours_edit.class, hours.getClass());
        menuItem0(hours);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK with the times left empty marks the first time field as required.
        press(DialogInterface.BUTTON_POSITIVE);
        // The dialog's EditTexts in depth-first order: 0 is the start time, 1 the end time.
        List<EditText> times = inDialog(EditText.class);
        assertEquals(hours.getString(R.string.error_field_required), String.valueOf(times.get(0).getError()));
        inDialog(Spinner.class).get(0).setSelection(1); // Martes
        setTime(times.get(0), 9, 0);
        setTime(times.get(1), 18, 30);
        // The dialog fetched before the first OK is still the one in use, so its OK now saves the
        // hours.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View row = list(hours, R.id.recycler_account).getChildAt(0);
        // Day position 1 is shown as MARTES, and the times are shown as HH:mm.
        assertEquals("MARTES 09:00 18:30", text(row, R.id.day_number) + " " + text(row, R.id.hour_start) + " " + text(row, R.id.hour_end));

        row.findViewById(R.id.cardview).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the end time is changed. The start time, 09:00, stays as it was.
        setTime(inDialog(EditText.class).get(1), 20, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row = list(hours, R.id.recycler_account).getChildAt(0);
        assertEquals("20:00", text(row, R.id.hour_end));

        row.findViewById(R.id.cardview).performClick();
        // Neutral deletes the hours, and the positive button of the next dialog confirms it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(hours, R.id.recycler_account).getChildCount());
    }

    @Test
    public void usersAreListedAddedAndEditedThroughTheServerWithTheRolesOfThePlan() throws Exception {
        MainActivity main = loggedIn();
        drawer(main, R.id.nav_users);
        View owner = list(main, R.id.recycler_users_list).getChildAt(0);
        // The owner is user #1, named as at sign-up.
        assertEquals("#1 - Ana " + main.getString(R.string.role_owner), text(owner, R.id.user_name) + " " + text(owner, R.id.user_role));

        // The add item is passed to onOptionsItemSelected directly, without a real menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_users_add));
        Activity add = AppFlow.follow(main);
        assertEquals(Users_add.class, add.getClass());
        // The new user gets the seller role, at position 1.
        assertEquals(2, ((Spinner) add.findViewById(R.id.account_role)).getCount()); // the prompt and, on the free plan, the seller only
        String email = AppFlow.newEmail();
        AppFlow.type(add, "account_name", "Carla");
        AppFlow.type(add, "account_email", email);
        AppFlow.pick(add, "account_role", 1);
        ((Switch) add.findViewById(R.id.account_active)).setChecked(true);
        AppFlow.tap(add, "btn_account_save");
        // The save goes through the server; the users list is shown again before it is read.
        usersAfterSave(main, add);
        View carla = list(main, R.id.recycler_users_list).getChildAt(1);
        assertEquals("#2 - Carla " + email + " " + main.getString(R.string.role_seller),
                text(carla, R.id.user_name) + " " + text(carla, R.id.user_email) + " " + text(carla, R.id.user_role));

        carla.performClick();
        Activity edit = AppFlow.follow(main);
        // A user's email can't be changed once the user exists.
        assertFalse(edit.findViewById(R.id.account_email).isEnabled());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.account_role)).getSelectedItemPosition());
        AppFlow.type(edit, "account_name", "Carla Ruiz");
        ((Switch) edit.findViewById(R.id.account_active)).setChecked(false);
        AppFlow.tap(edit, "btn_account_save");
        usersAfterSave(main, edit);
        carla = list(main, R.id.recycler_users_list).getChildAt(1);
        assertEquals("#2 - Carla Ruiz", text(carla, R.id.user_name));
        // An inactive user's row is drawn at half opacity.
        assertEquals(0.5f, carla.getAlpha(), 0.01f);

        main = paidPlan();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_users_add));
        Spinner roles = AppFlow.follow(main).findViewById(R.id.account_role);
        assertEquals(3, roles.getCount()); // the prompt, admin and seller
        // On the paid plan admin is listed at position 1, before seller.
        assertEquals(main.getString(R.string.role_admin), roles.getItemAtPosition(1));
    }

    /** Signs up, then starts the app again: its start-up sync brings the company's rows down. */
    static MainActivity loggedIn() throws Exception {
        // Starting the app again runs its start-up sync, which brings the company's rows down.
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        return (MainActivity) AppFlow.start();
    }

    /** The test alone sets the paid plan, then starts the app again. */
    static MainActivity paidPlan() throws Exception {
        // The plan is changed through the application context, and then the app is started again.
        AppFlow.paidPlan(RuntimeEnvironment.getApplication());
        return (MainActivity) AppFlow.start();
    }

    static void drawer(MainActivity main, int item) throws Exception {
        // Picks the drawer item as a tap would, then follows whatever screen it starts.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        AppFlow.follow(main);
    }

    static Activity openSetting(MainActivity main, int title) throws Exception {
        return openSetting(main, main.getString(title));
    }

    /** Drawer -> Settings -> the row with this title: taps its button and follows what it opens. */
    static Activity openSetting(MainActivity main, String title) throws Exception {
        drawer(main, R.id.nav_settings);
        // The list is laid out 4000 pixels tall, so every settings row is a child and can be
        // searched.
        RecyclerView settings = list(main, R.id.recycler_account);
        for (int i = 0; i < settings.getChildCount(); i++) {
            if (text(settings.getChildAt(i), R.id.nav_title).equals(title)) {
                // The tap goes to the row's action button, not to the row itself.
                settings.getChildAt(i).findViewById(R.id.nav_action).performClick();
                return AppFlow.follow(main);
            }
        }
        // Fails loudly when no row shows the title, for example because the plan or permissions
        // leave it out.
        throw new AssertionError("no settings row " + title);
    }

    /** The system hands a finished activity's result back to the one that started it. */
    static void returnTo(Activity parent, Activity child) {
        // Delivers the child's result code and data to the parent under the child's own intent, as
        // the system would when the child finishes.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The gallery hands back a w x h picture; the cropper stand-in's OK sends it back to the screen. */
    static void pickPhoto(Activity screen, String changeButton, int w, int h) throws Exception {
        // The camera permission is granted before the change button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppFlow.tap(screen, changeButton);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is started with request code 200. The check fails if the screen started
        // anything else first.
        assertEquals(200, picker.requestCode);
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A red w × h picture is encoded as a PNG, which the content resolver then serves.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime gives each call its own gallery address, so two pictures in one test don't
        // clash.
        Uri gallery = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(gallery));

        Activity crop = AppFlow.follow(screen);
        assertEquals("mx.garnevan.cropper.CropImageActivity", crop.getClass().getName());
        // button1 is the cropper's OK button; tapping it sets the result that returnTo then passes
        // back.
        crop.findViewById(android.R.id.button1).performClick();
        returnTo(screen, crop);
        // Follows what the screen does after the crop, if it starts anything.
        AppFlow.follow(screen);
    }

    /** The colour picker dialog: the colour is chosen on its picker, then OK. */
    static void chooseColor(int color) throws Exception {
        // The main looper is idled first, so the colour dialog has been shown before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The colour is set on the first ColorPickerView found in the dialog.
        views(dialog.getWindow().getDecorView(), ColorPickerView.class).get(0).selectByHsvColor(color);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a QR reader reads from the image shown. */
    static String readQr(ImageView image) throws Exception {
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills the array with ARGB ints row by row, which is the form
        // RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // QRCodeReader.decode throws when it finds no QR code, so the test then fails with that
        // exception and not with an unequal string.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The tax dialog, for a new tax (row null) or the tapped row: name, value, OK. */
    static void taxDialog(Activity taxes, View row, String name, String value) throws Exception {
        // A new tax is added through the toolbar item with id menu_client_note.
        if (row == null) toolbar(taxes).getMenu().performIdentifierAction(R.id.menu_client_note, 0);
        else row.findViewById(R.id.printer_clic).performClick();
        List<EditText> fields = inDialog(EditText.class);
        fields.get(0).setText(name);
        // The dialog's first field is the name and the second the percentage.
        fields.get(1).setText(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The sale's taxes screen, opened from the sell screen's menu: the names it lists. */
    static List<String> saleTaxes(MainActivity main) throws Exception {
        // The taxes item is passed straight to MainActivity's options handler.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sell_taxes));
        Activity sale = AppFlow.follow(main);
        assertEquals(Sell_Taxes.class, sale.getClass());
        List<String> names = new ArrayList<>();
        RecyclerView taxes = list(sale, R.id.recycler_client_list);
        // Only the child rows are read, so this relies on list laying every row out.
        for (int i = 0; i < taxes.getChildCount(); i++) names.add(text(taxes.getChildAt(i), R.id.tax_name));
        // Finishes the sale's taxes screen after reading it, so it doesn't stay open.
        sale.finish();
        return names;
    }

    static Toolbar toolbar(Activity activity) {
        // Finds only a toolbar with the id toolbar; this is unlike SellTest's toolbar, which walks
        // the decor view.
        return activity.findViewById(R.id.toolbar);
    }

    /** Taps the toolbar's first menu item. */
    static void menuItem0(Activity activity) {
        // The item's own id is looked up and used, so the tap works whatever item comes first.
        toolbar(activity).getMenu().performIdentifierAction(toolbar(activity).getMenu().getItem(0).getItemId(), 0);
    }

    /** Taps a button of the latest dialog; its listener runs through the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a time field and sets the time in the picker it opens. */
    static void setTime(EditText field, int hour, int minute) {
        field.performClick();
        // The latest dialog is assumed to be the TimePickerDialog that the field's tap opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the picker and then confirmed with OK, so the field gets it through
        // the app's own listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After Users_add: MainActivity syncs (FullDownload) and then shows the users again. */
    static void usersAfterSave(MainActivity main, Activity usersAdd) throws Exception {
        returnTo(main, usersAdd);
        // Users_add's result starts a second screen in MainActivity; that screen's result is
        // handed back too, and the users list is then followed.
        returnTo(main, AppFlow.follow(main));
        AppFlow.follow(main);
    }

    /** A product made by the app's own helper, as the product screen saves one. */
    static void addProduct(String name, String price) {
        // Written through the app's helper on the application context, without an activity.
        AppDatabaseHelper db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        ContentValues product = new ContentValues();
        product.put("name", name);
        // Only name, price and active are set; every other column keeps its default.
        product.put("price", price);
        product.put("active", 1);
        db.insert("cnpr_products", product);
        db.close();
    }

    static String session(String key) {
        return SessionManager.getValue(RuntimeEnvironment.getApplication(), key);
    }

    /** A list laid out as the screen shows it, so its rows exist. */
    static RecyclerView list(Activity activity, int id) {
        // The main looper is idled first, so the adapter has its data before the rows are laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(id);
        // A large exact size, 1080 × 4000, so that every row in these short lists is laid out as a
        // child.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> inDialog(Class<T> type) {
        // Searches the whole decor view of the latest AlertDialog.
        return views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is checked first, then its children depth-first, so the views come out
        // in on-screen order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The first row the app's database gives, joined by "|"; a picture is given as its width x height. */
    static String row(String sql, String... args) {
        // Opens the app's database.db file read-only, apart from the app's helper.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, args)) {
            // Fails when the query finds no row.
            assertTrue(cursor.moveToFirst());
            List<String> values = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns that are not blobs are added as text.
                if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                    values.add(cursor.getString(i));
                    continue;
                }
                // A blob column is decoded as a bitmap, and its width x height is added in place
                // of its bytes.
                Bitmap image = BitmapFactory.decodeByteArray(cursor.getBlob(i), 0, cursor.getBlob(i).length);
                values.add(image.getWidth() + "x" + image.getHeight());
            }
            return String.join("|", values);
        }
    }
}
