/*
 * Shows the company's product categories in a paged list and edits them through dialogs backed by
 * the local SQLite table cnpr_categories. loadCategoriesPage reads one page of eight rows into
 * categoriesList and refreshes the adapter, and the scroll listener set up in onCreateView
 * advances currentPage and calls it again after a delay. CategoryForm builds an add-or-edit dialog
 * with a name field and a grid of color radio buttons whose clicks write selected_color. Saving
 * inserts or updates the row, and reload restarts from page one. Deleting goes through a separate
 * confirmation dialog that also ends in reload.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapters.CategoryAdapter;
import app.models.Category;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;
import mx.garnevan.pos.R;

public class CategoriesFragment extends Fragment {

    public String client_id = "";
    public View rootView;
    public RecyclerView recycler_account;
    private AppDatabaseHelper DB;
    private CategoryAdapter mAdapter;

    /**
     * Page size: each query fetches at most this many rows, and the offset for page n is (n-1)
     * times it.
     */
    private int notes_limit = 8;
    /**
     * Set only on page one from the row count as count/8 + 1, so 16 categories give 3 and 15 give
     * 2; loadMoreItems stops advancing once currentPage passes it.
     */
    private int totalPage = 0;
    /**
     * Raised by loadMoreItems before the delayed load and lowered at the end of
     * loadCategoriesPage; the scroll listener reads it through isLoading().
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * 1-based page index; a value of 1 makes loadCategoriesPage clear the list and recount before
     * fetching.
     */
    private int currentPage = 1;
    public String last_date = "";
    /**
     * Rows handed to the adapter; page one clears it and later pages append to it.
     */
    private List<Category> categoriesList = new ArrayList<>();

    public ArrayList<String> colors = new ArrayList<String>();
    /**
     * Color saved with the category; set from the starting color when the form opens and replaced
     * on each color button click.
     */
    public String selected_color = "";

    /**
     * Updates name and color of the row with this id, opening and closing its own helper per call;
     * an exception is only logged, so the caller's reload runs either way.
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
     * Tags the new row with the session's company id ("cid"); the list queries filter on
     * id_company, so a row without it would not appear.
     */
    private void category_to_insert(String category, String color) {
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try{
            ContentValues insertValues = new ContentValues();
            insertValues.put("category", category);
            insertValues.put("color", color);
            insertValues.put("id_company", String.valueOf(SessionManager.getValue(rootView.getContext(),"cid")));
            String uid = DB.insert("cnpr_categories",insertValues);
            Log.e("category_insert", String.valueOf(uid));
        } catch (Exception e) { Log.e("update_error",e.getMessage()); }
        DB.close();
    }

    /**
     * An empty category_id means add mode, and a non-empty one means edit mode with an extra
     * Delete button; an empty color falls back to the first palette color.
     */
    public void CategoryForm(String category_id, String category_name, String category_color) {
        colors = AppUtils.colors_categories;
        String preselected_color = category_color;
        if (category_color.equals("")) preselected_color = colors.get(0);
        selected_color = preselected_color;

        Boolean is_in = false;
        // A color not in the palette, such as one stored earlier, is appended so it still gets a
        // button and can show as checked.
        for (int xc = 0; xc < colors.size(); xc++) {
            if (colors.get(xc).equals(preselected_color)) is_in = true;
        }
        if (!is_in) colors.add(preselected_color);

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        if (category_id.equals("")) builder.setTitle(getString(R.string.category_add));
        else builder.setTitle(getString(R.string.category_edit));

        LayoutInflater factory = LayoutInflater.from(rootView.getContext());
        LinearLayout container = (LinearLayout) factory.inflate(R.layout._layout_dialog_custom, null);

        final EditText category_input = new EditText(rootView.getContext());
        LinearLayout.LayoutParams params_category_input = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        category_input.setText(category_name);

        TextInputLayout fake_category = new TextInputLayout(rootView.getContext(), null);
        LinearLayout.LayoutParams staviteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fake_category.setLayoutParams(staviteParams);
        fake_category.addView(category_input,params_category_input);
        fake_category.setHint(getString(R.string.category_name));
        container.addView(fake_category);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        LinearLayout newet = new LinearLayout(rootView.getContext());
        newet.setLayoutParams(contentParams);

        final ArrayList<RadioButton> color_input = new ArrayList<>();
        // Shared layout for every color button: weight 1 in a row whose weight sum is 5, so each
        // button takes a fifth of the row.
        LinearLayout.LayoutParams contentParams_br = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams_br.weight = 1.0f;
        contentParams_br.setMargins(10,10,10,10);
        contentParams_br.gravity = Gravity.CENTER;

        // one row of up to five color buttons per iteration
        for (int in_br = 0; in_br <= Math.round(colors.size()/5); in_br++) {
            // Rows run from 0 to size/5 with integer division, so 7 colors give rows of 5 and 2,
            // while 10 colors give two full rows and a third with no buttons.
            LinearLayout network_newet = new LinearLayout(rootView.getContext());
            network_newet.setLayoutParams(contentParams);
            network_newet.setOrientation(LinearLayout.HORIZONTAL);
            network_newet.setWeightSum(5.0f);
            network_newet.setGravity(Gravity.CENTER);

            // Covers indices in_br*5 to in_br*5+4; the bound check drops slots past the last color
            // in the final row.
            for (int n_c = in_br*5; n_c < ((in_br+1)*5); n_c++) {
                if (n_c < colors.size()) {
                    String color_current = colors.get(n_c);
                    RadioButton color_btn = new RadioButton(rootView.getContext());
                    color_btn.setButtonDrawable(R.drawable.custom_btn_image_radio);

                    GradientDrawable backImage = new GradientDrawable();
                    backImage.setShape(GradientDrawable.RECTANGLE);
                    backImage.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
                    backImage.setColor(Color.parseColor(color_current));
                    backImage.setStroke(3, Color.parseColor("#CCCCCC"));
                    color_btn.setBackground(backImage);
                    color_btn.setLayoutParams(contentParams_br);
                    // Buttons sit in separate rows rather than one group, so this listener keeps a
                    // single choice by hand: it unchecks every other button and takes the color at
                    // the clicked button's index, which matches colors because buttons enter
                    // color_input in palette order.
                    color_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int xm = 0; xm < color_input.size(); xm++) {
                                if (!color_input.get(xm).equals(v)) color_input.get(xm).setChecked(false);
                                else selected_color = colors.get(xm);
                            }
                        }
                    });

                    Log.e("COLOR:", color_current + " == " + preselected_color);
                    // Checks the button for the starting color, matching the selected_color set
                    // above.
                    if (color_current.equals(preselected_color)) {
                        Log.e("---", "TRUE");
                        color_btn.setChecked(true);
                    }

                    color_input.add(color_btn);
                    network_newet.addView(color_btn);
                }
            }
            container.addView(network_newet);
        }

        builder.setView(container);

        // Empty here; the real save handler is attached after show(), so a failed validation can
        // keep the dialog open instead of the builder closing it.
        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        // In add mode the neutral slot is Cancel; in edit mode Cancel moves to the negative slot
        // and neutral becomes Delete, which opens the confirmation dialog and closes this form.
        if (category_id.equals("")) builder.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        else {
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteCategory(category_id);
                    dialog.cancel();
                }
            });
        }

        // getButton returns the buttons only once the dialog is shown, hence create, then show,
        // then attach listeners.
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category_input.setError(null);
                String category_name = category_input.getText().toString();
                // A blank name shows an error and leaves the dialog open; otherwise the row is
                // saved, the list reloads from page one and the dialog is dismissed.
                if (category_name.equals("")) category_input.setError(getString(R.string.error_field_required));
                else {
                    if (category_id.equals("")) {
                        category_to_insert(category_input.getText().toString(), selected_color);
                    }
                    else {
                        category_to_edit(category_id, category_input.getText().toString(), selected_color);
                    }
                    reload();
                    dialog.dismiss();
                }
            }
        });
        // Colors the neutral button red in both modes, so in add mode Cancel is red too.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED);
    }

    public void addCategory() {
        CategoryForm("","","");
    }

    /**
     * Asks for confirmation; on Yes it deletes the row by id through the helper, then reloads from
     * page one.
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

    public void editCategory(String id_category, String category_name, String category_color) {
        CategoryForm(id_category,category_name,category_color);
    }

    /**
     * Builds an OR of "category LIKE ?" terms, one per space-separated word: "red blue" gives AND
     * (category LIKE ? OR category LIKE ?) with %red% and %blue%. An empty filter still splits
     * into one empty word, giving %%, which matches every non-null category.
     */
    public void loadCategoriesPage(String text_filter) {
        String[] bits = text_filter.split(" ");
        String add_query = "";
        List<String> query_args = new ArrayList<>();
        for (int fl = 0; fl < bits.length; fl++) {
            String append_text = " OR ";
            if (add_query.equals("")) append_text = "";
            add_query =add_query + append_text + "category LIKE ?";
            query_args.add("%" + bits[fl] + "%");
        }
        if (!add_query.equals("")) add_query = " AND (" + add_query + ")";
        String[] selection_args = query_args.toArray(new String[0]);

        DB = new AppDatabaseHelper(getContext());
        DB.open();
        // Page one starts over: clears the list and recounts matching rows to set totalPage.
        if (currentPage == 1) {
            last_date = "";
            categoriesList.clear();
            isLastPage = false;
            try {
                SQLiteDatabase db = DB.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT count(id) as count from cnpr_categories where  id_company = '" + SessionManager.getValue(getContext(),"cid")+"' " + add_query, selection_args);
                if (cursor.moveToFirst()) {
                    do {
                        totalPage = (cursor.getInt(0)/notes_limit) + 1;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) { Log.e("update error",e.getMessage()); }
        }

        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Each row also carries the number of active products in its category through a
            // correlated subquery; page 3 reads OFFSET 16.
            String sID = "SELECT id, category, color, (SELECT count(id) from cnpr_products where id_category = cat.id and active = 1) as count_products from cnpr_categories cat where  id_company = '" + SessionManager.getValue(getContext(),"cid")+ "' " + add_query + " ORDER BY category ASC LIMIT " + notes_limit + " OFFSET " + ((currentPage-1)*notes_limit) + ";";

            Cursor cursor = db.rawQuery(sID, selection_args);
            if (cursor.moveToFirst()) {
                do {
                    Category acc_pr = new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    categoriesList.add(acc_pr);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) { Log.e("update error",e.getMessage()); }

        // isLoading drops only after the rows are added, then the adapter redraws the whole list.
        DB.close();
        isLoading = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local rootView shadows the field; the field keeps the view whose context the dialogs
        // and database helpers use.
        View rootView = inflater.inflate(R.layout.fproducts_categories, container, false);
        this.rootView = rootView.getRootView();

        recycler_account = (RecyclerView) rootView.findViewById(R.id.recycler_categories_list);
        mAdapter = new CategoryAdapter(categoriesList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());

        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_account);
        // Paging is driven by these callbacks, which read and change the fragment's own paging
        // fields.
        recycler_account.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public int getTotalPageCount() { return totalPage; }
            @Override
            public boolean isLastPage() { return isLastPage; }
            @Override
            public boolean isLoading() { return isLoading; }
            @Override
            public void loadMoreItems() {
                // The check is <=, so with totalPage 3 and currentPage 3 one more request runs for
                // page 4, which returns no rows. The load is posted one second later and skipped
                // if the fragment has no context by then.
                if (currentPage <= totalPage) {
                    isLoading = true;
                    currentPage += 1;

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() { if (getContext() != null) loadCategoriesPage(""); }
                    }, 1000L);
                }
            }
        });
        // Loads the first page with no filter as soon as the list is set up.
        loadCategoriesPage("");
        return rootView;
    }

    /**
     * Restarts paging from page one with no filter; called after each insert, update and delete.
     */
    public void reload() {
        currentPage = 1;
        loadCategoriesPage("");
    }
}
