/*
 * Robolectric tests of the inventory: SellTest.signUp gives a fresh account, and products and
 * stock come from SellTest.product and stockIn or from direct SQLite inserts. openInventory
 * selects the inventory through the navigation menu and returns MainActivity's InventoryFragment,
 * whose per-warehouse lists are checked tile by tile for name, stock and coloured dot. Entry and
 * exit screens are driven through pick, scan and answer, and answer fills the latest dialog's
 * first field and presses its positive button. The resulting cnpr_warehouse_movements rows and the
 * refreshed stock are then checked. row lays a list out twice, since a layout that shows the
 * list's end loads its next page.
 */
package mx.garnevan.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.fragments.InventoryFragment;
import app.fragments.WarehouseStockFragment;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.ActivityScan;

import static mx.garnevan.pos.SellTest.click;
import static mx.garnevan.pos.SellTest.idle;
import static mx.garnevan.pos.SellTest.layout;
import static mx.garnevan.pos.SellTest.product;
import static mx.garnevan.pos.SellTest.stockIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inventory (drawer → Inventory): stock per warehouse with its colours and search, and
 * stock entries and exits recorded as warehouse movements.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void stockPerWarehouseHasATabEachColouredTilesAndASearchThatHoldsOnLaterPages() throws Exception {
        MainActivity main = SellTest.signUp(null);
        // A second warehouse inserted straight into SQLite, so the inventory shows a tab for it
        // next to the main one.
        ContentValues bodega = new ContentValues();
        bodega.put("name", "Bodega");
        bodega.put("phone", "");
        bodega.put("address", "");
        bodega.put("db_date", "2999-01-01 00:00:00");
        SellTest.insert(main, "cnpr_warehouse", bodega);
        stockedProducts(main);

        InventoryFragment inventory = openInventory(main);
        assertEquals(View.VISIBLE, inventory.tabLayout.getVisibility());
        assertEquals(2, inventory.tabLayout.getTabCount());
        assertEquals("Principal", inventory.tabLayout.getTabAt(0).getText());
        assertEquals("Bodega", inventory.tabLayout.getTabAt(1).getText());

        RecyclerView list = inventory.main_warehouse.recycler_account;
        assertEquals(4, list.getAdapter().getItemCount());
        // Worked levels from stockedProducts: Agua has 10 in and no minimum, so it is green.
        // Banana has 3, below its minimum of 5, so it is orange. Cafe has 2 in and 2 out, so it is
        // red at 0. Dulce is untracked and has no dot.
        assertTile(list, 0, "Agua", "10.0", R.drawable.status_circle_green);
        assertTile(list, 1, "Banana", "3.0", R.drawable.status_circle_orange);
        assertTile(list, 2, "Cafe", "0.0", R.drawable.status_circle_red);
        assertTile(list, 3, "Dulce", "0.0", 0);
        // Dulce was created with an empty price, and the tile then shows "variable" instead of an
        // amount.
        assertEquals("variable", text(row(list, 3), R.id.product_price));

        // The other warehouse's tab: no movements there, so no stock.
        inventory.viewPager.setCurrentItem(1);
        // idle() lets the pager create the second page's fragment, which adapter.getItem(1) then
        // returns.
        idle();
        RecyclerView other = ((WarehouseStockFragment) inventory.adapter.getItem(1)).recycler_account;
        assertTile(other, 0, "Agua", "0.0", R.drawable.status_circle_red);
        filter(main, 1);   // the filter acts on the tab shown: nothing is green here
        assertEquals(0, other.getAdapter().getItemCount());

        // Search, also on the pages loaded as the list scrolls.
        for (int i = 0; i < 22; i++) product(main, "Té " + i, "5", "", 0);
        inventory.main_warehouse.product_filter.setText("Ban");
        assertEquals(1, list.getAdapter().getItemCount());
        inventory.main_warehouse.product_filter.setText("Té");
        assertEquals(20, list.getAdapter().getItemCount());
        layout(list);
        // The large scroll reaches the list's end, which loads the next page. idle() lets that
        // load finish before the count is read.
        list.scrollBy(0, 1000000);
        idle();
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void stockEntryPicksProductsBySearchAndRaisesTheirStock() throws Exception {
        MainActivity main = SellTest.signUp(null);
        // The last argument 1 makes the product tracked, and "111" is the barcode that scan uses
        // later.
        String agua = product(main, "Agua", "10", "111", 1);
        stockIn(main, agua, "10");
        InventoryFragment inventory = openInventory(main);

        Activity entry = SellTest.menu(main, R.id.menu_inventory_add);
        assertEquals(main.getString(R.string.inventory_movement_add), entry.getTitle());
        // The lower-case "agu" still finds Agua. The quantity 4 goes into the dialog that opens
        // when the product is tapped.
        pick(entry, "agu", "4");
        assertEquals(1, ((RecyclerView) entry.findViewById(R.id.sell_product_list)).getAdapter().getItemCount());
        click(entry, "btn_sell_movement_add");
        // The add button asks for a description. "Compra" becomes the movement's description, and
        // the screen closes once it is saved.
        answer("Compra");
        assertTrue(entry.isFinishing());
        SellTest.back(main, entry);

        assertEquals("4|0|Compra|" + AppUtils.getWarehouseId(main), SellTest.row(main,
                "SELECT quantity_in, quantity_out, description, id_warehouse FROM cnpr_warehouse_movements WHERE id_product = '" + agua + "' AND description = 'Compra'"));
        // 10 in earlier plus 4 now gives 14.0 on Agua's tile.
        assertEquals("14.0", text(row(inventory.main_warehouse.recycler_account, 0), R.id.product_stock));
    }

    @Test
    public void stockExitPicksProductsByScanLowersTheirStockAndAQuantityThatIsNoNumberShowsItsMessage() throws Exception {
        MainActivity main = SellTest.signUp(null);
        String agua = product(main, "Agua", "10", "111", 1);
        stockIn(main, agua, "10");
        InventoryFragment inventory = openInventory(main);

        Activity exit = SellTest.menu(main, R.id.menu_inventory_minus);
        assertEquals(main.getString(R.string.inventory_movement_minus), exit.getTitle());
        scan(exit, "111");
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        // Both the empty text and a lone "." are refused with the required-field error, and the
        // dialog stays open.
        for (String typed : new String[]{"", "."}) {
            answer(typed);
            assertEquals(main.getString(R.string.error_field_required), SellTest.firstEditText(shadowOf(quantity).getView()).getError().toString());
        }
        assertTrue(quantity.isShowing());
        answer("3");
        click(exit, "btn_sell_movement_add");
        // The description is left empty for the exit, and saving still succeeds.
        answer("");
        SellTest.back(main, exit);

        assertEquals("0|3", SellTest.row(main,
                "SELECT quantity_in, quantity_out FROM cnpr_warehouse_movements WHERE id_product = '" + agua + "' AND quantity_out > 0"));
        // 10 − 3 = 7.0.
        assertEquals("7.0", text(row(inventory.main_warehouse.recycler_account, 0), R.id.product_stock));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void filterShowsOnlyTheChosenStockLevel() throws Exception {
        MainActivity main = SellTest.signUp(null);
        stockedProducts(main);
        SellTest.product(main, "Elote", "10", "555", 1); // tracked, never moved
        main = (MainActivity) AppFlow.start(); // its sync: the server keeps a stock row for each tracked product
        InventoryFragment inventory = openInventory(main);
        RecyclerView list = inventory.main_warehouse.recycler_account;

        // The expected names for each filter level. Index 0 is null because "all" is checked only
        // by count.
        String[][] only = {null, {"Agua"}, {"Banana"}, {"Cafe", "Elote"}};
        // The loop runs from red down to 0, so it ends with the filter back on all. At red,
        // Elote's 0 stock sits beside Cafe's.
        for (int level = 3; level >= 0; level--) {
            filter(main, level);
            if (level == 0) {
                // All five products: Agua, Banana, Cafe, Dulce and Elote.
                assertEquals(5, list.getAdapter().getItemCount());
            } else {
                assertEquals(only[level].length, list.getAdapter().getItemCount());
                for (int i = 0; i < only[level].length; i++) assertEquals(only[level][i], text(row(list, i), R.id.product_name));
            }
        }
    }

    @Test
    public void pickingAProductAgainEditsItsQuantityInsteadOfAddingItTwice() throws Exception {
        MainActivity main = SellTest.signUp(null);
        String agua = product(main, "Agua", "10", "111", 1);
        InventoryFragment inventory = openInventory(main);
        Activity entry = SellTest.menu(main, R.id.menu_inventory_add);
        pick(entry, "agu", "4");
        // Picking Agua again with no quantity leaves its dialog open, pre-filled with the 4
        // already chosen.
        pick(entry, "agu", null);
        EditText quantity = SellTest.firstEditText(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        assertEquals("4", quantity.getText().toString());
        // 6 replaces the 4 rather than adding to it. The result is one list row and one movement
        // of 6, not 10.
        answer("6");
        assertEquals(1, ((RecyclerView) entry.findViewById(R.id.sell_product_list)).getAdapter().getItemCount());
        click(entry, "btn_sell_movement_add");
        answer("");
        SellTest.back(main, entry);

        assertEquals("1|6", SellTest.row(main, "SELECT count(*), sum(quantity_in) FROM cnpr_warehouse_movements WHERE id_product = '" + agua + "'"));
        assertEquals("6.0", text(row(inventory.main_warehouse.recycler_account, 0), R.id.product_stock));
    }

    @Test
    public void movementRefusesUntrackedUnknownOrNoProducts() throws Exception {
        MainActivity main = SellTest.signUp(null);
        // The last argument 0 makes Dulce untracked, which the movement screen rejects with
        // inventory_stock_none.
        product(main, "Dulce", "5", "444", 0);
        openInventory(main);
        Activity entry = SellTest.menu(main, R.id.menu_inventory_add);

        // Saving with no products picked is refused with a toast.
        click(entry, "btn_sell_movement_add");
        assertEquals(main.getString(R.string.inventory_movement_required), ShadowToast.getTextOfLatestToast());
        // A code that matches no product gives product_404. Dulce's code, "444", is found but
        // refused as untracked.
        scan(entry, "999");
        assertEquals(main.getString(R.string.product_404), ShadowToast.getTextOfLatestToast());
        scan(entry, "444");
        assertEquals(main.getString(R.string.inventory_stock_none), ShadowToast.getTextOfLatestToast());
        // Choosing the untracked product from the search list is refused the same way as scanning
        // it, so the list stays empty.
        click(entry, "sell_search");
        SellTest.tapRow(entry.findViewById(R.id.sell_product_list), 0);
        assertEquals(main.getString(R.string.inventory_stock_none), ShadowToast.getTextOfLatestToast());
        click(entry, "btn_sell_movement_add");
        assertEquals(main.getString(R.string.inventory_movement_required), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    static InventoryFragment openInventory(MainActivity main) {
        // The item is selected through the navigation menu as a tap would do it. idle() lets the
        // fragment attach before it is returned.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_inventory, 0);
        idle();
        return main.fragment_inventory;
    }

    /** The toolbar's filter, set to a level: 0 all, 1 green, 2 orange, 3 red. */
    static void filter(MainActivity main, int level) throws Exception {
        SellTest.menu(main, R.id.menu_inventory_filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first child is the RadioGroup, and the index of its child is the level.
        RadioGroup levels = (RadioGroup) ((ViewGroup) shadowOf(filter).getView()).getChildAt(0);
        levels.check(levels.getChildAt(level).getId());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Green, orange (minimum 5), red (2 in, 2 out, on the product screen) and untracked stock. */
    static void stockedProducts(Activity activity) {
        // Agua ends at 10, Banana at 3, and Cafe at 2 in minus the 2 out inserted below. Dulce is
        // untracked.
        stockIn(activity, product(activity, "Agua", "10", "111", 1), "10");
        String banana = product(activity, "Banana", "10", "222", 1);
        stockIn(activity, banana, "3");
        String cafe = product(activity, "Cafe", "10", "333", 1);
        stockIn(activity, cafe, "2");
        product(activity, "Dulce", "", "444", 0);
        AppDatabaseHelper db = new AppDatabaseHelper(activity);
        db.open();
        // The minimum of 5 is set by SQL, so Banana's 3 counts as low, which shows as orange.
        db.getWritableDatabase().execSQL("UPDATE cnpr_products SET stock_min = 5 WHERE id = ?", new Object[]{banana});
        ContentValues out = new ContentValues();
        out.put("id_warehouse", AppUtils.getWarehouseId(activity));
        out.put("id_product", cafe);
        out.put("quantity_out", "2");
        // A raw exit of 2 for Cafe in the current warehouse brings its stock to 0.
        db.insert("cnpr_warehouse_movements", out);
        db.close();
    }

    /** Types into the latest dialog's field and taps its positive button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SellTest.firstEditText(shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Searches the movement screen, taps the first product and, given a quantity, enters it. */
    static void pick(Activity movement, String words, String quantity) {
        click(movement, "sell_search");
        AppFlow.type(movement, "sell_product_filter", words);
        SellTest.tapRow(movement.findViewById(R.id.sell_product_list), 0);
        // When quantity is null the dialog is left open, for the caller to check and answer.
        if (quantity != null) answer(quantity);
    }

    static void scan(Activity movement, String code) throws Exception {
        // The camera permission is granted first, so the scan activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityScan scan = (ActivityScan) AppFlow.tap(movement, "sell_scan");
        // The scanner's result callback is called directly with a Result carrying the code.
        scan.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        SellTest.back(movement, scan);
    }

    /** A tile of a list; laid out twice, as a layout that shows the list's end asks for its next page. */
    static View row(RecyclerView list, int position) {
        // Scrolling to the position first puts the row on screen, so its holder exists after the
        // layouts.
        list.scrollToPosition(position);
        layout(list);
        list.requestLayout();
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    static void assertTile(RecyclerView list, int position, String name, String stock, int dot) {
        View tile = row(list, position);
        assertEquals(name, text(tile, R.id.product_name));
        assertEquals(stock, text(tile, R.id.product_stock));
        ImageView color = tile.findViewById(R.id.product_color);
        // A dot of 0 means an untracked product, whose tile has no drawable. Otherwise the
        // drawable's source resource id must match.
        if (dot == 0) assertNull(color.getDrawable());
        else assertEquals(dot, shadowOf(color.getDrawable()).getCreatedFromResId());
    }
}
