/*
 * Builds an inventory movement. The user finds products by text search or by barcode scan, enters
 * a quantity for each, and then writes one warehouse movement row per chosen product before the
 * screen closes. The type extra decides whether quantities count as stock in (1) or stock out. Two
 * lists are kept: productsList holds paged search results and productsListSelected holds the
 * chosen products with their quantities. The single RecyclerView swaps its adapter between the two
 * lists, and the adapter's column count marks which one is showing. Search paging runs through
 * currentPage, totalPage, isLastPage and isLoading, which the endless scroll listener shares.
 */
package mx.garnevan.pos.Activities.Inventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SellProductsAdapter;
import app.models.Product;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;
import validation.FieldValidator;
import ui.RecyclerViewUtils;

import base.BaseActivity;

import com.google.android.material.textfield.TextInputLayout;

import mx.garnevan.cropper.CropHelper;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

import java.util.ArrayList;
import java.util.List;

public class Inventory_MovementActivity extends BaseActivity {

    private static final String TAG = "Inventory_movement";
    /**
     * Recreated and opened in each method that touches the database, then closed again before that
     * method or its dialog handler finishes.
     */
    private AppDatabaseHelper DB;
    /**
     * Points at whichever adapter the RecyclerView shows. Its column count tells the swipe handler
     * which list is on screen: 4 for the selected products, 5 for search results and 1 for the
     * initial list.
     */
    private SellProductsAdapter mListAdapter;
    public Context current_context;
    public CustomEditText sell_product_filter;
    public RecyclerView recycler_product_list;
    public Button btn_sell_movement_add;
    /**
     * 1 records quantities as stock coming in and any other value records them going out. It is
     * set from the type extra in onCreate and otherwise stays 1.
     */
    public int type = 1;
    /**
     * 1-based page of search results. Page n is read with OFFSET (n - 1) * product_limit, so page
     * 3 starts at row 40.
     */
    public int currentPage = 1;
    /**
     * Computed on page 1 as matching count / product_limit + 1 with integer division. For example,
     * 45 matches give 3, and 40 matches also give 3.
     */
    public int totalPage = 0;
    public int product_limit = 20;
    /**
     * Read by the endless scroll listener. isLoading is raised before a page load is posted and
     * lowered at the end of loadProductsListPage.
     */
    public Boolean isLastPage = false, isLoading = false;
    /**
     * Current search results. The list is cleared and refilled on page 1 and appended to on later
     * pages.
     */
    private List<Product> productsList = new ArrayList<>();
    /**
     * Products the user has chosen, each carrying its entered quantity. A product id appears here
     * at most once, because addProduct_action replaces an entry with the same id instead of
     * appending.
     */
    private List<Product> productsListSelected = new ArrayList<>();

    /**
     * Looks up one active product of the session company whose barcode equals the scanned code.
     * The code is bound as a query argument, and a match is handed to addProduct for quantity
     * entry.
     */
    private void addProductWithBarcode(String code) {

        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();
        // Stays null when no row matches or the query throws, which leads to the not-found toast.
        Product writeValue = null;
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            String selectQuery = "SELECT id, name, id_category,COALESCE((SELECT color from cnpr_categories where id = id_category),'#FFFFFF') as category, price, img,stock, stock_min, unit" +
                    " from cnpr_products where  id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' and active = 1 and barcode = ? LIMIT 1;";
            Log.e("cnpr_products_list", selectQuery);
            Cursor c = db.rawQuery(selectQuery, new String[]{code});
            // LIMIT 1 means this loop body runs at most once.
            if (c.moveToFirst()) {
                do {
                    Log.e("CATEGORY", c.getString(3));
                    // Column order differs from the select list: the image blob (5) is passed
                    // before the price (4). Index 3 is the category colour, or '#FFFFFF' when the
                    // category has none.
                    Product product = new Product(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getBlob(5), c.getString(4), c.getInt(6), c.getDouble(7));
                    product.setUnit(c.getInt(8));
                    writeValue = product;
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.e("clients_get_error", e.getMessage());
        }
        DB.close();

        if (writeValue != null) {
            // A scanned product goes on to the quantity dialog only when getStock() returns
            // exactly 1. Any other value shows the no-stock toast and passes null on, and
            // addProduct then only redraws the selected list.
            if (writeValue.getStock() != 1) { // STOCK
                Toast.makeText(this, getString(R.string.inventory_stock_none), Toast.LENGTH_SHORT).show();
                writeValue = null;
            }
            addProduct(writeValue);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.product_404), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks for one description and, on confirm, inserts one cnpr_warehouse_movements row per
     * selected product for the current warehouse, then closes the activity. The add button calls
     * it only when at least one product is selected.
     */
    public void addMovement() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (type == 1) {
            alert.setTitle(getString(R.string.inventory_movement_add));
        } else {
            alert.setTitle(getString(R.string.inventory_movement_minus));
        }
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The one description typed here is written into every row of this movement.
        EditText input_description = new EditText(getApplicationContext());
        input_description.setSingleLine(true);
        input_description.setGravity(Gravity.TOP | Gravity.LEFT);

        TextInputLayout layDescription = new TextInputLayout(this, null);
        layDescription.setLayoutParams(params2);
        layDescription.addView(input_description, params);
        layDescription.setHint(getString(R.string.product_description));
        layDescription.setVisibility(View.VISIBLE);
        layDescription.getEditText().setTextColor(Color.parseColor("#333333"));
        layout.addView(layDescription);

        alert.setView(layout);

        // Empty listener so the button is created. The real handling is attached after show().
        alert.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // Override the positive button after show so the dialog only closes when dismissed here
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //REGISTRO
                DB = new AppDatabaseHelper(Inventory_MovementActivity.this);
                DB.open();

                // Zero written into the opposite quantity column so each row has only one side
                // set. With type 1 and a quantity of 2.5, the row gets quantity_in 2.5 and
                // quantity_out 0.
                Integer iType = 0;

                for (int i = 0; i < productsListSelected.size(); i++) {

                    ContentValues wmovement = new ContentValues();

                    wmovement.put("id_warehouse", AppUtils.getWarehouseId(getApplicationContext()));
                    wmovement.put("id_product", productsListSelected.get(i).getId());
                    wmovement.put("description", input_description.getText().toString());

                    if (type == 1) {
                        wmovement.put("quantity_in", productsListSelected.get(i).getQuantity());
                        wmovement.put("quantity_out", iType);
                    } else {
                        wmovement.put("quantity_in", iType);
                        wmovement.put("quantity_out", productsListSelected.get(i).getQuantity());
                    }

                    DB.insert("cnpr_warehouse_movements", wmovement);

                }

                // The dialog is dismissed and the database closed only after every insert.
                // finish() then leaves the screen, dropping the selection.
                dialog.dismiss();
                DB.close();
                finish();
            }
        });

        input_description.setFocusableInTouchMode(true);
        input_description.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the description can be typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Opens a quantity dialog for a product and passes it, with the entered quantity, to
     * addProduct_action. A null product skips the dialog and only rebuilds the selected list.
     */
    public void addProduct(Product action) {

        if (action == null) {
            addProduct_action(action);
            return;
        }

        // If the product is already selected, that selected instance is used. The dialog then
        // prefills its earlier quantity, and saving replaces the entry rather than adding a second
        // one.
        for (int i = 0; i < productsListSelected.size(); i++) {
            if (productsListSelected.get(i).getId().equals(action.getId())) {
                action = productsListSelected.get(i);
                Log.e(TAG, "action updated");
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (type == 1) {
            alert.setTitle(getString(R.string.inventory_movement_add));
        } else {
            alert.setTitle(getString(R.string.inventory_movement_minus));
        }
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText input_quantity = new EditText(getApplicationContext());
        Log.e("Action_getunit", ":" + action.getUnit());
        //AGREGAR UNIDADES
        if (action.getUnit() == 1) {
            Log.e("Action_getunit", "entero");
            input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);//TYPE_CLASS_NUMBER
            if (action.getQuantity() != null) {
                input_quantity.setText(action.getQuantity().toString().split("\\.")[0]);
            }
        } else {
            Log.e("Action_getunit", "fracci\u00f3n");
            input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (action.getQuantity() != null) {
                input_quantity.setText(action.getQuantity().toString());
            }
        }

        input_quantity.setSingleLine(true);
        input_quantity.setGravity(Gravity.TOP | Gravity.LEFT);

        TextInputLayout layDescription = new TextInputLayout(this, null);
        layDescription.setLayoutParams(params2);
        layDescription.addView(input_quantity, params);
        layDescription.setHint(getString(R.string.sell_quick_quantity));
        layDescription.setVisibility(View.VISIBLE);
        layDescription.getEditText().setTextColor(Color.parseColor("#333333"));
        layout.addView(layDescription);

        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();

        dialog.show();

        // Final copy needed because action is reassigned above and the anonymous listener may only
        // capture effectively final locals.
        final Product finalAction = action;

        // Override the positive button after show so the dialog only closes when dismissed here
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears an error left by an earlier invalid attempt.
                input_quantity.setError(null);

                double quantity;
                // Empty or unparsable text throws NumberFormatException and counts as 0, so it
                // fails the check below like a zero or negative amount. Input such as "abc" or
                // "-2" keeps the dialog open with the required-field error.
                try {
                    quantity = Double.valueOf(input_quantity.getText().toString());
                } catch (NumberFormatException e) {
                    quantity = 0;
                }
                if (FieldValidator.textEquals(input_quantity, "") || quantity <= 0) {

                    input_quantity.setError(getString(R.string.error_field_required));
                    input_quantity.requestFocus();
                } else {

                    // Parsing again is safe here because the text passed the check above.
                    finalAction.setQuantity(Double.valueOf(input_quantity.getText().toString()));

                    addProduct_action(finalAction);

                    // Reached only for a positive quantity, so an invalid entry never closes the
                    // dialog.
                    dialog.dismiss();
                }
            }

        });

        input_quantity.setFocusableInTouchMode(true);
        input_quantity.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Hides the search field and keyboard, merges the product into the selected list, and shows
     * that list with a new four-column adapter. A null product skips the merge and only redraws
     * the list.
     */
    public void addProduct_action(Product action) {
        sell_product_filter.setVisibility(View.GONE);
        final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getRootView().getWindowToken(), 0);

        if (action != null) {
            for (int i = 0; i < productsListSelected.size(); i++) {
                if (productsListSelected.get(i).getId().equals(action.getId())) {

                    productsListSelected.set(i, action);//reemplazamos el objeto con dicho id
                    action = null;//si ya se edito el objeto no es requerido agregarlo al final
                }
            }
            // Only a product whose id was not found in the selection is appended.
            if (action != null)
                productsListSelected.add(action);

        }

        // Column count 4 is what the swipe handler checks, so swipe-to-remove acts only while this
        // adapter is shown.
        mListAdapter = new SellProductsAdapter(productsListSelected, null, null, this);
        mListAdapter.setColumns(4);
        recycler_product_list.setAdapter(null);
        recycler_product_list.setAdapter(mListAdapter);

    }

    /**
     * Loads one page of active products of the session company that match every word of
     * wordsearch, and appends them to productsList. Page 1 also clears the list, installs a
     * five-column adapter and recomputes totalPage.
     */
    public void loadProductsListPage(final String wordsearch) {

        String s = "";
        List<String> args = new ArrayList<>();
        // Each space-separated word becomes a group that must match name, description, barcode or
        // sku, and groups are joined with AND. "red cup" yields two groups and eight bound
        // arguments, four of %red% and four of %cup%. An empty search still yields one group with
        // pattern %%.
        String[] parts = wordsearch.split(" ");

        for (int i = 0; i < parts.length; i++) {

            if (s.equals("")) {
                s = s + " (name LIKE ? OR description LIKE ? OR barcode LIKE ? OR sku LIKE ?)";
            } else {
                s = s + " AND (name LIKE ? OR description LIKE ? OR barcode LIKE ? OR sku LIKE ?)";
            }
            // one bound pattern per LIKE placeholder
            String pattern = "%" + parts[i] + "%";
            for (int j = 0; j < 4; j++) {
                args.add(pattern);
            }
        }
        // Wrapped with a leading AND so it can follow the active = 1 condition in both queries.
        if (!s.equals("")) {
            s = " AND (" + s + ")";
        }
        // The count query and the page query append the same condition string, so one argument
        // array fits both.
        String[] selectionArgs = args.toArray(new String[0]);

        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();
        // A new search starts at page 1, so results, adapter and page count are reset before
        // reading.
        if (currentPage == 1) {
            productsList.clear();
            mListAdapter = new SellProductsAdapter(productsList, null, null, this);
            mListAdapter.setColumns(5);
            recycler_product_list.setAdapter(null);
            recycler_product_list.setAdapter(mListAdapter);
            isLastPage = false;

            // length of the table
            try {
                SQLiteDatabase db = DB.getWritableDatabase();
                String selectQuery = "SELECT count(id) as count from cnpr_products where  id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' and active = 1 " + s;
                Cursor c = db.rawQuery(selectQuery, selectionArgs);
                if (c.moveToFirst()) {
                    do {
                        // With product_limit 20, a count of 45 gives 45 / 20 + 1 = 3 pages.
                        totalPage = (c.getInt(0) / product_limit) + 1;
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
        }

        // load page items

        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Names are sorted case-insensitively via lower(name). On page 2 this reads LIMIT 20
            // OFFSET 20.
            String selectQuery = "SELECT id, name, id_category,COALESCE((SELECT color from cnpr_categories where id = id_category),'#FFFFFF') as category, price, img,stock, stock_min, unit" +
                    " from cnpr_products where  id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' and active = 1 " + s
                    + " ORDER BY lower(name) ASC LIMIT " + product_limit + " OFFSET " + ((currentPage - 1) * product_limit) + ";";
            Log.e("cnpr_products_list", selectQuery);
            Cursor c = db.rawQuery(selectQuery, selectionArgs);
            if (c.moveToFirst()) {
                do {
                    Log.e("CATEGORY", c.getString(3));
                    Product product = new Product(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getBlob(5), c.getString(4), c.getInt(6), c.getDouble(7));
                    product.setUnit(c.getInt(8));
                    productsList.add(product);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        DB.close();

        // Lowering isLoading lets the scroll listener request the next page, and the notify call
        // draws the rows just appended.
        isLoading = false;
        mListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == AppUtils.request_sell_scan && resultCode == -1 && imageReturnedIntent != null) {

            String codigo = imageReturnedIntent.getStringExtra("codigo");
            Log.e("CODIGO BARCODE", codigo);
            addProductWithBarcode(codigo);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.finventory_movements);

        this.current_context = this;

        // Expects the type extra as an Integer. Without extras, type stays 1 and the screen
        // records stock coming in.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {

                if (key.equals("type")) {
                    type = (Integer) bundle.get(key);
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }

        //TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Handle Toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (type == 1) {
            setTitle(getString(R.string.inventory_movement_add));
        } else {
            setTitle(getString(R.string.inventory_movement_minus));
        }

        ImageButton sell_scan = (ImageButton) findViewById(R.id.sell_scan);
        sell_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When camera permission is still needed, this tap only requests it with code 2011
                // and does not open the scanner. Otherwise ActivityScan starts and its result
                // arrives in onActivityResult.
                if (CropHelper.needsCameraPermission(getApplicationContext())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                } else {
                    Intent i = new Intent(getApplicationContext(), ActivityScan.class);
                    startActivityForResult(i, AppUtils.request_sell_scan.intValue());
                }

            }
        });

        recycler_product_list = (RecyclerView) findViewById(R.id.sell_product_list);
        mListAdapter = new SellProductsAdapter(productsList, null, null, this);
        mListAdapter.setColumns(1);
        GridLayoutManager llm = new GridLayoutManager(getApplicationContext(), 1);
        recycler_product_list.setLayoutManager(llm);
        recycler_product_list.setAdapter(mListAdapter);
        RecyclerViewUtils.configure(recycler_product_list);

        recycler_product_list.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public int getTotalPageCount() {
                return totalPage;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void loadMoreItems() {

                // Advances only while currentPage <= totalPage, so with totalPage 3, pages 2, 3
                // and 4 can still be requested. The load is posted with zero delay so it runs
                // after the current scroll callback returns.
                if (currentPage <= totalPage) {
                    isLoading = true;
                    currentPage += 1;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the current filter text so later pages keep the same search.
                            loadProductsListPage(sell_product_filter.getText().toString());
                        }
                    }, 0);
                }
            }
        });

        //remover productos

        recycler_product_list.setItemAnimator(new DefaultItemAnimator());
        // Left swipes only, with dragging disabled by onMove returning false.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int adapterPosition = viewHolder.getAdapterPosition();

                // Removal happens only while the four-column selected list is shown; swipes over
                // search results are not acted on here. The list is rebuilt with a fresh adapter
                // after the item is taken out.
                if (direction == ItemTouchHelper.LEFT && mListAdapter.getColumns() == 4) {
                    mListAdapter.notifyItemRemoved(adapterPosition);
                    productsListSelected.remove(adapterPosition);
                    mListAdapter = new SellProductsAdapter(productsListSelected, null, null, Inventory_MovementActivity.this);
                    mListAdapter.setColumns(4);
                    recycler_product_list.setAdapter(null);
                    recycler_product_list.setAdapter(mListAdapter);
                }
            }

            // Centres the text horizontally in the box. Adding half the text size to centerY puts
            // the baseline 15 pixels below the middle for size 30, so the letters sit near the
            // centre.
            private void drawText(String text, Canvas c, RectF button, Paint p) {
                float textSize = 30;
                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setTextSize(textSize);

                float textWidth = p.measureText(text);
                c.drawText(text, button.centerX() - (textWidth / 2), button.centerY() + (textSize / 2), p);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // While swiping left, draws a 200-pixel rounded box at the right edge of the row
                // with the delete label, and fades and shifts the row with the finger.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    RectF background;
                    Paint paint = new Paint();
                    if (dX > 0) {
                        // Only left swipes are enabled, so this branch matters only if dX turns
                        // positive during a swipe.
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint);
                    } else {
                        background = new RectF((float) itemView.getRight() - 200, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());

                        c.drawRoundRect(background, 10, 10, paint);

                        drawText(getString(R.string.btn_delete), c, background, paint);
                    }

                    // Opacity falls as the row moves out. With a width of 600 and dX -150, alpha
                    // is 1 - 150/600 = 0.75.
                    final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recycler_product_list);

        // Assigned before onCreate returns, so the scroll, search and text callbacks that read it
        // find it set.
        sell_product_filter = (CustomEditText) findViewById(R.id.sell_product_filter);

        ImageButton sell_search = (ImageButton) findViewById(R.id.sell_search);
        sell_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ENFOCAR EDITTEXT FILTRO PRODUs
                sell_product_filter.setVisibility(View.VISIBLE);
                sell_product_filter.setFocusableInTouchMode(true);
                sell_product_filter.requestFocus();
                final InputMethodManager imm_launcher = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm_launcher.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                currentPage = 1;
                loadProductsListPage("");
            }
        });

        // The filter's drawable calls addProduct(null), which hides the search and shows the
        // selected list again.
        sell_product_filter.setDrawableClickListener(new SwipeListener() {
            @Override
            public void onClick(SwipeListener.SwipeDirection target) {
                addProduct(null);
            }
        });

        sell_product_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change restarts from page 1 with the new words.
                currentPage = 1;
                loadProductsListPage(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recycler_product_list.setLayoutManager(llm);//LINEAR
        mListAdapter.setColumns(1);//columnas

        btn_sell_movement_add = (Button) findViewById(R.id.btn_sell_movement_add);
        btn_sell_movement_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one selected product is required before the description dialog opens.
                if (productsListSelected.size() > 0) {
                    addMovement();
                } else {
                    Toast.makeText(Inventory_MovementActivity.this, getString(R.string.inventory_movement_required), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

}
