/*
 * Lists the company's active products in pages of twenty, grouped under category headers, with a
 * text filter and an edit screen. Typing in the filter resets to page one and calls
 * loadProductsPage, which counts matches, passes the count to the parent fragment's tab title, and
 * appends one page of rows to productsList before refreshing the adapter. Scrolling advances
 * currentPage and loads the next page with the same filter text. editProduct starts the edit
 * activity, and its result triggers reload, which keeps the current filter.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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

import app.adapters.ProductsAdapter;
import app.models.Product;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Products.Products_EditActivity;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

public class ProductsFragment2 extends Fragment {

    public String client_id = "";
    public View rootView;
    /**
     * Receives the match count through setProductTabTitle on each page-one load.
     */
    public ProductsFragment fparent;
    public RecyclerView recycler_account;
    private AppDatabaseHelper DB;
    private ProductsAdapter mAdapter;

    /**
     * Twenty rows per page; page n reads from offset (n-1)*20, and 45 matches give totalPage 3.
     */
    private int notes_limit = 20;
    private int totalPage = 0;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int currentPage = 1;
    public String last_date = "";
    private List<Product> productsList = new ArrayList<>();

    public CustomEditText product_filter;
    /**
     * Match count as text, from the last page-one count query.
     */
    public String totalCount = "0";

    public ArrayList<String> colors = new ArrayList<String>();


    /**
     * Updates a category's name and color by id with its own helper, logging any exception.
     */
    private void category_to_edit(String id, String category, String color) {
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try{
            ContentValues insertValues = new ContentValues();
            insertValues.put("category", category);
            insertValues.put("color", color);
            long uid = DB.update("cnpr_categories", " id = '" + id +"' ", insertValues);
            Log.e("category_update", String.valueOf(uid));
        } catch (Exception e) { Log.e("update_error",e.getMessage()); }
        DB.close();
    }

    /**
     * Inserts a category with name and color only, logging any exception.
     */
    private void category_to_insert(String category, String color) {
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try{
            ContentValues insertValues = new ContentValues();
            insertValues.put("category", category);
            insertValues.put("color", color);
            String uid = DB.insert("cnpr_categories",insertValues);
            Log.e("category_insert", String.valueOf(uid));
        } catch (Exception e) { Log.e("update_error",e.getMessage()); }
        DB.close();
    }

    /**
     * Category whose header was last emitted; kept across pages so a category that continues onto
     * the next page gets no second header, and cleared on page one.
     */
    public String lastCategory = "";

    /**
     * Confirms, then deletes the category by id and reloads products from page one with the
     * current filter.
     */
    public void deleteCategory(String id_category) {
        AlertDialog.Builder alert_delete = new AlertDialog.Builder(getContext());
        alert_delete.setMessage("¿Deseas eliminar la categoría?");

        alert_delete.setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                DB = new AppDatabaseHelper(rootView.getContext());
                DB.open();
                DB.delete("cnpr_categories", id_category);
                DB.close();

                dialog.dismiss();
                reload();

            }
        });
        alert_delete.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        AlertDialog delete = alert_delete.create();
        delete.show();
    }

    /**
     * Opens the edit screen for this product; the request code lets onActivityResult reload the
     * list when it returns.
     */
    public void editProduct(String id_product) {
        Intent intent_products = new Intent(rootView.getContext(), Products_EditActivity.class);
        intent_products.putExtra("product_id", id_product);
        startActivityForResult(intent_products, AppUtils.request_product_edit);
    }

    /**
     * Does nothing before onCreateView has set rootView, since the database helper needs its
     * context.
     */
    public void loadProductsPage(String text_filter) {
        if (rootView == null || rootView.getContext() == null) {
            return;
        }

        // Words are ANDed, and each must match the name, description or category name: "cola 600"
        // gives two groups and six args. An empty filter gives one group with %%, and because the
        // COALESCE term is never null, every active product passes.
        String[] bits = text_filter.split(" ");
        String add_query = "";
        List<String> query_args = new ArrayList<>();
        for (int fl = 0; fl < bits.length; fl++) {
            String append_text = " AND ";
            if (add_query.equals("")) append_text = "";
            add_query = add_query + append_text + " (name LIKE ? " +
                    "OR description LIKE ? " +
                    "OR COALESCE((SELECT category from cnpr_categories where id = id_category),'--sin categoría--') LIKE ?)";
            String like_arg = "%" + bits[fl] + "%";
            query_args.add(like_arg);
            query_args.add(like_arg);
            query_args.add(like_arg);
        }
        if (!add_query.equals("")) add_query = " AND (" + add_query + ")";
        String[] selection_args = query_args.toArray(new String[0]);

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        // Page one starts over: clears the list and header tracking, and recounts matches.
        if (currentPage == 1) {
            lastCategory = "";
            last_date = "";
            productsList.clear();
            isLastPage = false;
            try {
                SQLiteDatabase db = DB.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT count(id) as count from cnpr_products where  id_company = '" + SessionManager.getValue(getContext(),"cid")+"' and active = 1 " + add_query, selection_args);
                if (cursor.moveToFirst()) {
                    do {
                        Log.e("count_", cursor.getString(0));
                        totalCount = cursor.getString(0);
                        totalPage = (cursor.getInt(0)/notes_limit) + 1;
                        // fparent must be set before the first load. If it is null, the exception
                        // is caught here, after totalCount and totalPage are set.
                        fparent.setProductTabTitle(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) { Log.e("count_error",e.getMessage()); }
        }

        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Adds each product's category name and discount count by subquery; sorting by
            // category first keeps a category's products together for the header logic below.
            String sID = "SELECT id, name, id_category," +
                    "COALESCE((SELECT category from cnpr_categories where id = id_category),'') as category, " +
                    "price, img, stock, stock_current, (SELECT count(id) from cnpr_products_discount where id_product = cnpr_products.id and id_company = cnpr_products.id_company) as discount_count from cnpr_products where  id_company = '" + SessionManager.getValue(getContext(),"cid")+ "' and active = 1 " + add_query + " ORDER BY lower(category) ASC, name ASC LIMIT " + notes_limit + " OFFSET " + ((currentPage-1)*notes_limit) + ";";
            Log.e("cnpr_products",sID);

            Cursor cursor = db.rawQuery(sID, selection_args);
            if (cursor.moveToFirst()) {
                do {
                    Log.e("COMPANY",cursor.getString(4));
                    String category_of = cursor.getString(3);
                    // An empty category becomes the category_none string before comparison, so all
                    // uncategorized products share one header.
                    if (category_of.equals("")) category_of = getString(R.string.category_none);

                    // only the first product of each category carries its header
                    if (!lastCategory.equals(category_of)) lastCategory = category_of;
                    else category_of = "";

                    // Rows in categories A, A, B get headers A, empty, B; the constructor takes
                    // id, name, category id, header, image blob, price text, stock, current stock
                    // and discount count.
                    Product acc_pr = new Product(cursor.getString(0), cursor.getString(1), cursor.getString(2), category_of,
                                            cursor.getBlob(5), cursor.getString(4), cursor.getInt(6),cursor.getDouble(7), cursor.getInt(8));
                    productsList.add(acc_pr);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) { Log.e("update error",e.getMessage()); }

        DB.close();
        // isLoading drops only after the rows are added, then the adapter redraws.
        isLoading = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult_f", ":" + String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the edit screen reloads, whatever the result code, so changes made there
        // show up.
        if (requestCode == AppUtils.request_product_edit) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fproducts_list, container, false);
        this.rootView = rootView.getRootView();

        product_filter = (CustomEditText) rootView.findViewById(R.id.client_filter);
        // A left swipe on the field's drawable while it has focus clears the text, which the
        // watcher below turns into an unfiltered page-one load, then drops focus and hides the
        // keyboard.
        product_filter.setDrawableClickListener(new SwipeListener() {
            @Override
            public void onClick(SwipeDirection direction) {
                if (direction == SwipeDirection.LEFT) {
                    if (product_filter.hasFocus()) {
                        product_filter.setText("");
                        product_filter.clearFocus();
                        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    }
                }
            }
        });
        product_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts from page one, so the list is rebuilt for the new text
                // rather than appended to.
                currentPage = 1;
                loadProductsPage(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recycler_account = (RecyclerView) rootView.findViewById(R.id.recycler_products_list);
        mAdapter = new ProductsAdapter(productsList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());

        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_account);
        recycler_account.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public int getTotalPageCount() { return totalPage; }
            @Override
            public boolean isLastPage() { return isLastPage; }
            @Override
            public boolean isLoading() { return isLoading; }
            @Override
            public void loadMoreItems() {
                Log.e("loadmoreitems",currentPage + " <= " + totalPage);
                // Unlike categories, the next page loads immediately, with the current filter text.
                if (currentPage <= totalPage) {
                    isLoading = true;
                    currentPage += 1;

                    loadProductsPage(product_filter.getText().toString());
                }
            }
        });
        // Reset before the first load so page one clears the list and recounts, even if
        // currentPage was advanced by an earlier view of this fragment.
        currentPage = 1;
        loadProductsPage("");
        return rootView;
    }

    /**
     * Restarts at page one with the current filter text, or with no filter when the field is not
     * set up yet.
     */
    public void reload() {
        currentPage = 1;
        loadProductsPage(product_filter != null ? product_filter.getText().toString() : "");
    }
}
