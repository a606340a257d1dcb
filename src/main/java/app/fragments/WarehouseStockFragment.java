/*
 * Lists the session company's active products with their stock in one warehouse, and offers word
 * search, a stock-level filter and page-by-page loading as the user scrolls. loadProductsPage is
 * the single loader. It builds a WHERE clause from the search text and current_filter and counts
 * matches on page 1. It then appends one page of rows to productsList, which the adapter shares.
 * The text watcher, the scroll listener, reload and the editor result all go through it and
 * coordinate through currentPage, totalPage and isLoading. id_warehouse must be set before the
 * view is created.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.InventoryListAdapter;
import app.models.Product;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import ui.RecyclerViewUtils;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Products.Products_EditActivity;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

public class WarehouseStockFragment extends Fragment {

    private static final String TAG = "finventory_stock";
    public RecyclerView recycler_account;
    public CustomEditText product_filter;
    /**
     * Set by the host before the view is created; it is used in the stock subquery and given to
     * the list adapter.
     */
    public String id_warehouse;
    /**
     * 0 shows all products, 1 green, 2 orange, 3 red; any other value adds no stock condition.
     */
    public int current_filter = 0;
    private View rootView;
    private InventoryListAdapter mAdapter;
    private static AppDatabaseHelper DB;
    /**
     * Rows per page, and also the divisor for totalPage.
     */
    private int notes_limit = 20;
    private int totalPage = 0;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * 1-based page number: page 1 means start over, later pages append.
     */
    private int currentPage = 1;
    public String last_date = "";

    /**
     * The adapter holds this same list instance, so it is cleared and appended in place and never
     * replaced.
     */
    private List<Product> productsList = new ArrayList<>();
    public ProductsFragment fparent;

    /**
     * Row count from the last page-1 query, kept as the string read from the cursor.
     */
    public String totalCount = "0";

    public WarehouseStockFragment() {
    }


    /**
     * Opens the product editor for the given id; onActivityResult reloads the list when it
     * returns.
     */
    public void editProduct(String id_product) {
        Intent editIntent = new Intent(rootView.getContext(), Products_EditActivity.class);
        editIntent.putExtra("product_id", id_product);
        startActivityForResult(editIntent, AppUtils.request_product_edit);
    }

    /**
     * Does nothing until onCreateView has set rootView, which also means mAdapter exists. On page
     * 1 it recounts and resets the list, the last-page flag and last_date. On any page it appends
     * up to notes_limit rows at offset (currentPage - 1) * notes_limit, then clears isLoading and
     * notifies the adapter.
     */
    public void loadProductsPage(String filter_text) {

        if (rootView != null && rootView.getContext() != null) {
            String where = "";
            // Each space-separated word must match the name, description or category name, and the
            // words are combined with AND, so "red box" yields two clauses. Empty text splits into
            // one empty word. Its LIKE '%%' on the category COALESCE, which is never null, always
            // matches, so nothing is excluded.
            String[] filter_list = filter_text.split(" ");
            for (int i = 0; i < filter_list.length; i++) {
                // Doubling single quotes keeps a word such as O'Neil inside its SQL string
                // literal.
                filter_list[i] = filter_list[i].replace("'", "''");
                if (!where.equals("")) where += " AND ";
                where += " (name LIKE '%" + filter_list[i] + "%' OR description LIKE '%" + filter_list[i] + "%' OR COALESCE((SELECT category from cnpr_categories where id = id_category),'--sin categoría--') LIKE '%" + filter_list[i] + "%')";
            }
            if (!where.equals("")) where = " AND (" + where + ")";

            // current stock of the product in this warehouse, including unsynced movements
            String total_stock_sum = "SELECT COALESCE(quantity,0.0)+COALESCE((SELECT SUM(COALESCE(quantity_in,0) - COALESCE(quantity_out,0)) FROM cnpr_warehouse_movements where synced = 0 AND id_company = cnpr_warehouse_products.id_company and id_warehouse = cnpr_warehouse_products.id_warehouse and id_product = cnpr_products.id AND id_product = cnpr_warehouse_products.id_product ),0.0) FROM cnpr_warehouse_products where id_company = '" + SessionManager.getValue(getContext(), "cid") + "' and id_warehouse = '" + id_warehouse + "' and id_product = cnpr_products.id LIMIT 1";

            Log.e("current_filter", current_filter + "");

            // Example: stored quantity 10 plus unsynced movements in 5 and out 2 gives 13. With
            // stock_min 5 that product is green (case 1), and with stock_min 15 it is orange (case
            // 2). A sum of 0 or less is red (case 3). All three cases require stock = 1. A product
            // with no cnpr_warehouse_products row gets a NULL sum, so every comparison fails and
            // the product is left out.
            switch (current_filter) {
                case 1:
                    where += " AND (stock = 1 AND CAST((" + total_stock_sum + ") as decimal) > CAST(stock_min as decimal)) ";
                    break;
                case 2:
                    where += " AND (stock = 1 AND CAST((" + total_stock_sum + ") as decimal) > 0.0 AND CAST((" + total_stock_sum + ") as decimal) <= CAST(stock_min as decimal)) ";
                    break;
                case 3:
                    where += " AND (stock = 1 AND CAST((" + total_stock_sum + ") as decimal) <= 0.0 ) ";
                    break;
            }

            DB = new AppDatabaseHelper(rootView.getContext());
            DB.open();

            if (currentPage == 1) {
                last_date = "";

                productsList.clear();
                isLastPage = false;

                try {
                    SQLiteDatabase database = DB.getWritableDatabase();
                    String sql_contacts = "SELECT count(id) as count from cnpr_products where  id_company = '" + SessionManager.getValue(getContext(), "cid") + "' and active = 1 " + where;
                    String sql_contacts_c = sql_contacts;
                    Cursor cursor = database.rawQuery(sql_contacts, null);
                    Log.e("totalPage_query", sql_contacts_c);
                    if (cursor.moveToFirst()) {
                        do {
                            Log.e("count_", cursor.getString(0));
                            totalCount = cursor.getString(0);

                            Log.e("TOtalpage_1:", ":" + notes_limit);
                            // Integer division plus one: 45 matches at 20 per page give 2 + 1 = 3
                            // pages.
                            totalPage = (cursor.getInt(0) / notes_limit) + 1;
                            Log.e("TOtalpage_2:", totalPage + " = " + totalCount);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("TOtalpage_error", e.getMessage());
                }
            }

            try {
                SQLiteDatabase database = DB.getWritableDatabase();
                // The count and the page use the same WHERE text, so the count covers exactly the
                // rows that paging can reach. Page 3 reads rows 41 to 60 through OFFSET 40.
                String sql_contacts = "SELECT id, name, id_category,'' as category, price, img, stock, CAST(stock_min as decimal) from cnpr_products where  id_company = '" + SessionManager.getValue(getContext(), "cid") + "' and active = 1 " + where + " ORDER BY lower(category) ASC, name ASC LIMIT " + notes_limit + " OFFSET " + (currentPage - 1) * notes_limit + ";";

                Cursor cursor = database.rawQuery(sql_contacts, null);
                try {
                if (cursor.moveToFirst()) {
                    do {
                        Log.e("COMPANY", cursor.getString(4));
                        String category = cursor.getString(3).equals("") ? getString(R.string.category_none) : cursor.getString(3);
                        Log.e("current_filter", "stock_min:'" + cursor.getDouble(7) + "'");
                        // Columns go in select order, with an empty category, the image as a blob
                        // and stock_min as a double.
                        Product product = new Product(cursor.getString(0), cursor.getString(1),
                                cursor.getString(2), "", cursor.getBlob(5), cursor.getString(4),
                                cursor.getInt(6), cursor.getDouble(7));
                        productsList.add(product);

                    } while (cursor.moveToNext());
                }
                } finally {
                    // Closing in finally releases the cursor even if building a Product throws.
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
            DB.close();


            // Cleared here so the scroll listener may request the next page.
            isLoading = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult_f", ":" + String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppUtils.request_product_edit) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.finventory_stock, container, false);
        product_filter = rootView.findViewById(R.id.client_filter);
        // A left drawable click on the focused field clears the text. That fires the text watcher,
        // which reloads page 1 with no filter; the field then drops focus and the keyboard is
        // hidden.
        product_filter.setDrawableClickListener(new SwipeListener() {
            @Override
            public void onClick(SwipeListener.SwipeDirection sd) {
                switch (sd) {
                    case LEFT:
                        if (product_filter.hasFocus()) {
                            product_filter.setText("");
                            product_filter.clearFocus();
                            InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        product_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke restarts paging, so results replace the current list instead of
                // extending it.
                currentPage = 1;
                loadProductsPage(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        recycler_account = rootView.findViewById(R.id.recycler_products_list);
        // Besides the shared list, the adapter receives the warehouse id and this fragment.
        mAdapter = new InventoryListAdapter(productsList, id_warehouse, this);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.configure(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.configure(recycler_account);
        // The listener reads the paging state only through these callbacks.
        recycler_account.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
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
                Log.e("loadmoreitems", currentPage + " <= " + totalPage);
                // isLoading is set before the call, and loadProductsPage clears it when it
                // returns.
                if (currentPage <= totalPage) {
                    isLoading = true;
                    // The page number advances before loading, so the call appends the next page
                    // using the current search text.
                    currentPage += 1;
                    loadProductsPage(product_filter.getText().toString());
                }
            }
        });

        currentPage = 1;
        // Initial load: page 1 with no search text.
        loadProductsPage("");

        return rootView;
    }

    /**
     * Restarts at page 1, keeping the search text, or with none while the field does not exist
     * yet. The loader itself returns early until the view is created.
     */
    public void reload() {
        currentPage = 1;
        loadProductsPage(product_filter != null ? product_filter.getText().toString() : "");
    }

}
