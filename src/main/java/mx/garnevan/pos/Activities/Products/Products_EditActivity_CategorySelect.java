/*
 * Lets the user pick a product category from a searchable, paged list, or create a new one, and
 * hands the chosen id and name back to the calling screen as an activity result. Typing in the
 * filter resets to page one and calls loadCategoriesPage, which builds a LIKE filter, counts
 * matching rows to set totalPage and fills the shared categoriesList shown by the adapter.
 * Scrolling near the end triggers the endless scroll listener, which bumps currentPage and appends
 * the next page. The toolbar action opens CategoryForm, whose save inserts the row and then calls
 * selectCategory to finish with the new id.
 */
package mx.garnevan.pos.Activities.Products;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.google.android.material.textfield.TextInputLayout;

import ui.RecyclerViewUtils;

import app.adapters.CategorySelectAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;

import app.models.Category;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

public class Products_EditActivity_CategorySelect extends BaseActivity {

    public String client_id = "";

    private CustomEditText category_filter;
    private AppDatabaseHelper DB;

    public RecyclerView recycler_account;
    private CategorySelectAdapter mAdapter;
    /**
     * Page size: each query fetches at most this many rows, and the page count is derived from it.
     */
    private int notes_limit = 8;
    /**
     * Set only when loading page one, as matching rows divided by 8 plus one; for 20 rows that is
     * 2 + 1 = 3.
     */
    private int totalPage = 0;
    /**
     * Set true when the scroll listener requests a page and back to false at the end of
     * loadCategoriesPage, so the listener does not ask again while a delayed load is pending.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * One-based; any caller that wants a fresh list must set it to 1 before calling
     * loadCategoriesPage, which clears the list only on page one.
     */
    private int currentPage = 1;
    public String last_date = "";
    /**
     * Shared with the adapter by reference, so it is mutated in place and the adapter is told with
     * notifyDataSetChanged.
     */
    private List<Category> categoriesList = new ArrayList<>();
    public Menu top_menu;

    public ArrayList<String> colors = new ArrayList<String>();
    /**
     * Hex string of the color currently chosen in the form dialog, updated by the radio button
     * clicks and read when saving.
     */
    public String selected_color = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fproducts_edit_info_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitle("Seleccionar categoría");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        category_filter = (CustomEditText) findViewById(R.id.client_filter);

        category_filter.setDrawableClickListener(new SwipeListener() {
            @Override
            public void onClick(SwipeDirection target) {
                switch (target) {
                    case LEFT:
                        // Only acts while the field has focus; clearing the text also fires
                        // onTextChanged, which reloads the unfiltered first page.
                        if (category_filter.hasFocus()) {
                            category_filter.setText("");
                            category_filter.clearFocus();
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                        break;
                }
            }
        });

        category_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Each keystroke restarts paging so the new filter is applied from offset zero and
                // the list is rebuilt rather than appended to.
                currentPage = 1;
                loadCategoriesPage(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        recycler_account = (RecyclerView) findViewById(R.id.recycler_categories_list);

        mAdapter = new CategorySelectAdapter(categoriesList, Products_EditActivity_CategorySelect.this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Products_EditActivity_CategorySelect.this, RecyclerView.VERTICAL, false);
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.configure(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.configure(recycler_account);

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

                // With totalPage 3, pages 2 and 3 are requested; currentPage is incremented before
                // the delayed load so that load reads the new page number.
                if (currentPage <= totalPage) {

                    isLoading = true;
                    currentPage++;

                    // The load runs one second later and re-reads the filter field at that moment,
                    // so it uses the current search text.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCategoriesPage(category_filter.getText().toString());
                        }
                    }, 1000);

                }

            }
        });

        // Initial load with an empty search; currentPage is still 1, so the list gets the
        // placeholder plus the first 8 categories.
        loadCategoriesPage("");

    }

    /**
     * Inserts an active category with the given name and color, then resolves the id to return and
     * closes the screen through selectCategory.
     */
    private void category_to_insert(String new_category, String color){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try{

            ContentValues cv = new ContentValues();
            cv.put("category", new_category);
            cv.put("color", color);
            cv.put("active", 1);

            // The insert returns the local row id as a string; it is kept as the fallback id if
            // the lookup below finds no row.
            String id_locale =  DB.insert("cnpr_categories",cv);
            String id_category = id_locale;
            // Looks for the newest row of this user whose id_locale equals the new local id and
            // takes its id column; if several rows match, the ordering and the loop leave the id
            // of the first row returned.
            Cursor fila = DB.getWritableDatabase().rawQuery("SELECT id from cnpr_categories where id_locale = '"+id_locale+"'  and id_user = '"+ SessionManager.getValue(this,"uid")+"' ORDER by DB_DATE DESC LIMIT 1", null);
            if(fila.moveToFirst()){
                do{
                    id_category = fila.getString(0);
                } while(fila.moveToNext());
            }
            fila.close();

            // With a non-empty id the screen finishes with RESULT_OK and this category; otherwise
            // it stays open.
            if(!id_category.equals("")){
                selectCategory(id_category, new_category);
            }
        }catch (Exception er){
            Log.e("update_error", er.getMessage());
        }
        DB.close();
    }

    /**
     * Builds and shows the add or edit dialog: a name field plus a grid of color radio buttons,
     * five per row. An empty category_id only changes the title to the add text; saving goes
     * through category_to_insert in both cases.
     */
    public void CategoryForm(String category_id, String color, String category){

        colors = AppUtils.colors_categories;

        // Prepare color variables
        if(color.equals("")){
            // An empty color defaults to the first palette entry, so a new category always starts
            // with one color selected.
            color = colors.get(0);
        }

        selected_color = color;

        Boolean match = false;
        for(int i = 0; i < colors.size(); i++){
            if(colors.get(i).equals(color)){
                match = true;
            }
        }
        // A color missing from the palette is appended so the current color still has a button in
        // the grid.
        if(!match){
            colors.add(color);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(category_id.equals("")) {
            builder.setTitle("Agregar categoría");
        }else{
            builder.setTitle("Editar categoría");
        }

        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout._layout_dialog_custom, null);

        final EditText category_name_view = new EditText(this);

        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        category_name_view.setText(category);

        TextInputLayout category_name_layout = new TextInputLayout(this, null);
        category_name_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        category_name_layout.addView(category_name_view, lp);
        category_name_layout.setHint("Nombre");
        dialogLayout.addView(category_name_layout);

        LinearLayout.LayoutParams root_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout color_layout = new LinearLayout(this);
        color_layout.setLayoutParams(root_layout);

        final ArrayList<RadioButton> color_input = new ArrayList<RadioButton>();

        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        button_layout.weight = 1.0f;
        button_layout.setMargins(10,10,10,10);
        button_layout.gravity = Gravity.CENTER;

        // Rows run from 0 to size/5 with integer division; with 12 colors rows 0, 1 and 2 hold
        // indices 0–4, 5–9 and 10–11.
        for(int i = 0; i <= Math.round(colors.size() / 5); i++){
            LinearLayout color_ll = new LinearLayout(this);
            color_ll.setLayoutParams(root_layout);
            color_ll.setOrientation(LinearLayout.HORIZONTAL);
            color_ll.setWeightSum(5.0f);
            // Buttons are added to color_input in palette order, so a button's position there
            // equals its color's index in colors.
            for(int x = (i * 5); x < ((i + 1)*5) && (x < colors.size()); x++){
                String color_hex = colors.get(x);
                RadioButton color_rd = new RadioButton(this);
                color_rd.setBackgroundColor(Color.parseColor(color_hex));
                color_rd.setButtonDrawable(R.drawable.custom_btn_image_radio);
                color_rd.setLayoutParams(button_layout);
                color_rd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Acts as a manual radio group since the buttons sit in different rows:
                        // every other button is unchecked and the clicked one's index picks the
                        // color from colors.
                        for(int i = 0; i < color_input.size(); i++){
                            if(!color_input.get(i).equals(view)){
                                color_input.get(i).setChecked(false);
                            }else{
                                selected_color = colors.get(i);
                            }
                        }
                        
                    }
                });
                // Pre-checks the button whose hex string matches the current selection.
                if(color_hex == selected_color){
                    color_rd.setChecked(true);
                }
                color_input.add(color_rd);
                color_ll.addView(color_rd);
            }
            dialogLayout.addView(color_ll);
        }

        builder.setView(dialogLayout);

        // Left empty because a builder listener would close the dialog on every click; the real
        // handler is attached after show.
        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int did) {

            }
        });
        builder.setNeutralButton("Cancelar ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int did) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.show();

        // getButton only returns the button once the dialog is shown; replacing its click listener
        // keeps the dialog open when the name is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category_name_layout.getEditText().setError(null);
                if(category_name_layout.getEditText().getText().toString().equals("")){
                    category_name_layout.getEditText().setError(getString(R.string.error_field_required));
                }else{
                    // The insert may already finish the activity through selectCategory before the
                    // reload and dismiss below run.
                    category_to_insert(category_name_layout.getEditText().getText().toString(), selected_color);
                    reload();
                    dialog.dismiss();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.RED);

    }

    /**
     * Opens the form with no id, color or name, so it shows the add title and the first palette
     * color.
     */
    public void addCategory(){
        CategoryForm("","","");
    }

    public void loadCategoriesPage(String search) {

        String query_filter = "";
        // Search terms are bound as arguments of the LIKE clauses
        List<String> filter_args = new ArrayList<>();

        // An empty search still yields one empty term, giving the clause category LIKE '%%'; "red
        // shirt" gives two clauses joined by OR with arguments %red% and %shirt%.
        String[] find_in = search.trim().split("\\s+");

        for (int i = 0; i < find_in.length; i++) {
            if (!query_filter.equals("")) {
                query_filter = query_filter + " OR ";
            }
            // Terms are passed as bound arguments, so quotes or percent signs typed by the user
            // reach SQLite as data, not SQL.
            query_filter = query_filter + "category LIKE ?";
            filter_args.add("%" + find_in[i] + "%");
        }

        if (!query_filter.equals("")) {
            query_filter = " AND (" + query_filter + ")";
        }

        DB = new AppDatabaseHelper(Products_EditActivity_CategorySelect.this);
        DB.open();

        // Only the first page resets state, adds the placeholder and recounts; later pages append
        // to the existing list.
        if (currentPage == 1) {

            last_date = "";
            categoriesList.clear();
            isLastPage = false;

            // First row of every fresh list is a no-category choice with an empty id, white color
            // and product count -1.
            Category selected_category = new Category("", "- Sin categoría -", "#FFFFFF", -1);
            categoriesList.add(selected_category);

            try {
                Cursor fila = DB.getWritableDatabase().rawQuery("SELECT count(id) as count from cnpr_categories where  id_company = '" + SessionManager.getValue(Products_EditActivity_CategorySelect.this, "cid") + "' " + query_filter, filter_args.toArray(new String[0]));
                if (fila.moveToFirst()) {
                    do {
                        // A count of 8 gives 8/8 + 1 = 2 pages, the second of which returns no
                        // rows.
                        totalPage = (int) ((fila.getInt(0) / notes_limit)) + 1;
                    } while (fila.moveToNext());
                }
                fila.close();
            } catch (Exception er) {
                Log.e("update error", er.getMessage());
            }
        }

        try {

            // Each row also carries the number of active products in that category through a
            // correlated subquery; page 3 uses OFFSET 16 with LIMIT 8.
            Cursor fila = DB.getWritableDatabase().rawQuery("SELECT id, category, color, (SELECT count(id) from cnpr_products where id_category = cat.id and active = 1) as count_products from cnpr_categories cat where  id_company = '" + SessionManager.getValue(Products_EditActivity_CategorySelect.this, "cid") + "' " + query_filter + " ORDER BY category ASC LIMIT " + notes_limit + " OFFSET " + ((currentPage - 1) * notes_limit) + ";", filter_args.toArray(new String[0]));

            if (fila.moveToFirst()) {
                do {
                    Category category = new Category(fila.getString(0),fila.getString(1),fila.getString(2),fila.getInt(3));
                    categoriesList.add(category);
                } while (fila.moveToNext());
            }
            fila.close();
        } catch (Exception er) {
            Log.e("update error", er.getMessage());
        }
        DB.close();

        // Cleared after the query whatever its outcome, so scrolling can request the next page
        // even if the query threw.
        isLoading = false;
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the clients menu, hides every item and then shows only the one used here to add a
        // category.
        getMenuInflater().inflate(R.menu.clients, menu);
        top_menu = menu;

        for (int i = 0; i < top_menu.size(); i++) {
            top_menu.getItem(i).setVisible(false);
        }

        top_menu.findItem(R.id.menu_client_note).setVisible(true);

        top_menu.findItem(R.id.menu_client_note).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                addCategory();
                // Returning false means the click is not consumed here, so the activity's normal
                // menu item handling may also be called.
                return false;
            }
        });

        return true;
    }

    public void reload(){
        // Returns to the first page with no search term, without re-reading the text still in the
        // filter field.
        currentPage = 1;
        loadCategoriesPage("");
    }

    public void selectCategory(String category_id, String category_name){
        // The caller receives the selection through the category_id and category_name extras.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("category_name", category_name);
        returnIntent.putExtra("category_id", category_id);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
