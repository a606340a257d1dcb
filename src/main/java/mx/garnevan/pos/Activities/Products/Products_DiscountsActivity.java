/*
 * Lists the quantity-based discount tiers of one product and lets the user add, edit and delete
 * them in a dialog. onCreate takes product_id from the intent, getPrice loads the product's unit
 * price, and reload fills the list through getDiscounts, which reads the tiers for that product
 * and the session company and pairs each one with its discounted unit price. getPrice has to run
 * before the first reload, because every discounted price is computed from the price field. Each
 * save or delete writes to cnpr_products_discount and then calls reload, which rebuilds the
 * adapter from a fresh query.
 */
package mx.garnevan.pos.Activities.Products;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ProductDiscountAdapter;

import base.BaseActivity;

import app.models.DiscountItem;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import validation.FieldValidator;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class Products_DiscountsActivity extends BaseActivity {
   public Menu top_menu;
   private ProductDiscountAdapter mListAdapter;
   public RecyclerView recycler_discount_list;
   /**
    * Filled only from the "product_id" intent extra; if the extra is absent it stays "", and every
    * query then binds "" as the product id.
    */
   public String product_id = "";
   /**
    * Unit price read by getPrice. It stays 0 when no product row is found or the stored text is
    * not a number, which makes every discounted price 0.
    */
   public Double price = 0D;
   public TextView textPrice;
   public TextView product_discount_count;
   /**
    * getDiscounts replaces this with a new list on every call, so each adapter made in reload
    * holds its own list.
    */
   private List<DiscountItem> discountList = new ArrayList();
   /**
    * Every database method assigns a new helper to this shared field, opens it, and closes it
    * before returning.
    */
   private AppDatabaseHelper DB;
   public Context current_context;
   public String TAG = "Products_DiscountsActivity";
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.fproducts_discounts);
      this.current_context = this;
      Bundle bundle = this.getIntent().getExtras();
      if(bundle != null) {

         for(String key: bundle.keySet()) {
            if(key.equals("product_id")) {
               this.product_id = bundle.get(key).toString();
            }
         }
      } else {
         Log.e(this.TAG, "BUNDLE IS NULL");
      }

      Log.e("product_id", ":" + this.product_id);
      this.textPrice = (TextView)this.findViewById(R.id.text_view_ammount);
      this.product_discount_count = (TextView)this.findViewById(R.id.product_discount_count);
      // Loads the price before the tiers, because getDiscounts multiplies this price by each
      // tier's percentage.
      this.getPrice();
      this.reload();
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Products_DiscountsActivity.this.finish();
         }
      });
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.setTitle(R.string.product_discount_title);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Reuses the clients menu resource. top_menu_switch(0) hides every item except
      // menu_client_note, which acts here as the add-tier action.
      this.getMenuInflater().inflate(R.menu.clients, menu);
      this.top_menu = menu;
      this.top_menu_switch(0);
      this.top_menu.findItem(R.id.menu_client_note).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            // editDiscount shows the add form when the item's id is empty and the edit form with a
            // delete button otherwise.
            Products_DiscountsActivity.this.editDiscount(new DiscountItem());
            // Returning false leaves the click unconsumed, so the framework keeps dispatching it,
            // for example to onOptionsItemSelected.
            return false;
         }
      });
      return true;
   }

   /**
    * Re-queries the tiers and attaches a new layout manager and adapter each time instead of
    * notifying the existing adapter. It is called at startup and after every save or delete.
    */
   public void reload() {
      this.getDiscounts();
      // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps the normal, non-reversed
      // order.
      LinearLayoutManager recycler_LayoutManager = new LinearLayoutManager(this, 1, false);
      this.recycler_discount_list = (RecyclerView)this.findViewById(R.id.recycler_discount_list);
      this.recycler_discount_list.setLayoutManager(recycler_LayoutManager);
      this.mListAdapter = new ProductDiscountAdapter(this.discountList, this);
      this.recycler_discount_list.setAdapter(this.mListAdapter);
   }

   private void getDiscounts() {
      this.discountList = new ArrayList();
      this.DB = new AppDatabaseHelper(this);
      this.DB.open();
      int count_var = 0;

      try {
         // The CAST makes the sort numeric even though values are stored as typed text, so a
         // quantity of 10 comes after 5 instead of before it.
         String selectQuery = "SELECT id, quantity, discount from cnpr_products_discount where id_product = ? and id_company=? ORDER BY CAST(quantity as decimal) ASC, CAST(discount as decimal) ASC;";
         Cursor cursor = this.DB.getWritableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(this.product_id), String.valueOf(SessionManager.getValue(this, "cid"))});
         if(cursor.moveToFirst()) {
            do {
               int discountPercent;
               count_var++;
               // An empty discount string is treated as 0%, which leaves the tier's price equal to
               // the full unit price.
               if(!cursor.getString(2).equals("")) {
                  discountPercent = cursor.getInt(2);
               } else {
                  discountPercent = 0;
               }

               // Unit price after applying the percentage discount
               Double discountVal = this.price - this.price * 0.01D * discountPercent;
               // For a price of 200 and a discount of 15, discountVal is 200 - 200 * 0.01 * 15 =
               // 170.0, and "170.0" is then formatted as money.
               this.discountList.add(new DiscountItem(cursor.getString(0), cursor.getString(1), String.valueOf(discountPercent), AppUtils.getMoneyFormat(String.valueOf(discountVal), this.getApplicationContext())));
            } while(cursor.moveToNext());
         }

         cursor.close();
      } catch (Exception exception) {
         // Any exception ends the read. Rows added before it stay in the list, and the counter
         // below shows how many were read.
         Log.e(this.TAG + "_ERR", exception.getMessage());
      }

      this.DB.close();
      // Shows the number of rows read, not the size of any stored total.
      this.product_discount_count.setText(String.valueOf(count_var));
   }

   /**
    * An empty id inserts a new tier; any other id updates the row with that id. id_product,
    * quantity and discount are written, stored as the text typed in, and an insert also writes the
    * session company. Failures are only logged, and the caller reloads either way.
    */
   private void discount_to_insert(String id, String quantity, String discount) {
      this.DB = new AppDatabaseHelper(this);
      this.DB.open();

      try {
         ContentValues contentValue = new ContentValues();
         contentValue.put("id_product", this.product_id);
         contentValue.put("quantity", quantity);
         contentValue.put("discount", discount);
         if(id.equals("")) {
            contentValue.put("id_company", String.valueOf(SessionManager.getValue(this, "cid")));
            String id_response = this.DB.insert("cnpr_products_discount", contentValue);
            Log.e("discount_insert", String.valueOf(id_response));
         } else {
            String where = " id = \'" + id + "\' ";
            long id_response = (long)this.DB.update("cnpr_products_discount", where, contentValue);
            Log.e("discount_update", String.valueOf(id_response));
         }
      } catch (Exception exception) {
         Log.e("update_error", exception.getMessage());
      }

      this.DB.close();
   }

   /**
    * Reads the product's price as text. Double.valueOf throws on empty or non-numeric text; that
    * exception is caught below and price keeps its earlier value. If several rows match, the last
    * one wins for both the field and the label.
    */
   private void getPrice() {
      Log.e("PRODUCT_GET", "TRUE");
      this.DB = new AppDatabaseHelper(this);
      this.DB.open();

      try {
         String selectQuery = "SELECT price from cnpr_products where id = ? and id_company=?;";
         Cursor cursor = this.DB.getWritableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(this.product_id), String.valueOf(SessionManager.getValue(this, "cid"))});
         try {
            if(cursor.moveToFirst()) {

               do {
                  this.price = Double.valueOf(cursor.getString(0));
                  this.textPrice.setText(AppUtils.getMoneyFormat(cursor.getString(0), this.getApplicationContext()));
               } while(cursor.moveToNext());
            }
         } finally {
            cursor.close();
         }
      } catch (Exception exception) {
         Log.e(this.TAG + "_ERR", exception.getMessage());
      }

      this.DB.close();
   }
   
   /**
    * Builds the dialog body in code on the shared custom layout: a spacer, then a quantity field
    * and a discount-percent field, each pre-filled from the given item.
    */
   public void editDiscount(final DiscountItem pr) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.current_context);
      if(pr.getId().equals("")) {
         builder.setTitle(this.getString(R.string.product_discount_add) + ":");
      } else {
         builder.setTitle(this.getString(R.string.product_discount_edit) + ":");
      }

      LayoutInflater inflater = this.getLayoutInflater();
      LinearLayout dialog_layout = (LinearLayout)inflater.inflate(R.layout._layout_dialog_custom, (ViewGroup)null);
      TextView note_label = new TextView(this.current_context);
      note_label.setText(" ");
      dialog_layout.addView(note_label);
      TextView quantity_label = new TextView(this.current_context);
      quantity_label.setText(R.string.product_discount_quantity);
      dialog_layout.addView(quantity_label);
      final EditText input_quantity = new EditText(this.current_context);
      // TYPE_CLASS_NUMBER with no decimal or signed flags brings up a digits-only keyboard, so
      // both values are typed as whole numbers.
      input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
      input_quantity.setGravity(Gravity.TOP | Gravity.LEFT);
      input_quantity.setVisibility(View.VISIBLE);
      input_quantity.setText(pr.getQuantity());
      dialog_layout.addView(input_quantity);
      TextView discount_label = new TextView(this.current_context);
      discount_label.setText(this.getString(R.string.product_discount_discount) + " (%)");
      dialog_layout.addView(discount_label);
      final EditText input_discount = new EditText(this.current_context);
      input_discount.setInputType(InputType.TYPE_CLASS_NUMBER);
      input_discount.setGravity(Gravity.TOP | Gravity.LEFT);
      input_discount.setVisibility(View.VISIBLE);
      input_discount.setText(pr.getDiscount());
      dialog_layout.addView(input_discount);
      builder.setView(dialog_layout);
      if(!pr.getId().equals("")) {
         builder.setNeutralButton(this.getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               // Closes the edit dialog before deleteDiscount opens its own confirmation dialog.
               dialog.cancel();
               Products_DiscountsActivity.this.deleteDiscount(pr.getId());
            }
         });
      }

      // Left empty on purpose: a listener passed to the builder would always close the dialog. The
      // button's real handler is attached after show().
      builder.setPositiveButton(this.getString(R.string.btn_okay), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
         }
      });
      builder.setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      final AlertDialog dialog = builder.create();
      dialog.show();
      // Replaced after show() so the dialog stays open when validation fails
      dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            input_quantity.setError("");
            input_discount.setError("");
            // Saves only when neither field matches "" according to FieldValidator.textEquals. The
            // pr id decides between update and insert, then the list is reloaded and the dialog is
            // dismissed.
            if(!FieldValidator.textEquals(input_quantity, "") && !FieldValidator.textEquals(input_discount, "")) {
               Products_DiscountsActivity.this.discount_to_insert(pr.getId(), input_quantity.getText().toString(), input_discount.getText().toString());
               Products_DiscountsActivity.this.reload();
               dialog.dismiss();
            } else {
               // Validation failed: each empty field gets a required-field error, and the dialog
               // stays open for correction.
               if(input_quantity.getText().toString().equals("")) {
                  input_quantity.setError(Products_DiscountsActivity.this.getString(R.string.error_field_required));
               }

               if(input_discount.getText().toString().equals("")) {
                  input_discount.setError(Products_DiscountsActivity.this.getString(R.string.error_field_required));
               }
            }

         }
      });
   }

   /**
    * Asks for confirmation. On yes it deletes the tier row by id through DB.delete and reloads the
    * list; the reload runs even if the delete threw, which is only logged.
    */
   private void deleteDiscount(final String note_id) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.btn_delete));
      builder.setMessage(this.getString(R.string.btn_delete_confirm));
      builder.setPositiveButton(this.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            Products_DiscountsActivity.this.DB = new AppDatabaseHelper(Products_DiscountsActivity.this);
            Products_DiscountsActivity.this.DB.open();

            try {
               Products_DiscountsActivity.this.DB.delete("cnpr_products_discount", note_id);
               dialog.dismiss();
            } catch (Exception exception) {
               Log.e("update_error", exception.getMessage());
            }

            Products_DiscountsActivity.this.DB.close();
            Products_DiscountsActivity.this.reload();
         }
      }).setNegativeButton(this.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
         }
      });
      builder.show();
   }
   
   /**
    * Hides every menu item and then shows the items for the given index. Only index 0 is defined;
    * any other value is logged and leaves every item hidden. Nothing happens before the menu
    * exists.
    */
   public void top_menu_switch(int i) {
      if(this.top_menu != null) {

         for(int i1 = 0; i1 < this.top_menu.size(); ++i1) {
            this.top_menu.getItem(i1).setVisible(false);
         }

         switch(i) {
         case 0:
            this.top_menu.findItem(R.id.menu_client_note).setVisible(true);
            break;
         default:
            Log.e(this.TAG, "MENU NOT FOUND: \'" + i + "\'");
         }

      }
   }
}
