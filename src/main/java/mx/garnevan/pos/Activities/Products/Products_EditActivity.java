/*
 * Hosts the add-or-edit screen for a product: a single info tab (ProductEditInfoFragment) in a
 * ViewPager, with the tab strip collapsed to zero height. An empty product_id means add mode.
 * Otherwise the id is resolved through the database helper, the fragment receives it, and
 * getPriceVariable sets price_var when the product has a stored price. top_menu_switch uses
 * product_id and price_var to decide whether the delete and discounts actions appear.
 * onActivityResult passes the fragment's own request codes on to it, and also runs the
 * subscription-upgrade flow that the discounts action starts for default-subscription users.
 */
package mx.garnevan.pos.Activities.Products;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.adapters.ClientTabsAdapter;

import app.fragments.ProductEditInfoFragment;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import base.BaseActivity;
import base.SupportActionBar;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.R;

public class Products_EditActivity extends BaseActivity {
   public ClientTabsAdapter adapter;
   public Menu top_menu;
   public TabLayout tabLayout;
   public ProductEditInfoFragment fproducts_info;
   public ViewPager viewPager;
   /**
    * An empty value means a new product. Otherwise it holds the id returned by DB.getCorrectId for
    * the received extra.
    */
   public String product_id = "";
   /**
    * True once getPriceVariable finds a non-empty stored price. In add mode it stays false,
    * because getPriceVariable is not called.
    */
   public Boolean price_var = false;
   /**
    * Subscription value captured before FullDownload runs, so that the result can be compared
    * against it afterwards.
    */
   public String last_suscription = "";
   private AppDatabaseHelper DB;
   public Context current_context;
   public String TAG = "Products_EditActivity";
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is Activity.RESULT_OK.
      if(resultCode == -1) {
         // The negated condition is true when requestCode is 200, 203, the scan code or the
         // category code, and those results go to the info fragment. A discount result matches the
         // empty branch and is ignored.
         if(!(requestCode != 200 && requestCode != 203 && requestCode != AppUtils.request_product_edit_scan && requestCode != AppUtils.request_product_edit_category)) {
            this.fproducts_info.onActivityResult(requestCode, resultCode, data);
         } else if(requestCode == AppUtils.request_product_discount) {
            ;
         }
      } else if(requestCode == AppUtils.request_subscription_change) {
         if(AppUtils.getRole(this).equals(AppUtils.default_role)) {
            this.last_suscription = AppUtils.getSuscription(this);
            Intent loading = new Intent(this.getApplicationContext(), FullDownload.class);
            loading.putExtra("next", false);
            this.startActivityForResult(loading, AppUtils.request_subscription_change_validate);
         }
      } else if(requestCode == AppUtils.request_subscription_change_validate) {
         // Subscription changed: restart the app from its launch activity
         if(!AppUtils.getSuscription(this).equals(this.last_suscription)) {
            Intent i = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            this.startActivity(Intent.makeRestartActivityTask(i.getComponent()));
            // Ends the current process after scheduling the restarted task, so the app starts
            // fresh from its launch activity.
            Runtime.getRuntime().exit(0);
         }
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.fclients_edit);
      this.current_context = this;
      this.price_var = false;
      Bundle bundle = this.getIntent().getExtras();
      if(bundle != null) {

         for(String key: bundle.keySet()) {
            if(key.equals("product_id")) {
               this.product_id = bundle.get(key).toString();
               this.DB = new AppDatabaseHelper(this.current_context);
               this.DB.open();
               this.product_id = this.DB.getCorrectId("cnpr_products", this.product_id);
               this.DB.close();
            }
         }
      } else {
         Log.e(this.TAG, "BUNDLE IS NULL");
      }

      Log.e("product_id", ":" + this.product_id);
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Products_EditActivity.this.finish();
         }
      });
      SupportActionBar actionBar = this.getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      this.fproducts_info = new ProductEditInfoFragment();
      ViewPager pager = (ViewPager)this.findViewById(R.id.viewPager);
      this.adapter = new ClientTabsAdapter(this.getSupportFragmentManager());
      this.tabLayout = (TabLayout)this.findViewById(R.id.tabLayout);
      // Add mode: the fragment gets no product id and the title shows the add string.
      // getPriceVariable is not called here.
      if(this.product_id != null && this.product_id.equals("")) {
         this.adapter.addFragment(this.fproducts_info, "Información");
         actionBar.setTitle(R.string.products_add);
         pager.setAdapter(this.adapter);
         this.tabLayout = (TabLayout)this.findViewById(R.id.tabLayout);
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.tabLayout.getLayoutParams();
         // With a single tab the strip is collapsed to zero height in both modes. Only edit mode
         // links it to the pager.
         params.height = 0;
         this.tabLayout.setLayoutParams(params);
      } else {
         actionBar.setTitle(R.string.products_edit);
         this.fproducts_info.product_id = this.product_id;
         this.adapter.addFragment(this.fproducts_info, "Información");
         LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)this.tabLayout.getLayoutParams();
         params1.height = 0;
         this.tabLayout.setLayoutParams(params1);
         pager.setAdapter(this.adapter);
         this.tabLayout.setupWithViewPager(pager);
         // Sets price_var, which top_menu_switch reads when it decides whether to show the
         // discounts action.
         this.getPriceVariable();
      }

      pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            // There is only one page, so the menu is normally switched with index 0.
            Products_EditActivity.this.top_menu_switch(position);
         }

         @Override
         public void onPageScrolled(int pageScrolled, float positionOffset, int positionOffsetPixels) {
         }

         @Override
         public void onPageScrollStateChanged(int state) {
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.clients, menu);
      this.top_menu = menu;
      this.top_menu_switch(0);
      // Hides delete from users without the menu_products_delete permission, after
      // top_menu_switch(0) may have shown it.
      if(!AppUtils.hasPermission(this, "menu_products_delete")) {
         this.top_menu.findItem(R.id.menu_client_delete).setVisible(false);
      }

      this.top_menu.findItem(R.id.menu_client_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Products_EditActivity.this.current_context);
            builder.setTitle(Products_EditActivity.this.getString(R.string.btn_delete));
            builder.setMessage(R.string.btn_delete_confirm);
            builder.setPositiveButton(Products_EditActivity.this.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  Products_EditActivity.this.DB = new AppDatabaseHelper(Products_EditActivity.this.current_context);
                  Products_EditActivity.this.DB.open();

                  try {
                     // Deletes the product row by id. onBackPressed leaves the screen only if the
                     // delete did not throw; a failure is logged and the screen stays.
                     Products_EditActivity.this.DB.delete("cnpr_products", Products_EditActivity.this.product_id);
                     dialog.dismiss();
                     Products_EditActivity.this.onBackPressed();
                  } catch (Exception exception) {
                     Log.e("update_error", exception.getMessage());
                  }

                  Products_EditActivity.this.DB.close();
               }
            }).setNegativeButton(Products_EditActivity.this.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
               }
            });
            builder.show();
            return false;
         }
      });
      this.top_menu.findItem(R.id.menu_products_discount).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            // Any subscription other than the default one opens the discounts screen for this
            // product. The default subscription opens the upgrade screen, and its result is
            // handled in onActivityResult under request_subscription_change.
            if(!AppUtils.getSuscription(Products_EditActivity.this.getApplicationContext()).equals(AppUtils.default_suscription)) {
               Intent viewIntent = new Intent(Products_EditActivity.this, Products_DiscountsActivity.class);
               viewIntent.putExtra("product_id", Products_EditActivity.this.product_id);
               Products_EditActivity.this.startActivityForResult(viewIntent, AppUtils.request_product_discount);
               return true;
            } else {
               Intent viewIntent = new Intent(Products_EditActivity.this.getApplicationContext(), Suscription_upgrade_free_pro.class);
               Products_EditActivity.this.startActivityForResult(viewIntent, AppUtils.request_subscription_change);
               return false;
            }
         }
      });
      return true;
   }

   /**
    * Hides every item, then for index 0 shows delete only for an existing product, and discounts
    * only if price_var is also true. Any other index is logged and leaves the menu hidden.
    */
   public void top_menu_switch(int i) {
      if(this.top_menu != null) {

         for(int i1 = 0; i1 < this.top_menu.size(); ++i1) {
            this.top_menu.getItem(i1).setVisible(false);
         }

         switch(i) {
         case 0:
            if(!this.product_id.equals("")) {
               this.top_menu.findItem(R.id.menu_client_delete).setVisible(true);
               if(this.price_var) {
                  this.top_menu.findItem(R.id.menu_products_discount).setVisible(true);
               }
            }
            break;
         default:
            Log.e(this.TAG, "MENU NOT FOUND: \'" + i + "\'");
         }

      }
   }

   /**
    * Inserts a note row into cnpr_clients_notes with the session user and company, this product
    * id, and the current time formatted as "yyyy-MM-dd HH:mm:ss" in the device's default locale.
    * Failures are only logged.
    */
   private void note_to_insert(String note) {
      this.DB = new AppDatabaseHelper(this);
      this.DB.open();

      try {
         this.DB.getWritableDatabase();
         ContentValues contentValue = new ContentValues();
         contentValue.put("id_user", String.valueOf(SessionManager.getValue(this, "uid")));
         contentValue.put("id_company", String.valueOf(SessionManager.getValue(this, "cid")));
         contentValue.put("id_product", this.product_id);
         contentValue.put("db_date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date()));
         contentValue.put("note", note);
         String id_response = this.DB.insert("cnpr_clients_notes", contentValue);
         Log.e("notes_insert", String.valueOf(id_response));
      } catch (Exception exception) {
         Log.e("update_error", exception.getMessage());
      }

      this.DB.close();
   }

   /**
    * Sets price_var to true when any matching row has a non-null, non-empty price. It never sets
    * it back to false; onCreate resets the flag before this runs.
    */
   private void getPriceVariable() {
      Log.e("PRODUCT_GET", "TRUE");
      this.DB = new AppDatabaseHelper(this);
      this.DB.open();

      try {
         String selectQuery = "SELECT price from cnpr_products where id = ? and id_company=?;";
         Cursor cursor = this.DB.getWritableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(this.product_id), String.valueOf(SessionManager.getValue(this, "cid"))});
         if(cursor.moveToFirst()) {

            do {
               if(cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                  this.price_var = true;
               }
            } while(cursor.moveToNext());
         }

         cursor.close();
      } catch (Exception exception) {
         Log.e(this.TAG + "_ERR", exception.getMessage());
      }

      this.DB.close();
   }

}
