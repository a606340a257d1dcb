/*
 * Keeps the working state of a point-of-sale cart: client, product lines, taxes, discount,
 * payments, note and schedule. Every change is mirrored into a SharedPreferences file named by
 * session_var, so the cart survives the screen that edits it. Each setter marks the cart edited
 * and commits the new value as JSON or plain text. Each load method first optionally copies an
 * existing sale from the local SQLite tables into that session, then rebuilds memory from the
 * session, so the session always has the last word. While loading, the current_* lists collect the
 * sale's stored row ids. save() recalculates totals, writes the sale and its child rows, deletes
 * rows whose ids are still listed, and clears the session only when every write succeeded.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import app.models.Client;
import app.models.Payment;
import app.models.Product2;
import app.models.Tax;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new sale works in the "shopping_cart" session and an existing sale in "shopping_cart_ticket".
 * Because they are separate preference files, editing a saved ticket does not overwrite a new cart
 * that is still in progress.
 */
public class SellCart {

    /**
     * Used for every preference, database, string-resource and toast call in this class, so it
     * must stay usable for as long as the cart does.
     */
    public Context context;
    /**
     * Mirrored in the session under "products". setSelectedProducts replaces the whole list and
     * its stored JSON in one call.
     */
    public List<Product2> selected_products;
    public List<Tax> selected_taxes;
    /**
     * Ids of the cnpr_sales_taxes rows the sale had when loaded. save() strikes off the ids still
     * present in selected_taxes and deletes whatever remains from the database.
     */
    public List<String> current_taxes;
    public Client selected_client;
    /**
     * Mirrors the "edited" key in the session. Every setter sets it to true, and the constructors
     * reset it after loading so a freshly loaded cart does not count as edited.
     */
    public Boolean edited =false;
    public List<Payment> selected_payments;
    /**
     * Ids of the cnpr_sales_details rows the sale had when loaded. It plays the same
     * delete-what-is-left role for product lines in save() as current_taxes does for taxes.
     */
    public List<String> current_products;
    /**
     * Payment row ids of the sale. loadSell appends to this list without resetting it first, and
     * save() strikes off the ids still in selected_payments.
     */
    public List<String> current_payments;
    /**
     * Name of the SharedPreferences file that holds this cart. It is fixed by the constructor, and
     * every session read, write and clear uses it.
     */
    public String session_var = "";
    /**
     * A disc_type of 1 means disc_quant is a percentage of the subtotal; any other value means
     * disc_quant is a fixed amount subtracted from the subtotal.
     */
    public int disc_type = 1;
    public Double disc_quant = 0.0 ;
    /**
     * Setting payment_type to "payment_multiple" makes save() write the payment rows even when the
     * sale is not being closed.
     */
    public String due_note = "", payment_type = "";
    /**
     * Filled only by checkCreditAvailable, which save() calls before anything is written.
     */
    public Boolean credit_has =false;
    public Double credit_max =0.0 ;
    /**
     * An empty string means the sale is not in the database yet. The load methods skip their
     * queries in that case, and save() inserts a new row and stores the new id here.
     */
    public String sell_id = "";
    /**
     * Always read from cnpr_sales by loadSell, whatever loadState is, and reused in the notes of
     * refund rows that save() writes.
     */
    public String num_ticket = "";
    public String schedule_date = "", schedule_hour = "";


    public void loadShopInfo(){

    }

    // корзина для уже существующей продажи; при loadState данные берутся из базы, иначе из сохраненной сессии
    public SellCart (Context context, String sell_id, Boolean loadState){
        // All lists start out empty before any load runs, because loadSell appends to
        // current_payments and the setters called during loading expect non-null lists.
        selected_client = new Client("","",null,0,"",0.0,0);
        selected_products =  new ArrayList<>();
        selected_taxes = new ArrayList<>();
        selected_payments = new ArrayList<>();
        current_products =  new ArrayList<>();
        current_taxes = new ArrayList<>();
        current_payments = new ArrayList<>();
        this.context = context;
        // Existing sales use their own session file, separate from the new-sale cart.
        session_var = "shopping_cart_ticket";
        // Clearing first makes the database copy replace any leftover session data instead of
        // being mixed with it. With loadState false, the earlier session is kept as it is.
        if (loadState)  {
            clear_session_var();
        }
        // sell_id must be set before the load calls, because each of them decides from it whether
        // to query the database.
        this.sell_id = sell_id;
        // loadSell runs first so that note, schedule, payment type, payments and the stored edited
        // flag are in place before the other parts load.
        loadSell(loadState);
        // Each load method returns what the session holds after the optional database copy, and
        // that result becomes the field.
        selected_client = loadSelectedClient(loadState);
        selected_products = loadSelectedProducts(loadState);
        selected_taxes = loadSelectedTaxes(loadState);
        loadSelectedDiscount(loadState);
        // The setters called during a database load mark the cart edited, so this resets the flag.
        // With loadState false the flag read back by loadSell is kept.
        if (loadState)  setEdited(false);
    }
    // корзина новой продажи
    public SellCart (Context context){
        selected_client = new Client("","",null,0,"",0.0,0);
        selected_products =  new ArrayList<>();
        selected_taxes = new ArrayList<>();
        selected_payments = new ArrayList<>();
        current_products =  new ArrayList<>();
        current_taxes = new ArrayList<>();
        current_payments = new ArrayList<>();
        session_var = "";
        this.context = context;
        session_var = "shopping_cart" ;

        // sell_id is still empty here, so every load skips the database and reads only the
        // "shopping_cart" session. Taxes fall back to the company defaults when the session has
        // none stored.
        selected_client = loadSelectedClient(true);
        selected_products = loadSelectedProducts(true);
        selected_taxes = loadSelectedTaxes(true);
        loadSelectedDiscount(true);
        // The edited flag is always reset for a new-sale cart, even when the session already held
        // earlier changes.
        setEdited(false);
    }
    /**
     * Reads the "sesion" preference file, not this cart's session, and returns an empty string
     * when the key is missing.
     */
    public static final String getValue(Context context,String index){
        SharedPreferences prefs = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        return prefs.getString(index, "").toString();
    }
    /**
     * Counts a session as active when the "sid" entry in "sesion" is a non-empty string.
     */
    public static final boolean isActive(Context context){
        SharedPreferences prefs = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        return !prefs.getString("sid", "").equals("");
    }

    /**
     * Both values are reset before the lookup, so a cart with no client, or whose client has no
     * row, ends up with no credit and a limit of 0.
     */
    public void checkCreditAvailable(){
        credit_has = false;
        credit_max = 0.0;
        // A client with an empty id is the placeholder client, so no query runs for it.
        if (!getSelectedClient().getId().equals("")){
            AppDatabaseHelper controller = new AppDatabaseHelper(context);
            controller.open();
            try{
                SQLiteDatabase _db = controller.getWritableDatabase();
                Cursor cursor = _db.rawQuery("SELECT credit_has, credit_max from cnpr_clients where id = ?;",
                        new String[]{getSelectedClient().getId()});
                // The query filters by id, and if several rows came back the last one would win.
                if (cursor.moveToFirst()) {
                    do {
                        // The limit is stored as text and parsed with AppUtils.getDoubleFromMile.
                        credit_max = AppUtils.getDoubleFromMile(cursor.getString(1));
                        // Only the exact text "1" in credit_has grants credit; any other value
                        // leaves it false.
                        if (cursor.getString(0).equals("1")) {
                            credit_has = true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }catch(Exception e){
                // On a query failure the values read before the error are kept, which may still be
                // the reset values.
                Log.e("clients_get_error", e.getMessage());
            }
            controller.close();
        }
        Log.e("CREDIT",credit_has+"="+credit_max);
    }
    /**
     * Removes every key in this cart's session, including "edited". commit() writes synchronously,
     * so the next load sees an empty session.
     */
    public void clear_session_var(){
        SharedPreferences prefs =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * Does the same as clear_session_var but uses the caller's context to open the preference
     * file.
     */
    public void end(Context context){
        Log.e("CLEAR VAR",session_var);
        SharedPreferences prefs =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * Refreshes the edited field from the session; the value is not returned.
     */
    public void getEdited(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        edited = sharedPreferences.getBoolean("edited", false);
    }
    public Client getSelectedClient() {
        return selected_client;
    }

    public Double getSelectedDiscount_quant() {
        return disc_quant;
    }
    public int getSelectedDiscount_type() {
        return disc_type;
    }
    public List<Product2> getSelectedProducts() {
        return selected_products;
    }
    public List<Tax> getSelectedTaxes() {
        return selected_taxes;
    }
    /**
     * Computes the displayed grand total from memory alone, without touching the database.
     * Example: lines of 2 x 100 (taxable) and 1 x 50 (not taxable) with a 10 percent discount give
     * aa 250, bb 200 and a discount of 25, so aa becomes 225 and bb 175. An active 16 percent tax
     * adds 28, and the result is 253.
     */
    public Double getTotal(){
        Double aa =0.0, bb =0.0,total = 0.0;

        // aa sums every line, while bb sums only the lines whose taxes_apply is 1; bb is the base
        // the taxes use.
        for(int i=0;i<selected_products.size();i++){
            aa += selected_products.get(i).getPriceWithDiscount()*selected_products.get(i).getQuantity();

            Log.e("SELECTED_PRODUCT_TAX",selected_products.get(i).getName()+" = "+selected_products.get(i).getTaxes_apply());
            if(selected_products.get(i).getTaxes_apply()==1) bb += selected_products.get(i).getPriceWithDiscount()*selected_products.get(i).getQuantity();
        }
        Log.e("DISCOUNT",disc_type+":"+disc_quant);
        Double discount =  0.0;
        // The percentage applies to the full subtotal aa, including lines that carry no tax.
        if (disc_type == 1){
            discount = aa*disc_quant*0.01;
        }else{
            discount = disc_quant;
        }
        // The whole discount is taken from both sums. bb is clamped at zero so that a discount
        // larger than the taxable subtotal cannot produce negative tax.
        aa -= discount;
        bb -= discount;
        if (bb<0) bb = 0.0;
        total = bb;
        // налоги считаются только с товаров, к которым они применяются
        for(int i=0;i<selected_taxes.size();i++){
            // Each active tax is a percentage of the same discounted taxable base, so taxes add up
            // rather than compound; inactive taxes add nothing.
            if(selected_taxes.get(i).getActive()==1) {
                Double sello = 0.0;
                sello = total * (selected_taxes.get(i).getValue() * 0.01);
                aa += sello;
            }
        }
        // The result goes through AppUtils.getMileFormat and back through AppUtils.getDoubleFromMile.
        return AppUtils.getDoubleFromMile(AppUtils.getMileFormat(String.valueOf(aa)));
    }
    /**
     * With loadState1 true and a saved sale, copies that sale's client into the session first;
     * then it always returns the client stored in the session.
     */
    public Client loadSelectedClient(Boolean loadState1) {
        // Returned unchanged, with no id or name set, when the session holds no parsable client
        // entry.
        Client selected_client1 = new Client();

        // клиент сохраненной продажи становится выбранным клиентом сессии
        if (loadState1 && !sell_id.equals("")) {
            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                // The subquery finds the sale's client id within the current company, and the
                // outer query reads that client's name.
                Cursor cursor = _db.rawQuery("SELECT id, name from cnpr_clients where id = (select id_client from cnpr_sales where id = ? and id_company = ?);",
                        new String[]{sell_id, SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do {

                        // A row with an empty id is not copied, which leaves the session client
                        // unchanged.
                        if (!cursor.getString(0).equals("")) {

                            Client up_selected_client1 = new Client();
                            up_selected_client1.setName(cursor.getString(1));
                            up_selected_client1.setId(cursor.getString(0));
                            // This writes the session entry that the read below picks up, so the
                            // database client wins only through the session.
                            setSelectedClient(up_selected_client1);

                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("clients_get_error", e.getMessage());
            }
            dbHelper.close();
        }
        // The session value is the result. When no "client" entry is stored, parsing the default
        // empty string fails and the empty client is returned.
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        try {
            JSONObject client = new JSONObject(sharedPreferences.getString("client",""));
            selected_client1.setId(client.getString("id"));
            selected_client1.setName(client.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selected_client1;
    }
    public void loadSelectedDiscount(Boolean loadState1) {

        // Only a saved sale loaded with loadState1 true consults the database; otherwise the
        // discount comes from the session alone.
        if (loadState1 && !sell_id.equals("")) {
            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                Cursor cursor = _db.rawQuery("SELECT discount_type, discount_pct, discount_number from cnpr_sales where id = ? and id_company = ?;",
                        new String[]{sell_id, SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do {
                        // The amount is taken from discount_pct for percentage discounts and from
                        // discount_number for fixed ones, matching how save() writes them.
                        disc_type = cursor.getInt(0);
                        if (disc_type==1)
                        {disc_quant = cursor.getDouble(1);}
                        else {disc_quant = cursor.getDouble(2);}
                        // Storing it in the session makes the database discount survive the
                        // session read that follows.
                        setSelectedDiscount(disc_type,disc_quant);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("clients_get_error", e.getMessage());
            }
            dbHelper.close();
        }
        // When the session has no "discount" entry, the parse fails and both fields keep their
        // current values, which are 1 and 0.0 on a fresh cart.
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        try {
            JSONObject discounts = new JSONObject(sharedPreferences.getString("discount",""));
            disc_type = discounts.getInt("disc_type");
            disc_quant = discounts.getDouble("disc_quant");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the product lines held in the session. For a saved sale it always records the sale's
     * detail row ids in current_products, and with loadState true it first copies those lines into
     * the session.
     */
    public List<Product2> loadSelectedProducts(Boolean loadState) {
        List<Product2> selected_products = new ArrayList<>();
        List<Product2> up_selected_products = new ArrayList<>();
        // Reset on every call so the ids reflect only the sale's rows as they are now stored.
        current_products = new ArrayList<>();
        // The query runs whenever a sale id exists, even when loadState is false, because save()
        // needs current_products to find the lines removed from the cart.
        if (!sell_id.equals("")) {

            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                Cursor cursor = _db.rawQuery("SELECT id, id_product,name, price, quantity, cost, taxes_apply, discount from cnpr_sales_details where id_sale = ? and id_company = ?;",
                        new String[]{sell_id, SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do {

                        // id строк продажи, которые уже есть в базе
                        current_products.add(cursor.getString(0));

                        // Only a state load rebuilds Product2 objects from the stored lines;
                        // otherwise only the ids are collected.
                        if (loadState) {

                            // Unit and stock stay 0 when the line has no product id or its product
                            // is missing or inactive.
                            int unit_p = 0;
                            int stock_p = 0;
                            String product_id = cursor.getString(1);
                            // Lines can be free-text items with no linked product; their product
                            // id is normalised to an empty string.
                            if (product_id != null && !product_id.equals("")) {
                                // единица и учет остатков берутся у активного товара
                                Cursor cursor_inner = _db.rawQuery("SELECT unit, stock from cnpr_products where id = ? and id_company = ? and active = 1;",
                                        new String[]{product_id, SessionManager.getValue(context, "cid")});
                                if (cursor_inner.moveToFirst()) {
                                    do {
                                        unit_p = cursor_inner.getInt(0);
                                        stock_p = cursor_inner.getInt(1);
                                    } while (cursor_inner.moveToNext());
                                }
                                cursor_inner.close();
                            }else{
                                 product_id = "";
                            }
                            // The stored name, price, quantity and cost come from the sale line;
                            // only unit and stock come from the product table.
                            Product2 up_selected_product1 = new Product2(cursor.getString(2),cursor.getDouble(3),cursor.getDouble(4),unit_p,stock_p,cursor.getDouble(5));
                            up_selected_product1.setDiscount(cursor.getInt(7));
                            // The product id is set only for linked products, and save() uses an
                            // empty id to skip stock movements.
                            if (!product_id.equals("")) up_selected_product1.setId(product_id);
                            // Keeping the detail row id makes save() update this row instead of
                            // inserting a duplicate.
                            up_selected_product1.setId_sell_detail(cursor.getString(0));

                            up_selected_product1.setTaxes_apply(cursor.getInt(6));

                            up_selected_products.add(up_selected_product1);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("clients_get_error", e.getMessage());
            }
            dbHelper.close();
            // The rebuilt lines go into the session, and the loop below then reads them back as
            // the result.
            if (loadState) setSelectedProducts(up_selected_products);


        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        JSONArray array1 = new JSONArray();

        // A missing or unparsable "products" entry leaves an empty array, so the cart loads with
        // no lines.
        try {
            array1 = new JSONArray(sharedPreferences.getString("products",""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("DELETE_CURRENT_B", array1.toString());
        for (int i=0; i< array1.length();i++){
            try {
                JSONObject pub = null;
                pub = array1.getJSONObject(i);
                Double cost_p = 0.0;
                Product2 up_selected_product = new Product2();
                up_selected_product.setId(pub.getString("id"));
                up_selected_product.setName(pub.getString("name"));
                up_selected_product.setprice(pub.getDouble("price"));
                up_selected_product.setDiscount(pub.getInt("discount"));
                // Entries stored without a "cost" key load with a cost of 0.0.
                if (pub.has("cost")) {
                    cost_p = pub.getDouble("cost");
                }
                up_selected_product.setCost(cost_p);
                up_selected_product.setQuantity(pub.getDouble("quantity"));
                up_selected_product.setUnit(pub.getInt("unit"));
                up_selected_product.setStock(pub.getInt("stock"));
                up_selected_product.setId_sell_detail(pub.getString("id_sell_details"));

                up_selected_product.setTaxes_apply(pub.getInt("taxes_apply"));

                selected_products.add(up_selected_product);

            } catch (Exception e) {
                Log.e("ShoppingCart_err", e.getMessage());
            }
        }

        return selected_products;
    }
    /**
     * Returns the taxes held in the session. A saved sale always records its tax row ids in
     * current_taxes, and with loadState true its taxes are copied into the session first.
     */
    public List<Tax> loadSelectedTaxes(Boolean loadState) {
        List<Tax> selected_taxes = new ArrayList<>();
        List<Tax> up_selected_taxes = new ArrayList<>();
        // Reset on each call for the same reason as current_products.
        current_taxes = new ArrayList<>();
        if (!sell_id.equals("")) {
            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                Cursor cursor = _db.rawQuery("SELECT id,id_tax, name, type, value, active from cnpr_sales_taxes where id_sale = ? and id_company = ?;",
                        new String[]{sell_id, SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do {
                        current_taxes.add(cursor.getString(0));
                        if (loadState) {
                            Tax up_selected_product = new Tax();
                            up_selected_product.setId_sell_tax(cursor.getString(0));
                            up_selected_product.setId(cursor.getString(1));
                            up_selected_product.setName(cursor.getString(2));
                            up_selected_product.setType(cursor.getInt(3));
                            up_selected_product.setValue(cursor.getDouble(4));
                            // The include flag is forced to 1 on every loaded tax.
                            up_selected_product.setInclude(1);
                            up_selected_product.setActive(cursor.getInt(5));
                            Log.e("Sell_Taxes_active",cursor.getString(2)+":"+cursor.getString(5));
                            up_selected_taxes.add(up_selected_product);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("clients_get_error", e.getMessage());
            }
            dbHelper.close();
            // After this write the session holds the sale's taxes, so the default-tax branch below
            // is skipped.
            if (loadState) setSelectedTaxes(up_selected_taxes);
        }
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        JSONArray array1;
        try {
            array1 = new JSONArray(sharedPreferences.getString("taxes",""));
        } catch (Exception e) {
            e.printStackTrace();
            // null marks that no "taxes" entry could be parsed; this is different from a stored
            // empty list.
            array1 = null;
        }
        // если в сессии налогов нет, берутся налоги компании, включаемые по умолчанию
        if (array1==null){
            Log.e("TAXES_CURRENT_B","CREATE");
            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                // Only taxes flagged include = 1 for the current company are loaded, sorted by
                // name regardless of letter case.
                Cursor cursor = _db.rawQuery("SELECT id, name, type, value, include from cnpr_taxes " +
                        "where include = 1 and id_company = ? " +
                        " ORDER BY " +
                        "lower(name) ASC;",new String[]{SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do{
                        Tax up_selected_product = new Tax();
                        up_selected_product.setId(cursor.getString(0));
                        up_selected_product.setName(cursor.getString(1));
                        up_selected_product.setType(cursor.getInt(2));
                        up_selected_product.setValue(cursor.getDouble(3));
                        up_selected_product.setInclude(1);
                        // active takes the include column, which the WHERE clause fixes at 1, so
                        // every default tax starts active.
                        up_selected_product.setActive(cursor.getInt(4));
                        selected_taxes.add(up_selected_product);
                    }while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
            dbHelper.close();
            // The defaults are written to the session so that later loads take the stored-list
            // branch. After that, a stored empty list stays empty and the defaults are not loaded
            // again.
            setSelectedTaxes(selected_taxes);
        }else{
            Log.e("TAXES_CURRENT_B","EXISTS");
            for (int i=0; i< array1.length();i++){
                try {
                    JSONObject pub = null;
                    pub = array1.getJSONObject(i);
                    Tax up_selected_product = new Tax();
                    try {
                        up_selected_product.setId(pub.getString("id"));
                        up_selected_product.setName(pub.getString("name"));
                        up_selected_product.setType(pub.getInt("type"));
                        up_selected_product.setValue(pub.getDouble("value"));
                        up_selected_product.setActive(pub.getInt("active"));
                        // The sell-tax id is stored under "id_sell_details". An entry without it
                        // gets an empty id, which save() treats as a new row to insert.
                        up_selected_product.setId_sell_tax(pub.optString("id_sell_details", ""));
                        up_selected_product.setInclude(1);
                        selected_taxes.add(up_selected_product);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e("TAXES_CURRENT_B",this.selected_taxes.toString());
        // Returns the local list. On the stored-list branch it is a new list parsed from the
        // session, not the list passed to setSelectedTaxes.
        return selected_taxes;
    }

    // загружает заметку, тип оплаты, номер чека и платежи продажи; при loadState они сохраняются в сессию
    public void loadSell(Boolean loadState) {
        // Without a sale id both queries are skipped, and every field is filled from the session
        // below.
        if (!sell_id.equals("")) {
            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
            dbHelper.open();
            try {
                SQLiteDatabase _db = dbHelper.getWritableDatabase();
                Cursor cursor = _db.rawQuery("SELECT due_note,schedule_date, schedule_hour, payment_type, num_ticket from cnpr_sales where id = ? and id_company = ?;",
                        new String[]{sell_id, SessionManager.getValue(context, "cid")});
                if (cursor.moveToFirst()) {
                    do {
                        // Note, schedule and payment type are copied into the session only on a
                        // state load; otherwise the session keeps whatever the user last set.
                        if (loadState) {
                            setNote(cursor.getString(0),cursor.getString(1),cursor.getString(2));
                            setPaymentType(cursor.getString(3));
                        }
                        // The ticket number is not kept in the session, so it is refreshed from
                        // the database on every call.
                        num_ticket = cursor.getString(4);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                List<Payment> up_selected_payments = new ArrayList<>();
                // coalesce turns a missing cash-closing id into an empty string, so getString
                // never returns null for that column.
                String sq = "SELECT id,type,total,db_date,coalesce(id_cashclosing,'') as id_cashclosing from cnpr_sales_payments where id_sale = ? and id_company = ?;";
                cursor = _db.rawQuery(sq, new String[]{sell_id, SessionManager.getValue(context, "cid")});
                Log.e("payment_sq", ":" + sq);
                if (cursor.moveToFirst()) {
                    do {
                        Log.e("payment_sinit", ":" + loadState);
                        // Every payment row id is appended, whether or not loadState is set.
                        current_payments.add(cursor.getString(0));
                        if (loadState) {
                            String type = "";
                            // Stored type keys are turned into localized labels before the Payment
                            // is built; a key not listed here gives an empty label.
                            if (cursor.getString(1).equals("payment_cash")){
                                type = context.getString(R.string.payment_cash);
                            }else if (cursor.getString(1).equals("payment_card")){
                                type = context.getString(R.string.payment_card);
                            }else if(cursor.getString(1).equals("payment_credit")){
                                type = context.getString(R.string.payment_credit);
                            }else if(cursor.getString(1).equals("payment_other")){
                                type = context.getString(R.string.payment_other);
                            }
                            // The label, not the stored key, is passed to Payment, together with
                            // the stored total.
                            Payment selected_payment = new Payment(type, cursor.getDouble(2),context);
                            selected_payment.setId_sell_payment(cursor.getString(0));
                            selected_payment.setDb_date(cursor.getString(3));
                            selected_payment.setId_cashclosing(cursor.getString(4));
                            up_selected_payments.add(selected_payment);
                            Log.e("payment_sadd1", cursor.getString(0) + ":" + type + " = " + cursor.getDouble(2));
                            Log.e("payment_sadd2", ":" + selected_payment.toString());
                            Log.e("payment_sadd3", ":" + selected_payment.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Only a state load replaces the session payments; with loadState false, the
                // payments come from the session unchanged.
                if (loadState) setSelectedPayments(up_selected_payments);

            } catch (Exception e) {
                Log.e("payment_s_error", e.getMessage());
            }
            dbHelper.close();
        }
        // From here on the fields are always rebuilt from the session; missing keys give empty
        // strings and false.
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        due_note = sharedPreferences.getString("due_note", "");
        schedule_date = sharedPreferences.getString("schedule_date", "");
        schedule_hour = sharedPreferences.getString("schedule_hour", "");
        payment_type = sharedPreferences.getString("payment_type", "");
        edited = sharedPreferences.getBoolean("edited",false);
        // The list is rebuilt from scratch, so payments already in memory are dropped in favour of
        // the stored ones.
        selected_payments = new ArrayList<>();
        JSONArray array1 = new JSONArray();
        try {
            // A missing "payments" entry fails to parse and leaves an empty array, so the cart has
            // no payments.
            array1 = new JSONArray(sharedPreferences.getString("payments",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("payments__", ">" + array1.length());
        for (int i=0; i< array1.length();i++){
            try {
                JSONObject pub = null;
                pub = array1.getJSONObject(i);
                try {
                    // Entries with an empty type are skipped, so a payment whose label came out
                    // empty does not reload.
                    if (!pub.getString("type").equals("")){
                        Payment up_selected_payment = new Payment(pub.getString("type"),pub.getDouble("total"),context);
                        up_selected_payment.setId_sell_payment(pub.getString("id_sell_payment"));
                        up_selected_payment.setDb_date(pub.getString("db_date"));
                        up_selected_payment.setId_cashclosing(pub.getString("id_cashclosing"));
                        selected_payments.add(up_selected_payment);
                    }

                } catch (JSONException e) {
                    Log.e("typep_err", e.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Passes false, so the client is re-read from the session only, even for a saved sale.
     */
    public Client reloadSelectedClient(Context context){
        selected_client = loadSelectedClient(false);
        return selected_client;
    }

    // сохраняет продажу с налогами, товарами и платежами, удаляет убранные строки и очищает сессию
    public String save(Boolean done){
        Log.e("DETAILS_",":"+due_note);
        Log.e("DETAILS_",":"+payment_type);
        Log.e("DETAILS_",":"+num_ticket);
        // оплата в кредит не может превышать кредитный лимит клиента
        checkCreditAvailable();
        // Credit payments are checked against the client's limit in list order. Example: with a
        // limit of 500, credit payments of 300 and 250 leave 200 and then -50. The toast is shown
        // and nothing is written to the database or the session.
        Double credit_avail = credit_max;
        for(int i=0; i<selected_payments.size();i++){
            if (selected_payments.get(i).getID().equals("payment_credit")) {
                credit_avail -= selected_payments.get(i).getTotal();
                if (credit_avail<0) {
                    Toast.makeText(context, "Crédito de cliente insuficiente", Toast.LENGTH_LONG).show();
                    return "";
                }
            }
        }
        // These totals are recalculated here rather than taken from getTotal, because the sale row
        // stores the subtotal aa before the discount.
        Double aa = 0.0, bb = 0.0, total = 0.0, tax_total = 0.0;
        for(int i=0;i<selected_products.size();i++){
            aa += selected_products.get(i).getPriceWithDiscount()*selected_products.get(i).getQuantity();
            if(selected_products.get(i).getTaxes_apply()==1) bb += selected_products.get(i).getPriceWithDiscount()*selected_products.get(i).getQuantity();
        }
        Double discount =  0.0;
        if (disc_type == 1){
            discount = aa*disc_quant*0.01;
        }else{
            discount = disc_quant;
        }
        // Only the taxable base is reduced here; aa stays the gross subtotal that is written to
        // the "subtotal" column.
        bb -= discount;
        if (bb<0) bb = 0.0;
        total = bb;
        for(int i=0;i<selected_taxes.size();i++){
            if(selected_taxes.get(i).getActive()==1) {
                Double sello = 0.0;
                sello = total * (selected_taxes.get(i).getValue() * 0.01);
                tax_total += sello;
                // Each tax keeps its own amount, which is written to its cnpr_sales_taxes row;
                // inactive taxes get 0.
                selected_taxes.get(i).setTotal(sello);
            }else{
                selected_taxes.get(i).setTotal(0.0);
            }
        }
        // For the lines in the getTotal example: 250 - 25 + 28 = 253, which is the same result
        // getTotal returns.
        total = aa - discount + tax_total;
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
        dbHelper.open();
        Boolean stock_changes = false;

        try{
            selected_client.setId(dbHelper.getCorrectId("cnpr_clients",selected_client.getId()));
            ContentValues values = new ContentValues();
            values.put("id_client",selected_client.getId());
            values.put("discount_type",disc_type);
            values.put("subtotal",aa);
            values.put("discount",discount);
            // Only the column that matches the discount type is written, so on an update the other
            // column keeps its earlier value.
            if (disc_type==1) {
                values.put("discount_pct", disc_quant);
            } else{
                values.put("discount_number", disc_quant);
            }
            values.put("taxes",tax_total);
            values.put("total",total);
            values.put("cancelled","0");
            values.put("due_note",due_note);
            values.put("schedule_date",schedule_date);
            values.put("schedule_hour",schedule_hour);
            // A ticket number is assigned only when the sale is first inserted; updates keep the
            // existing number.
            if(sell_id.equals("")) values.put("num_ticket",AppUtils.getNextTicket(context));
            // Closing the sale stamps the due date and due_stock, and turns on the stock movements
            // written below.
            if (done){
                values.put("done","1");
                values.put("due_date",AppUtils.getCurrentDate(false));
                values.put("due_stock", "1");
                stock_changes = true;
            }else{
                values.put("done", "0");
                values.put("due_stock", "0");
            }
            values.put("payment_type",payment_type);
            // Cost is the sum of unit cost times quantity over all lines and is stored on the
            // sale.
            Double cost = 0.0;
            for (int i=0;i<selected_products.size();i++){
                cost += selected_products.get(i).getCost()*selected_products.get(i).getQuantity();
            }
            values.put("cost",cost);

            // A new sale gets its id here. Every child row below uses that id, so this write must
            // come before them.
            if(sell_id.equals("")){
                sell_id = dbHelper.insert("cnpr_sales",values,false);
                sell_id = dbHelper.getCorrectId("cnpr_sales",sell_id);
                Log.e("Inserted_sell",":"+sell_id);
            }else{
                String condition = "id='"+sell_id+"' and id_company = '"+SessionManager.getValue(context, "cid")+"' ";
                dbHelper.update("cnpr_sales",condition,values,false);
            }
            // при закрытии продажи сохраняются только активные налоги
            for(int i=0;i<selected_taxes.size();i++){
                Boolean update = false;
                // While a sale is open every tax row is written; when it is closed only active
                // taxes are written. Inactive ones that already have rows stay in current_taxes
                // and are deleted below.
                if ((done && selected_taxes.get(i).getActive()==1) || !done){
                    if (!selected_taxes.get(i).getId_sell_tax().equals("")) {
                        update = true;
                        current_taxes.remove(selected_taxes.get(i).getId_sell_tax());
                    }
                    if (!selected_taxes.get(i).getId_sell_tax().equals("")){
                        update = true;
                        current_taxes.remove(selected_taxes.get(i).getId_sell_tax());
                    }
                    Log.e("TAXES_ADD: ",selected_taxes.get(i).getName()+" "+selected_taxes.get(i).getTotal());
                    values = new ContentValues();
                    values.put("id_sale",sell_id);
                    values.put("id_tax",selected_taxes.get(i).getId());
                    values.put("name",selected_taxes.get(i).getName());
                    values.put("type",selected_taxes.get(i).getType());
                    values.put("value",selected_taxes.get(i).getValue());
                    values.put("total",selected_taxes.get(i).getTotal());
                    values.put("active",selected_taxes.get(i).getActive());
                    // For a new row this id is empty and insert() is used; the id insert() returns
                    // is not stored back on the Tax.
                    String new_id = selected_taxes.get(i).getId_sell_tax();
                    if (update){
                        String condition = "id='"+new_id+"' and id_sale = '"+sell_id+"' and id_company = '"+SessionManager.getValue(context, "cid")+"' ";
                        dbHelper.update("cnpr_sales_taxes",condition,values,false);
                    }else{
                        dbHelper.insert("cnpr_sales_taxes",values,false);
                    }

                }
            }

            Log.e("DELETE_CURRENT_1",current_products.toString());
            for(int i=0;i<selected_products.size();i++) {
                // строка, уже сохраненная в базе, обновляется и не удаляется ниже
                Boolean update = false;
                // Lines that have a detail row id are updated, and their ids are struck off the
                // delete list; lines without one are inserted.
                if (!selected_products.get(i).getId_sell_detail().equals("")) {
                    update = true;
                    current_products.remove(selected_products.get(i).getId_sell_detail());
                }
                Log.e("PRODUCT: ",selected_products.get(i).getQuantity()+" "+selected_products.get(i).getName());
                values = new ContentValues();
                values.put("id_sale",sell_id);
                values.put("id_product",selected_products.get(i).getId());
                values.put("name",selected_products.get(i).getName());
                values.put("quantity",selected_products.get(i).getQuantity());
                values.put("price",selected_products.get(i).getPrice());
                values.put("discount",selected_products.get(i).getDiscount());
                values.put("cost",selected_products.get(i).getCost());
                // The line total is quantity times the discounted unit price, which matches the
                // per-line amount used in the totals above.
                values.put("total",selected_products.get(i).getQuantity()*selected_products.get(i).getPriceWithDiscount());

                values.put("cancelled","0");
                values.put("cancelled_stock","0");
                values.put("taxes_apply", selected_products.get(i).getTaxes_apply());
                String new_id = selected_products.get(i).getId_sell_detail();
                if (update){
                    Log.e("DELETE_CURRENT_","update");
                    String condition = "id='"+new_id+"' and id_sale = '"+sell_id+"' and id_company = '"+SessionManager.getValue(context, "cid")+"' ";
                    dbHelper.update("cnpr_sales_details",condition,values,false);
                }else{
                    Log.e("DELETE_CURRENT_","insert");
                    new_id = dbHelper.insert("cnpr_sales_details",values,false);
                }
                Log.e("Inserted product",":"+new_id);
                // при закрытии продажи списываем со склада товары с учетом остатков
                if(stock_changes && !selected_products.get(i).getId().equals("")){
                    // The current stock is read for the configured warehouse before the movement
                    // row is added.
                    Double current_stock = Double.valueOf(AppUtils.getCurrentStock(context, AppUtils.getWarehouseId(context),selected_products.get(i).getId()));
                    // Movements are written only for products whose stock flag is 1; unit-less or
                    // untracked products are sold without touching stock.
                    if(selected_products.get(i).getStock()==1 && current_stock != null){
                        values = new ContentValues();
                        values.put("id_warehouse",AppUtils.getWarehouseId(context));
                        values.put("id_product",selected_products.get(i).getId());
                        values.put("id_sale",sell_id);
                        values.put("quantity_out",selected_products.get(i).getQuantity());
                        values.put("quantity_in","0");
                        dbHelper.insert("cnpr_warehouse_movements", values,false);
                    }
                }
            }
            Log.e("PAYMENTS_1",":"+payment_type);
            // While a sale is open, payments are stored only when multiple payment is selected;
            // closing a sale always stores them.
            if(done || payment_type.equals("payment_multiple")){
                Log.e("PAYMENTS_2","INSERTED");
                Double payed = 0.0;
                for(int i=0;i<selected_payments.size();i++){
                    // Every payment's id is struck off the delete list. Ids of payments that are
                    // not yet stored are empty and match nothing in the list.
                    current_payments.remove(selected_payments.get(i).getId_sell_payment());
                    values = new ContentValues();
                    values.put("id_sale",sell_id);
                    values.put("type",selected_payments.get(i).getID());
                    values.put("total",selected_payments.get(i).getTotal());
                    payed += selected_payments.get(i).getTotal();
                    String new_id = "";
                    // Payments without a row id are inserted; stored payments are updated in
                    // place.
                    if (selected_payments.get(i).getId_sell_payment().equals("")){
                        new_id = dbHelper.insert("cnpr_sales_payments",values,false);

                    }else{
                        String condition = " id = '"+selected_payments.get(i).getId_sell_payment()+"' and id_sale = '"+sell_id+"' and id_company = '"+SessionManager.getValue(context, "cid")+"' ";
                        dbHelper.update("cnpr_sales_payments",
                                condition,
                                values,false);
                    }
                    Log.e("Inserted payment",":"+new_id);
                }
                // переплата записывается как сдача с отрицательной суммой
                if (payed>total){
                    values = new ContentValues();
                    values.put("id_sale",sell_id);
                    values.put("type","payment_back");
                    values.put("total",(payed-total)*-1);
                    dbHelper.insert("cnpr_sales_payments",values,false);
                }
            }
            // строки, товары, платежи и налоги, которых больше нет в корзине, удаляются из базы
            String replace_id = "", replace_id2 = "", replace_id3 = "";
            // Builds a quoted, comma-separated id list such as 'a','b' for the IN clause. With no
            // ids left the list is empty and the query matches nothing.
            for (int i=0;i<current_products.size();i++){
                if (!replace_id.equals("")) replace_id += ",";
                replace_id += "'"+current_products.get(i)+"'";

            }
            Log.e("DELETE_CURRENT_D",":"+replace_id);
            SQLiteDatabase _db = dbHelper.getWritableDatabase();
            String sq = "SELECT id,name from cnpr_sales_details where id IN ("+replace_id+") AND id_sale = ? and id_company = ?;";
            Cursor cursor = _db.rawQuery(sq,new String[]{String.valueOf(sell_id), SessionManager.getValue(context, "cid")});
            if (cursor.moveToFirst()) {
                do {
                    // Each matched id, which is limited to this sale and company by the query, is
                    // passed to dbHelper.delete.
                    dbHelper.delete("cnpr_sales_details",cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i=0;i<current_payments.size();i++){
                if (!replace_id2.equals("")) replace_id2 += ",";
                replace_id2 += "'"+current_payments.get(i)+"'";
            }
            Log.e("PAYMENTS_DEL",":"+replace_id2);
            sq = "SELECT id, coalesce(id_cashclosing,'') as id_cashclosing, total,type, db_date from cnpr_sales_payments where id IN ("+replace_id2+") AND id_sale = ? and id_company = ?;";
            cursor = _db.rawQuery(sq,new String[]{String.valueOf(sell_id), SessionManager.getValue(context, "cid")});

            if (cursor.moveToFirst()) {
                do {
                    // платеж, уже вошедший в закрытие кассы, компенсируется возвратом и сохраняется без продажи
                    if (!cursor.isNull(1) && !cursor.getString(1).equals("")) {
                        values = new ContentValues();
                        values.put("id_sale", "");
                        values.put("type", "payment_refund");
                        values.put("note", "Devolución #" + num_ticket);

                        values.put("total", Double.valueOf(cursor.getString(2)) * -1);
                        dbHelper.insert("cnpr_sales_payments", values, false);
                        values = new ContentValues();
                        values.put("id_sale", "");
                        values.put("id_cashclosing", cursor.getString(1));
                        values.put("db_date", cursor.getString(4));
                        values.put("type", cursor.getString(3));
                        values.put("note", "Anticipo eliminado #" + num_ticket);
                        values.put("total", cursor.getString(2));
                        dbHelper.insert("cnpr_sales_payments", values, false);
                    }
                    // Every selected row is deleted, whether or not it was in a cash closing.
                    dbHelper.delete("cnpr_sales_payments",cursor.getString(0));
                } while (cursor.moveToNext());
            }
            for (int i=0;i<current_taxes.size();i++){
                if (!replace_id3.equals("")) replace_id3 += ",";
                replace_id3 += "'"+current_taxes.get(i)+"'";

            }
            Log.e("TAXES_ADD_DELETE",":"+replace_id3);
            // The payments cursor is closed only after the tax id list has been built.
            cursor.close();
            // Tax rows left in current_taxes, such as inactive taxes on a closed sale, are deleted
            // the same way.
            sq = "SELECT id from cnpr_sales_taxes where id IN ("+replace_id3+") AND id_sale = ? and id_company = ?;";
            cursor = _db.rawQuery(sq,new String[]{String.valueOf(sell_id), SessionManager.getValue(context, "cid")});
            if (cursor.moveToFirst()) {
                do {
                    dbHelper.delete("cnpr_sales_taxes",cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Only closing a sale creates debt rows: one unpaid cnpr_clients_credit row per credit
            // payment, for the client saved on the sale.
            if (done) {
                // оплата в кредит записывается как долг клиента
                for(int i=0;i<selected_payments.size();i++){
                    if (selected_payments.get(i).getID().equals("payment_credit")) {
                        values = new ContentValues();
                        values.put("id_client",selected_client.getId());
                        values.put("id_sale",sell_id);
                        values.put("total",selected_payments.get(i).getTotal());
                        values.put("paid",0);
                        String new_id = dbHelper.insert("cnpr_clients_credit",values,false);
                        Log.e("Inserted credit",":"+new_id);
                    }
                }
            }
        }catch(Exception e){
            // Any failure stops the remaining writes. The cart session is kept and "" tells the
            // caller that the sale was not saved.
            Log.e("create_error", e.getMessage());
            dbHelper.close();
            return "";
        }
        dbHelper.close();
        // Runs only when the writes above succeeded.
        clear_session_var();
        // A new sale returns the id it was given by the insert; an existing sale returns its
        // unchanged id.
        return sell_id;
    }

    /**
     * Keeps the field and the session "edited" key in step; commit() writes before the method
     * returns.
     */
    public void setEdited(Boolean edited1) {
        edited = edited1;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("edited", edited1);
        editor.commit();
    }
    /**
     * The arguments are note, date and hour in that order, stored under the due_note,
     * schedule_date and schedule_hour keys.
     */
    public void setNote(String note, String d, String h) {
        setEdited(true);
        due_note = note;
        schedule_hour = h;
        schedule_date = d;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("due_note", note);
        editor.putString("schedule_hour", h);
        editor.putString("schedule_date", d);
        editor.commit();
    }
    /**
     * Saved as given. save() compares it only with "payment_multiple".
     */
    public void setPaymentType(String payment_type1) {
        setEdited(true);
        payment_type = payment_type1;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("payment_type", payment_type1);
        editor.commit();
    }
    /**
     * Only the id and name are stored, so any other Client field is lost after the next session
     * load.
     */
    public void setSelectedClient(Client client) {
        setEdited(true);
        selected_client = client;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", client.getId());
            jsonParams.put("name", client.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("client", jsonParams.toString());
        editor.commit();
    }
    /**
     * Stores the type and amount together under "discount", which loadSelectedDiscount reads back.
     */
    public void setSelectedDiscount(int type, Double quant) {
        setEdited(true);
        disc_quant = quant; disc_type = type;
        Log.e("select discount 3",type+";"+quant);
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("disc_type", type);
            jsonParams.put("disc_quant", quant);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("discount", jsonParams.toString());
        editor.commit();
    }
    /**
     * Serialises each payment, including its row id and cash-closing id, so that a later save()
     * can update or refund the same rows.
     */
    public void setSelectedPayments(List<Payment> payments) {
        setEdited(true);
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray array1 = new JSONArray();
        for (int i=0;i<payments.size();i++){
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("id_sell_payment", payments.get(i).getId_sell_payment());
                jsonParams.put("id_cashclosing", payments.get(i).getId_cashclosing());
                jsonParams.put("db_date",payments.get(i).getDb_date());
                jsonParams.put("type", payments.get(i).getType());
                jsonParams.put("total", payments.get(i).getTotal());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array1.put(jsonParams);
        }
        editor.putString("payments", array1.toString());
        // The caller's list itself becomes the field. Later changes made to it show up in memory
        // but not in the session until this method is called again.
        selected_payments = payments;
        editor.commit();
    }

    /**
     * Serialises every line field that loadSelectedProducts reads back, including the detail row
     * id that save() needs for updates.
     */
    public void setSelectedProducts(List<Product2> products) {
        setEdited(true);
        Log.e("DELETE_CURRENT_","setSelectedProducts");
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray array1 = new JSONArray();
        for (int i=0;i<products.size();i++){
            Log.e("TAXES_CURRENT_B_prod",products.get(i).getName()+" = "+products.get(i).getTaxes_apply());
            JSONObject jsonParams = new JSONObject();
            try {
                Log.e("DELETE_CURRENT_A",products.get(i).getId_sell_detail());
                // The key "id_sell_details" must match the one loadSelectedProducts reads, or the
                // line would be inserted again on save.
                jsonParams.put("id_sell_details", products.get(i).getId_sell_detail());
                jsonParams.put("id", products.get(i).getId());
                jsonParams.put("name", products.get(i).getName());
                jsonParams.put("price", products.get(i).getPrice());
                jsonParams.put("discount", products.get(i).getDiscount());
                jsonParams.put("cost", products.get(i).getCost());
                jsonParams.put("quantity",products.get(i).getQuantity());
                jsonParams.put("unit",products.get(i).getUnit());
                jsonParams.put("stock", products.get(i).getStock());
                jsonParams.put("taxes_apply", products.get(i).getTaxes_apply());
                Log.e("apply_taxes_amount_n",products.get(i).getName()+" = "+products.get(i).getTaxes_apply());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array1.put(jsonParams);
        }
        editor.putString("products", array1.toString());
        selected_products = products;
        editor.commit();
    }

    /**
     * A null list still marks the cart edited but leaves both the session and the field unchanged.
     */
    public void setSelectedTaxes(List<Tax> taxes) {
        setEdited(true);
        if (taxes==null) return;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(session_var, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray array1 = new JSONArray();
        for (int i=0;i<taxes.size();i++){
            JSONObject jsonParams = new JSONObject();
            try {
                // Tax entries use the same "id_sell_details" key that loadSelectedTaxes reads
                // through optString.
                jsonParams.put("id_sell_details", taxes.get(i).getId_sell_tax());
                jsonParams.put("id", taxes.get(i).getId());
                jsonParams.put("name", taxes.get(i).getName());
                jsonParams.put("type", taxes.get(i).getType());
                jsonParams.put("value", taxes.get(i).getValue());
                jsonParams.put("active", taxes.get(i).getActive());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array1.put(jsonParams);
        }
        editor.putString("taxes", array1.toString());
        // As with the other setters, the caller's list becomes the field, and the session keeps a
        // snapshot taken at this moment.
        selected_taxes = taxes;
        editor.commit();
    }

}
