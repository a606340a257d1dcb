/*
 * Shows the current company's warehouses as swipeable tabs, one stock list per warehouse, and lets
 * the user pick a stock-level filter for the tab in view. onCreateView must run first: it inflates
 * the layout, loads the warehouse rows from the local database through loadWarehouses, and builds
 * one WarehouseStockFragment per row in the pager adapter. A page listener keeps selected_tab in
 * step with the pager. openFilter reads that index to find the list to filter, writes the chosen
 * index into its current_filter and reloads it. reload and openFilter do nothing until at least
 * one warehouse tab exists.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ClientTabsAdapter;
import app.models.Warehouse;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;
import mx.garnevan.pos.R;

public class InventoryFragment extends Fragment {

    private static final String TAG = "finventory";
    /**
     * Shared by every instance because it is static; loadWarehouses replaces it with a new helper
     * on each call and closes it before returning.
     */
    private static AppDatabaseHelper DB;
    public ViewPager viewPager;
    public ClientTabsAdapter adapter;
    public TabLayout tabLayout;
    /**
     * Index of the page in view, written by the page listener and read by openFilter; it starts at
     * 0, the first warehouse.
     */
    public int selected_tab = 0;
    public WarehouseStockFragment main_warehouse;
    private View rootView;
    /**
     * Filled by loadWarehouses in query order, so the adapter's tab i is built from element i.
     */
    private List<Warehouse> warehouses = new ArrayList<>();

    public InventoryFragment() {
    }

    /**
     * Reads the warehouses of the company whose id is stored in the session under "cid", sorted by
     * lowercase db_date and then by name. It needs rootView, so it can run only after inflation.
     * The list is cleared first so that repeated calls do not duplicate tabs. A query error is
     * logged and keeps whatever rows were read before it; the helper is closed either way.
     */
    public void loadWarehouses() {
        warehouses.clear();
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try {
            SQLiteDatabase database = DB.getWritableDatabase();
            String sql_contacts = "SELECT id, name, phone, address from cnpr_warehouse where id_company = '" + SessionManager.getValue(getContext(), "cid") + "' ORDER BY lower(db_date) ASC, name ASC;";
            Log.e("cnpr_products", sql_contacts);
            Cursor cursor = database.rawQuery(sql_contacts, null);
            if (cursor.moveToFirst()) {
                do {
                    // The four selected columns are passed in select order: id, name, phone,
                    // address.
                    Warehouse _account = new Warehouse(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    warehouses.add(_account);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.finventory, container, false);
        loadWarehouses();

        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        adapter = new ClientTabsAdapter(getChildFragmentManager());

        // With zero or one warehouse there is nothing to switch to, so the tab strip is hidden;
        // the pager still shows the single list, or nothing.
        if (warehouses.size() <= 1) tabLayout.setVisibility(View.GONE);

        for (int i = 0; i < warehouses.size(); i++) {
            WarehouseStockFragment fc = new WarehouseStockFragment();
            // Each list needs its warehouse id before it is added, because its own onCreateView
            // passes id_warehouse to its adapter and every stock query uses it.
            fc.id_warehouse = warehouses.get(i).getId();
            // Only the first warehouse's fragment is kept, and reload() acts on that tab alone.
            // The filter dialog acts on the selected tab.
            if (i == 0) main_warehouse = fc;
            adapter.addFragment(fc, warehouses.get(i).getName());
        }
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                selected_tab = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Tab titles come from the names given to addFragment, so this call must follow
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }


    /**
     * Builds a dialog with four radio choices: all, green, orange and red. Their positions 0 to 3
     * match the current_filter cases in WarehouseStockFragment. The shown tab's current filter is
     * preselected, so the dialog opens on the filter the list already uses.
     */
    public void openFilter() {
        // No warehouse tabs means there is no list to filter.
        if (main_warehouse == null) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.inventory_filter_label));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(40, 40, 40, 40);
        RadioButton[] rb = new RadioButton[4];
        final RadioGroup rg = new RadioGroup(getContext());
        rg.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < 4; i++) {
            rb[i] = new RadioButton(getContext());
            switch (i) {
                case 0:
                    rb[i].setText(getString(R.string.inventory_filter_all));
                    break;
                case 1:
                    rb[i].setText(getString(R.string.inventory_filter_green));
                    break;
                case 2:
                    rb[i].setText(getString(R.string.inventory_filter_orange));
                    break;
                case 3:
                    rb[i].setText(getString(R.string.inventory_filter_red));
                    break;
            }

            // radio id is the filter index offset by 100
            rb[i].setId(100 + i);
            rg.addView(rb[i]);

        }
        // Every page this fragment adds is a WarehouseStockFragment, so the cast holds for any
        // selected_tab.
        final WarehouseStockFragment shown = (WarehouseStockFragment) adapter.getItem(selected_tab);
        // current_filter indexes the group's children, so it must stay within 0 to 3 or getChildAt
        // returns null.
        rg.check(rg.getChildAt(shown.current_filter).getId());
        linearLayout.addView(rg);
        builder.setView(linearLayout);
        // The OK listener is attached in onShow instead, because getButton returns the button only
        // once the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("ResourceType")
                    public void onClick(View view) {
                        int x_selected_id = rg.getCheckedRadioButtonId();
                        // Undoes the offset of 100: choosing red, id 103, stores filter 3.
                        shown.current_filter = (x_selected_id - 100);
                        // reload restarts at page 1, so the filtered rows replace the old list.
                        shown.reload();
                        dialog.dismiss();
                    }
                });
            }


        });
        dialog.show();

    }

    /**
     * Refreshes only the first warehouse's list, from page 1 and with its current search text.
     */
    public void reload() {
        if (main_warehouse == null) return;
        main_warehouse.reload();
    }
}
