/*
 * Runs the Products area of the app under Robolectric: the paged product list and its search, the
 * product editor with its category picker, barcode scan and photo crop, the categories tab, and
 * quantity discounts, each test starting from a newly signed-up account. Child activities are
 * built from the intent their host recorded with startActivityForResult, and back returns the
 * child's result to that host, as the framework would after finish. The checks read the stored
 * rows back through AppDatabaseHelper with raw SQL, and RecyclerView rows are reached by laying
 * the list out by hand. idle runs the main looper one second ahead so posted and delayed work
 * finishes before each check.
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.adapters.ProductsAdapter;
import app.fragments.ProductsFragment;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import mx.garnevan.cropper.CropImageActivity;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Products.Products_DiscountsActivity;
import mx.garnevan.pos.Activities.Products.Products_EditActivity;
import mx.garnevan.pos.Activities.Products.Products_EditActivity_CategorySelect;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer → Products: the paged list and its search, the product editor (add, edit,
 * delete, category picker, scan, photo), the categories tab and the quantity discounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    @Test
    public void listLoadsPagesAsItScrollsAndTheSearchHoldsOnLaterPages() throws Exception {
        MainActivity main = loggedIn();
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        // Tea 10 to Tea 34 and Coffee 35 to Coffee 39: 30 active products, of which 25 match tea.
        for (int i = 0; i < 30; i++) {
            ContentValues cv = new ContentValues();
            cv.put("name", (i < 25 ? "Tea " : "Coffee ") + (10 + i));
            cv.put("price", "10");
            cv.put("active", 1);
            db.insert("cnpr_products", cv);
        }
        db.close();
        ProductsFragment products = openProducts(main);
        RecyclerView list = products.getView().findViewById(R.id.recycler_products_list);
        // Only the first page of 20 products is loaded; scrolling to the end loads the remaining
        // 10.
        assertEquals(20, list.getAdapter().getItemCount());
        // The all-products tab shows the full count of 30, not the loaded 20.
        assertTrue(products.tabLayout.getTabAt(0).getText().toString().endsWith("(30)"));
        scrollToEnd(list);
        assertEquals(30, list.getAdapter().getItemCount());

        ((TextView) products.getView().findViewById(R.id.client_filter)).setText("tea");
        // The filter starts again from its first page of 20 matches, and scrolling then reaches
        // all 25 of them, every one a Tea product.
        assertEquals(20, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(25, list.getAdapter().getItemCount());
        for (int i = 0; i < 25; i++) assertTrue(((ProductsAdapter) list.getAdapter()).getItem(i).getName().startsWith("Tea"));
    }

    @Test
    public void addWithRequiredNameThenEditShowsInTheListAndMarksTheRowForSync() throws Exception {
        MainActivity main = loggedIn();
        ShadowActivity.IntentForResult add = startAdd(main);
        Products_EditActivity editor = editor(add);
        editor.findViewById(R.id.btn_product_save).performClick();
        idle();
        // Saving with no name stops in the editor and puts the required-field error on the name
        // box.
        assertEquals(main.getString(R.string.error_field_required), ((EditText) editor.findViewById(R.id.product_name)).getError().toString());

        AppFlow.type(editor, "product_name", "Té verde");
        AppFlow.type(editor, "product_price", "25.5");
        AppFlow.type(editor, "product_cost", "12");
        AppFlow.type(editor, "product_barcode", "7501055300846");
        // Unit and stock are switched on and taxes off, which the stored row shows as unit 1,
        // stock 1 and taxes_apply 0.
        sw(editor, R.id.product_unit).setChecked(true);
        sw(editor, R.id.product_stock_switch).setChecked(true);
        sw(editor, R.id.product_taxes_switch).setChecked(false);
        save(main, add, editor);
        RecyclerView list = productList(main);
        assertEquals("Té verde", text(row(list, 0), R.id.product_name));
        assertEquals(AppUtils.getMoneyFormat("25.5", main), text(row(list, 0), R.id.product_price));
        // The columns are joined with SQLite's || operator, so a single string checks all of them:
        // the cost comes back as 12.0 and synced stays 0 after the save.
        assertEquals("25.5|12.0|7501055300846|1|1|0|0", value(main, "price||'|'||cost||'|'||barcode||'|'||unit||'|'||stock||'|'||taxes_apply||'|'||synced"));

        ShadowActivity.IntentForResult edit = openEditor(main);
        editor = editor(edit);
        assertEquals("7501055300846", text(editor, R.id.product_barcode));
        assertTrue(sw(editor, R.id.product_unit).isChecked());
        assertFalse(sw(editor, R.id.product_taxes_switch).isChecked());
        AppFlow.type(editor, "product_name", "Té negro");
        save(main, edit, editor);
        assertEquals("Té negro", text(row(productList(main), 0), R.id.product_name));
        // After the edit synced is still 0.
        assertEquals("0", value(main, "synced"));
    }

    @Test
    public void deleteTakesTheProductOffTheList() throws Exception {
        MainActivity main = loggedIn();
        addProduct(main, "Té verde", "20");
        ShadowActivity.IntentForResult edit = openEditor(main);
        Products_EditActivity editor = editor(edit);
        idle();
        // Delete goes through the editor's top menu and its confirmation dialog.
        editor.top_menu.performIdentifierAction(R.id.menu_client_delete, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        back(main, edit, editor);
        assertEquals(0, productList(main).getAdapter().getItemCount());
        // The product leaves the list, but its row remains with active 0.
        assertEquals("0", value(main, "active"));
    }

    @Test
    public void categoriesAreAddedWithAColourEditedAndDeletedTakingThemOffTheirProducts() throws Exception {
        MainActivity main = loggedIn();
        addProduct(main, "Agua", "10");
        ProductsFragment products = openProducts(main);
        // Tab 1 is categories, and the toolbar's add item there opens the category dialog.
        products.tabLayout.getTabAt(1).select();
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_products_add));
        AlertDialog dialog = dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name keeps the dialog open with the required-field error on its first text box.
        assertEquals(main.getString(R.string.error_field_required), input(dialog, 0).getError().toString());
        input(dialog, 0).setText("Bebidas");
        // Picking the third colour radio button stores that colour as a hex string in
        // cnpr_categories.
        all(shadowOf(dialog).getView(), RadioButton.class).get(2).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView categories = products.getView().findViewById(R.id.recycler_categories_list);
        assertEquals("Bebidas", text(row(categories, 0), R.id.category_name));
        assertEquals("#9C27B0", one(main, "SELECT color FROM cnpr_categories"));

        // Tapping a row opens the same dialog filled with the category's current name.
        tapRow(categories, 0);
        dialog = dialog();
        assertEquals("Bebidas", input(dialog, 0).getText().toString());
        input(dialog, 0).setText("Bebidas frías");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bebidas frías", text(row(categories, 0), R.id.category_name));

        String category = one(main, "SELECT id FROM cnpr_categories");
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        ContentValues cv = new ContentValues();
        cv.put("id_category", category);
        db.update("cnpr_products", " name = 'Agua' ", cv);
        db.close();
        // The product is linked straight in the database, so the category tab is reloaded to read
        // it.
        products.fproducts_category.reload();
        tapRow(categories, 0);
        // The neutral button starts the delete and the positive button confirms it; afterwards the
        // product's id_category column holds an empty string.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, categories.getAdapter().getItemCount());
        assertEquals("", value(main, "id_category"));
    }

    @Test
    public void categoryPickerSearchesAndHandsTheChoiceToTheProduct() throws Exception {
        MainActivity main = loggedIn();
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        for (String name : new String[]{"Bebidas", "Botanas", "Dulces"}) {
            ContentValues cv = new ContentValues();
            cv.put("category", name);
            cv.put("color", "#F44336");
            db.insert("cnpr_categories", cv);
        }
        db.close();
        Products_EditActivity editor = editor(startAdd(main));
        editor.findViewById(R.id.product_category_select).performClick();
        ShadowActivity.IntentForResult pick = startedFor(editor);
        Products_EditActivity_CategorySelect picker = Robolectric.buildActivity(Products_EditActivity_CategorySelect.class, pick.intent).setup().get();
        // Three inserted categories give four rows, so the list holds one row beyond them;
        // filtering on bot leaves two, of which position 1 is Botanas.
        assertEquals(4, picker.recycler_account.getAdapter().getItemCount());
        AppFlow.type(picker, "client_filter", "bot");
        assertEquals(2, picker.recycler_account.getAdapter().getItemCount());
        tapRow(picker.recycler_account, 1);
        back(editor, pick, picker);
        // The picker's result fills the editor's category field.
        assertEquals("Botanas", text(editor, R.id.product_category));

        AppFlow.type(editor, "product_name", "Papas");
        editor.findViewById(R.id.btn_product_save).performClick();
        idle();
        // The subquery follows the saved product's id_category back to its name, showing the link
        // was stored.
        assertEquals("Botanas", value(main, "(SELECT category FROM cnpr_categories WHERE id = id_category)"));
    }

    @Test
    public void discountTiersOpenTheUpgradeOnTheFreePlanAndAreAddedEditedAndDeletedOnAPaidOne() throws Exception {
        MainActivity main = loggedIn();
        addProduct(main, "Té verde", "200");
        ShadowActivity.IntentForResult edit = openEditor(main);
        Products_EditActivity editor = editor(edit);
        idle();
        editor.top_menu.performIdentifierAction(R.id.menu_products_discount, 0);
        // On the free plan the discount menu opens the upgrade screen instead, so that editor is
        // closed unused.
        assertEquals(Suscription_upgrade_free_pro.class.getName(), startedFor(editor).intent.getComponent().getClassName());
        editor.finish();

        // After the plan change the product list and editor are opened afresh.
        AppFlow.paidPlan(main);
        openProducts(main);
        editor = editor(openEditor(main));
        idle();
        editor.top_menu.performIdentifierAction(R.id.menu_products_discount, 0);
        Products_DiscountsActivity discounts = Robolectric.buildActivity(Products_DiscountsActivity.class, startedFor(editor).intent).setup().get();
        idle();
        // menu_client_note adds a tier; its dialog asks for a quantity in the first box and a
        // percent in the second.
        discounts.top_menu.performIdentifierAction(R.id.menu_client_note, 0);
        AlertDialog dialog = dialog();
        input(dialog, 0).setText("10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With only the quantity typed, the dialog stays open and marks the missing percent.
        assertEquals(main.getString(R.string.error_field_required), input(dialog, 1).getError().toString());
        input(dialog, 1).setText("15");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView tiers = discounts.recycler_discount_list;
        assertEquals("1", text(discounts, R.id.product_discount_count));
        assertEquals("10 = 15%", text(row(tiers, 0), R.id.discount_quantity));
        // 15% off the price of 200 gives 170 per unit at a quantity of 10.
        assertEquals(AppUtils.getMoneyFormat("170.0", main), text(row(tiers, 0), R.id.discount_price));

        tapRow(tiers, 0);
        dialog = dialog();
        input(dialog, 1).setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tiers = discounts.recycler_discount_list;
        // Raising the tier to 20% lowers the price to 160.
        assertEquals(AppUtils.getMoneyFormat("160.0", main), text(row(tiers, 0), R.id.discount_price));

        tapRow(tiers, 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Deleting the tier empties the list and records the deletion in cnpr_deleted for
        // cnpr_products_discount.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", text(discounts, R.id.product_discount_count));
        assertEquals("1", one(main, "SELECT count(*) FROM cnpr_deleted WHERE table_name = 'cnpr_products_discount'"));
    }

    @Test
    public void aScanHandedToTheScannerLandsInTheBarcodeFieldAndContinuousScanStaysBehindThePlan() throws Exception {
        MainActivity main = loggedIn();
        Products_EditActivity editor = editor(startAdd(main));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.product_barcode_scan).performClick();
        ShadowActivity.IntentForResult started = startedFor(editor);
        ActivityScan scan = Robolectric.buildActivity(ActivityScan.class, started.intent).setup().get();
        // handleResult is called directly with an EAN-13 result, so no camera frame is needed; the
        // scanner finishes and its result fills the barcode field.
        scan.handleResult(new Result("7501055300846", null, null, BarcodeFormat.EAN_13));
        back(editor, started, scan);
        assertEquals("7501055300846", text(editor, R.id.product_barcode));

        // From a sale on the free plan: the continuous switch goes back off and opens the upgrade screen.
        Intent fromSell = new Intent(main, ActivityScan.class).putExtra("fromSell", "1").putExtra("scanContinue", "1");
        scan = Robolectric.buildActivity(ActivityScan.class, fromSell).setup().get();
        scan.findViewById(R.id.scan_continue).performClick();
        // On the free plan, turning continuous scan on from a sale turns it back off and starts
        // the upgrade screen.
        assertFalse(sw(scan, R.id.scan_continue).isChecked());
        assertEquals(Suscription_upgrade_free_pro.class.getName(), startedFor(scan).intent.getComponent().getClassName());

        // On a paid plan the owner holds scan_fluid: the switch stays on and the result says so.
        AppFlow.paidPlan(main);
        scan = Robolectric.buildActivity(ActivityScan.class, fromSell).setup().get();
        scan.findViewById(R.id.scan_continue).performClick();
        scan.findViewById(R.id.scan_continue).performClick();
        // On a paid plan the two taps leave the switch checked and start nothing.
        assertTrue(sw(scan, R.id.scan_continue).isChecked());
        assertNull(shadowOf(scan).getNextStartedActivity());
        scan.handleResult(new Result("7501055300846", null, null, BarcodeFormat.EAN_13));
        // With continuous scan on, the result carries scan_next set to "1".
        assertEquals("1", shadowOf(scan).getResultIntent().getStringExtra("scan_next"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes through ImageDecoder
    public void aPhotoPickedAndCroppedIsStoredWithTheProduct() throws Exception {
        MainActivity main = loggedIn();
        ShadowActivity.IntentForResult add = startAdd(main);
        Products_EditActivity editor = editor(add);
        AppFlow.type(editor, "product_name", "Té verde");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The picture button opens a chooser intent for the source of the image.
        editor.findViewById(R.id.client_action_picture_change).performClick();
        ShadowActivity.IntentForResult chooser = startedFor(editor);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A 64 by 48 PNG written to the app's files is returned as the picked image.
        File picture = new File(editor.getFilesDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // The picked image goes on to the cropper, whose android.R.id.button1 finishes the crop.
        ShadowActivity.IntentForResult crop = startedFor(editor);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        back(editor, crop, cropper);
        assertNotNull(((ImageView) editor.findViewById(R.id.product_ImageView)).getDrawable());
        save(main, add, editor);
        // The saved product row has its img column set.
        assertEquals("1", value(main, "img IS NOT NULL"));
    }

    @Test
    public void aPriceIsNormalisedAndAProductWithoutOneShowsVariableAndNoDiscounts() throws Exception {
        MainActivity main = loggedIn();
        addProduct(main, "Té verde", ".5");
        // A price typed as .5 is stored as 0.5.
        assertEquals("0.5", value(main, "price"));
        ShadowActivity.IntentForResult edit = openEditor(main);
        Products_EditActivity editor = editor(edit);
        AppFlow.type(editor, "product_price", "");
        save(main, edit, editor);
        // A product saved with an empty price shows as variable in the list.
        assertEquals("variable", text(row(productList(main), 0), R.id.product_price));
        editor = editor(openEditor(main));
        idle();
        // Such a product offers no discount menu, though delete stays available.
        assertFalse(editor.top_menu.findItem(R.id.menu_products_discount).isVisible());
        assertTrue(editor.top_menu.findItem(R.id.menu_client_delete).isVisible());
    }

    private static void idle() {
        // idleFor also runs tasks posted with delays of up to one second, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A new account, and the app opened again: its start-up download brings the permissions. */
    private static MainActivity loggedIn() throws Exception {
        // AppFlow.start opens the app again after the sign-up, and its download brings the role's
        // permissions.
        AppFlow.signUp(AppFlow.newEmail(), "secret1");
        return (MainActivity) AppFlow.start();
    }

    /** A tap on the drawer's Products item. */
    private static ProductsFragment openProducts(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_products, 0);
        idle();
        // Returns the fragment the activity keeps in fragment_products, not a lookup in
        // root_frame.
        return main.fragment_products;
    }

    private static RecyclerView productList(MainActivity main) {
        return main.fragment_products.getView().findViewById(R.id.recycler_products_list);
    }

    /** Drawer → Products → toolbar "+": the editor started in add mode. */
    private static ShadowActivity.IntentForResult startAdd(MainActivity main) {
        openProducts(main);
        // The add item is fed to onOptionsItemSelected as a RoboMenuItem, as a toolbar tap would
        // be.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_products_add));
        return startedFor(main);
    }

    private static Products_EditActivity editor(ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(Products_EditActivity.class, started.intent).setup().get();
    }

    private static void addProduct(MainActivity main, String name, String price) {
        ShadowActivity.IntentForResult add = startAdd(main);
        Products_EditActivity editor = editor(add);
        AppFlow.type(editor, "product_name", name);
        AppFlow.type(editor, "product_price", price);
        save(main, add, editor);
    }

    /** A tap on the first row of the product list. */
    private static ShadowActivity.IntentForResult openEditor(MainActivity main) {
        tapRow(productList(main), 0);
        return startedFor(main);
    }

    private static void save(MainActivity main, ShadowActivity.IntentForResult started, Products_EditActivity editor) {
        editor.findViewById(R.id.btn_product_save).performClick();
        // Idles so the save work has finished and the editor is finishing before its result is
        // handed back.
        idle();
        back(main, started, editor);
    }

    private static ShadowActivity.IntentForResult startedFor(Activity host) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Fails at once if the host started nothing for a result.
        assertNotNull(started);
        // The same start is also taken off the application's plain queue, so it does not linger
        // for later reads.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started;
    }

    private static void back(Activity host, ShadowActivity.IntentForResult started, Activity child) {
        // A child that has not finished has no result to hand back yet.
        assertTrue(child.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void scrollToEnd(RecyclerView list) {
        // Lays the list out first, so scrollBy acts on rows that exist.
        row(list, 0);
        // Scrolling far past any content reaches the last row, which loads the next page.
        list.scrollBy(0, 100000);
        idle();
    }

    /** The row at position, laid out (a load that a layout starts is laid out too). */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = null;
        // A layout can start a load that adds rows, so up to four passes are made until the holder
        // at position exists.
        for (int i = 0; i < 4 && holder == null; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 600);
            // The scroll takes effect only on the next layout, so layout is called again before
            // the holder is looked up.
            list.scrollToPosition(position);
            list.layout(0, 0, 1080, 600);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Switch sw(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void tapRow(RecyclerView list, int position) {
        // Rows take the tap on their cardview child, not on the row root.
        row(list, position).findViewById(R.id.cardview).performClick();
    }

    /** The text boxes the app adds to its dialog's custom layout, in order. */
    private static EditText input(AlertDialog dialog, int index) {
        return all(shadowOf(dialog).getView(), EditText.class).get(index);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        // The tree is walked depth first, root before children, so the list is in layout order,
        // which is what input and the radio buttons index into.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** One value of the first product row (or a subquery), as the app stored it. */
    private static String value(Context context, String column) {
        // The product row with the earliest db_date is read; every test that uses this has a
        // single product.
        return one(context, "SELECT " + column + " FROM cnpr_products ORDER BY db_date LIMIT 1");
    }

    private static String one(Context context, String sql) {
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // An empty result comes back as an empty string, and a NULL column as null, since
            // getString returns null for it.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            db.close();
        }
    }
}
