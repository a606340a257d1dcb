/*
 * Hosts two tabs, products and categories, and sends the screen's add action and the product
 * editor's result to the right one. onCreateView builds both child fragments, gives the product
 * list a back reference to this fragment, and adds them in order, so tab 0 is always products and
 * tab 1 categories. The product tab's title carries a count, first from the list's totalCount at
 * creation and later through setProductTabTitle. Switching tabs reloads the tab that comes into
 * view.
 */
package app.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapters.ClientTabsAdapter;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Products.Products_EditActivity;
import mx.garnevan.pos.R;

public class ProductsFragment extends Fragment {

    private static final String TAG = "fsell";
    public ViewPager viewPager;
    public ClientTabsAdapter adapter;
    public TabLayout tabLayout;
    public int selected_tab = 0;
    public CategoriesFragment fproducts_category;
    public ProductsFragment2 fproducts_product;
    private View rootView;
    private AppDatabaseHelper DB;

    public ProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Inserts one cnpr_categories row with the given name and color through a freshly opened
     * helper and logs the string that insert returns. Exceptions are caught and logged, so the
     * helper is closed even when the insert throws.
     */
    private void category_to_insert(String category, String color) {

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("category", category);
            contentValues.put("color", color);
            String pokemonUpdated = DB.insert("cnpr_categories", contentValues);
            Log.e("category_insert", pokemonUpdated + "");

        } catch (Exception e) {
            Log.e("update_error", e.getMessage());
        }
        DB.close();


    }

    /**
     * On the product tab it opens the product editor for a result with the edit request code, so
     * onActivityResult can refresh the list. On the categories tab it hands the action to that
     * fragment.
     */
    public void addAction() {

        Log.e("selected_tab", ":" + selected_tab);

        if (selected_tab == 0) {
            Intent editIntent = new Intent(rootView.getContext(), Products_EditActivity.class);
            Log.e("StartActivityForResult", ":" + AppUtils.request_product_edit);
            startActivityForResult(editIntent, AppUtils.request_product_edit);
        } else {
            fproducts_category.addCategory();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult_f", ":" + String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded whatever resultCode the editor returned.
        if (requestCode == AppUtils.request_product_edit) {
            fproducts_product.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fproducts, container, false);
        fproducts_product = new ProductsFragment2();
        // fparent gives the product list a way to reach this fragment.
        fproducts_product.fparent = this;
        fproducts_category = new CategoriesFragment();

        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        adapter = new ClientTabsAdapter(getChildFragmentManager());
        adapter.addFragment(fproducts_product, this.getString(R.string.product_title_items) + " (" + fproducts_product.totalCount + ")");
        adapter.addFragment(fproducts_category, this.getString(R.string.product_title_categories));

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                selected_tab = i;

                if (i == 0) fproducts_product.reload();
                else fproducts_category.reload();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }

    public void setProductTabTitle(String item_count) {
        // Page 0 is the product tab; notifying the adapter makes the tab strip pick up the new
        // title.
        adapter.setPageTitle(0, this.getString(R.string.product_title_items) + " (" + item_count + ")");
        adapter.notifyDataSetChanged();
        Log.e("count_set", item_count);
    }
}
