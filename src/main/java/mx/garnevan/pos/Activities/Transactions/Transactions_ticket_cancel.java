/*
 * Lets the user return part or all of a recorded sale. onCreate reads ticket_id from the launch
 * extras, builds the list adapter, and calls loadProductsPage to show the sale's discount, tax
 * rows and not-yet-cancelled product lines with a cancel flag on each. The cancel button asks for
 * confirmation and then runs execReturn. execReturn writes the chosen cancellations, records stock
 * coming back when the switch is on, and stores a negative refund payment. It then recomputes
 * cost, taxes, subtotal and total of the sale and closes the screen. ticket_id, num_ticket,
 * check_all and productsList are the state these steps share.
 */
package mx.garnevan.pos.Activities.Transactions;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.adapters.TicketCancelAdapter;

import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import app.util.AppUtils;
import ui.RecyclerViewUtils;

import app.models.Printer;
import app.models.TicketItem;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class Transactions_ticket_cancel extends BaseActivity {

    public String TAG = "Transactions_ticket_cancel";

    public Context current_context;
    public RecyclerView recycler_account;
    public Button btn_ticket_all, btn_ticket_cancel;
    public AlertDialog dialog;
    public Switch product_stock_return;
    public LinearLayout ticket_content;

    public Menu top_menu;
    /**
     * ticket_id comes from the launch extras and filters every query here; num_ticket is filled by
     * loadProductsPage and only used in the refund note.
     */
    public String ticket_id = "", num_ticket = "";

    private List<Printer> printerList = new ArrayList<>();

    private List<TicketItem> productsList = new ArrayList<>();
    private TicketCancelAdapter mAdapter;

    private AppDatabaseHelper DB;

    /**
     * Initial cancel flag for every row built in loadProductsPage; the select-all button flips it,
     * and the default subscription starts it as true.
     */
    public Boolean check_all = false;

    /**
     * Applies the user's choices row by row, then rebuilds the sale's totals from the database, so
     * the row updates and deletes must run before the recalculation queries read them back.
     */
    public void execReturn() {

        DB = new AppDatabaseHelper(this);
        DB.open();

        String sale_discount = "0";
        double subtotal = 0.00;

        try {

            // Rows are told apart by type: 1 is a product line from cnpr_sales_details, 2 the
            // whole-sale discount row, 3 a row from cnpr_sales_taxes, matching how
            // loadProductsPage builds them.
            for (int i = 0; i < mAdapter.getItemCount(); i++) {

                if (mAdapter.getItem(i).getCancel()) {

                    if (mAdapter.getItem(i).getType() == 1) {

                        // SAVE PRODUCT
                        ContentValues cancelv = new ContentValues();
                        cancelv.put("cancelled", 1);
                        cancelv.put("cancelled_user", SessionManager.getValue(getApplicationContext(), "uid"));
                        cancelv.put("cancelled_date", AppUtils.getCurrentDate(false));

                        // With the stock switch on, the detail row is flagged cancelled_stock. An
                        // inbound movement for the returned quantity is recorded only when the
                        // product's stock column equals 1.
                        if (product_stock_return.isChecked()) {
                            cancelv.put("cancelled_stock", 1);
                            SQLiteDatabase myDB = DB.getWritableDatabase();
                            Cursor queryC = myDB.rawQuery("Select stock_current,stock FROM cnpr_products where id = ? and id_company = ? ", new String[]{String.valueOf(mAdapter.getItem(i).getId_product()), String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});
                            if (queryC.moveToFirst()) {
                                do {
                                    // Column 1 is the stock flag read from cnpr_products; products
                                    // whose flag is not 1 get no movement and no fixStock call.
                                    if (queryC.getInt(1) == 1) {

                                        AppUtils.fixStock(getApplicationContext(), mAdapter.getItem(i).getId_product());
                                        ContentValues movementsC = new ContentValues();
                                        movementsC.put("id_warehouse", AppUtils.getWarehouseId(getApplicationContext()));
                                        movementsC.put("id_product", mAdapter.getItem(i).getId_product());
                                        movementsC.put("id_sale", ticket_id);
                                        movementsC.put("quantity_in", mAdapter.getItem(i).getQuantity());
                                        movementsC.put("quantity_out", 0);
                                        String resultMC = DB.insert("cnpr_warehouse_movements", movementsC);
                                        Log.e("product_cancel_stock", mAdapter.getItem(i).getName() + " = " + resultMC);
                                    }


                                } while (queryC.moveToNext());
                            }

                            queryC.close();
                            myDB.close();


                        }

                        // Each value in the where clause is quoted with sqlEscapeString, and the
                        // row is matched by detail id, sale and company.
                        long result = DB.update("cnpr_sales_details", " id = " + DatabaseUtils.sqlEscapeString(String.valueOf(mAdapter.getItem(i).getId())) + " and id_sale = " + DatabaseUtils.sqlEscapeString(String.valueOf(ticket_id)) + " and id_company = " + DatabaseUtils.sqlEscapeString(String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))) + " ", cancelv);
                        Log.e("product_cancel_return", mAdapter.getItem(i).getName() + " = " + String.valueOf(result));

                    } else if (mAdapter.getItem(i).getType() == 3) {

                        // A cancelled tax row is removed outright, so the later tax recalculation
                        // no longer sees it.
                        Log.e(TAG, "DELETE FROM cnpr_sales_taxes WHERE ID = " + mAdapter.getItem(i).getId());
                        DB.delete("cnpr_sales_taxes", mAdapter.getItem(i).getId());

                    } else if (mAdapter.getItem(i).getType() == 2) {
                        // A cancelled discount leaves sale_discount at "0", which later resets the
                        // sale's discount columns.
                        sale_discount = "0";
                    }

                } else {

                    if (mAdapter.getItem(i).getType() == 1) {
                        // Subtotal sums the prices of product rows that are kept. Each price
                        // already includes the line discount and quantity, so a kept line of 2 at
                        // 45.0 adds 90.
                        subtotal = subtotal + Double.valueOf(mAdapter.getItem(i).getPrice());
                        Log.e(TAG, "grantTotal_part: " + mAdapter.getItem(i).getName() + " = " + mAdapter.getItem(i).getPrice() + " = " + subtotal);
                    } else if (mAdapter.getItem(i).getType() == 2) {
                        // A kept discount row carries the text "-<discount>" built in
                        // loadProductsPage, e.g. "-10", and is used as is in the total.
                        sale_discount = mAdapter.getItem(i).getPrice();
                    }

                }
            }

            // The adapter's total of the selected rows becomes the refund amount; nothing is
            // written when it is zero or less.
            Double totalCancel = mAdapter.getTotal();
            Log.e("totalCancel_price", "#" + num_ticket + ":" + totalCancel);
            // CANCEL TOTAL
            if (totalCancel > Double.valueOf(0.00)) {

                // The refund is stored as a negative payment with an empty id_sale and the ticket
                // number in its note, e.g. 90 becomes -90 with note "Devolución #<num_ticket>".
                ContentValues cancelPayment = new ContentValues();
                cancelPayment.put("id_sale", "");
                cancelPayment.put("type", "payment_refund");
                cancelPayment.put("note", "Devoluci\u00f3n #" + num_ticket);
                cancelPayment.put("total", totalCancel * -1);

                DB.insert("cnpr_sales_payments", cancelPayment, false);
            }

            ContentValues updateTicket = new ContentValues();


            // The discount columns are reset whenever no kept discount row exists, either because
            // it was cancelled or because the sale had none.
            if (sale_discount.equals("0")) {
                updateTicket.put("discount", "0");
                updateTicket.put("discount_pct", "0");
                updateTicket.put("discount_number", "0");
            }


            double taxable_payment = 0.00;
            double apply_cost = 0.00;
            SQLiteDatabase myDB = DB.getWritableDatabase();
            // This runs after the detail updates above, so cancelled <> 1 already excludes the
            // lines just returned; only taxable, still-active lines count.
            Cursor queryC = myDB.rawQuery("SELECT name, price, quantity, cost from cnpr_sales_details where taxes_apply = 1 AND cancelled <> 1 and id_sale = ? and id_company = ?;", new String[]{ticket_id, String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});

            if (queryC.moveToFirst()) {
                do {
                    // Taxable base is price times quantity and cost is cost times quantity. The
                    // price here is the stored detail price, not the discounted price shown in the
                    // list.
                    taxable_payment = taxable_payment + queryC.getDouble(1) * queryC.getDouble(2);
                    apply_cost = apply_cost + queryC.getDouble(3) * queryC.getDouble(2);

                } while (queryC.moveToNext());
            }
            queryC.close();
            updateTicket.put("cost", apply_cost);

            Log.e(TAG, "NEW_COST:" + apply_cost);

            double taxes_price = 0.00;
            double apply_taxes_amount = 0.00;
            // Deleted tax rows are already gone, so only kept taxes are recalculated and summed.
            Cursor queryC2 = myDB.rawQuery("SELECT id, type, value FROM cnpr_sales_taxes where id_sale = ? and id_company = ?;", new String[]{ticket_id, String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});

            if (queryC2.moveToFirst()) {
                do {

                    if (queryC2.getInt(1) == 1) {
                        Log.e("apply_taxes_amount", taxable_payment + " = " + queryC2.getDouble(2));
                        // Type 1 is a percentage of the taxable base, e.g. value 16 on a base of
                        // 200 gives 16 × 200 × 0.01 = 32. Any other type uses its value as a fixed
                        // amount.
                        apply_taxes_amount = (queryC2.getDouble(2) * taxable_payment) * 0.01;

                        Log.e("apply_taxes_amount01", ":" + queryC2.getDouble(2) * 0.01);
                        Log.e("apply_taxes_amount02", ":" + queryC2.getDouble(2) * taxable_payment * 0.01);

                    } else {
                        apply_taxes_amount = queryC2.getDouble(2);
                    }

                    Log.e("apply_taxes_amount0", ":" + apply_taxes_amount);
                    taxes_price = taxes_price + apply_taxes_amount;


                    ContentValues updateTax = new ContentValues();
                    updateTax.put("total", apply_taxes_amount);
                    // Each remaining tax row gets its new amount written back, so the sale's tax
                    // rows match the new taxes total.
                    DB.update("cnpr_sales_taxes", " id = " + DatabaseUtils.sqlEscapeString(String.valueOf(queryC2.getString(0))) + " and id_company = " + DatabaseUtils.sqlEscapeString(String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))), updateTax);

                } while (queryC2.moveToNext());

            }
            queryC2.close();
            myDB.close();

            Log.e("apply_taxes_amount1", ":" + taxes_price);

            // Example: subtotal 90, kept discount "-10" and taxes 32 give a stored total of 90 +
            // (-10) + 32 = 112.
            updateTicket.put("subtotal", subtotal);
            updateTicket.put("taxes", taxes_price);

            // A kept discount row holds its text with the minus sign ("-<discount>"), so it is
            // added here; subtracting it raised the stored total by twice the discount.
            updateTicket.put("total", subtotal + Double.valueOf(sale_discount) + taxes_price);

            Log.e("apply__discount", ":" + sale_discount);
            // With no product line left, the whole sale is marked cancelled by the current user.
            if (subtotal == 0.00) {
                updateTicket.put("cancelled", 1);
                updateTicket.put("cancelled_user", SessionManager.getValue(getApplicationContext(), "uid"));
                updateTicket.put("cancelled_date", AppUtils.getCurrentDate(false));
            }

            // UPDATE TICKET
            DB.update("cnpr_sales", " id = " + DatabaseUtils.sqlEscapeString(String.valueOf(ticket_id)) + " and id_company = " + DatabaseUtils.sqlEscapeString(String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))) + " ", updateTicket);
            // The screen closes only when every step succeeded; on an exception the error is
            // logged and the user stays on the screen.
            finish();


        } catch (Exception e) {
            Log.e("update error", e.getMessage() + " " + e.getLocalizedMessage());
        }

        // The helper is closed on both paths, after the catch.
        DB.close();
    }

    /**
     * Builds productsList in display order: discount row first, then one row per tax, then each
     * product line not yet cancelled. Then it asks the adapter to redraw and recompute its total.
     */
    public void loadProductsPage() {

        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();

        try {


            SQLiteDatabase myDB = DB.getWritableDatabase();

            String listQ = "SELECT id,id_product,name,price, quantity, cancelled, discount from cnpr_sales_details where id_sale = ? and id_company = ?;";
            Log.e("cnpr_products", listQ);

            // TOTAL DISCOUNT

            Cursor queryDIS = myDB.rawQuery("SELECT discount, num_ticket FROM cnpr_sales where id = ? and id_company = ?;", new String[]{ticket_id, String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});
            // The discount row is added only when the sale's stored discount is above zero.
            // num_ticket is read from the same row for later use in execReturn.
            if (queryDIS.moveToFirst()) {
                do {
                    if (queryDIS.getDouble(0) > 0.00) {
                        TicketItem addDis = new TicketItem("", "", getString(R.string.sell_discount), "-" + queryDIS.getString(0), "1", check_all, 2);
                        productsList.add(addDis);
                    }
                    num_ticket = queryDIS.getString(1);
                } while (queryDIS.moveToNext());
            }
            queryDIS.close();

            // TOTAL TAXES

            Cursor queryT = myDB.rawQuery("SELECT name, type, value, total, id FROM cnpr_sales_taxes where id_sale = ? and id_company = ?;", new String[]{ticket_id, String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});
            if (queryT.moveToFirst()) {
                do {
                    String name = queryT.getString(0);
                    // Percentage taxes (type 1) show their rate in the name, e.g. "IVA (16.0%)".
                    // The row's price is the stored tax total, and its id is the tax row id that
                    // execReturn deletes by.
                    if (queryT.getInt(1) == 1) {
                        name += " (" + queryT.getDouble(2) + "%)";
                    }
                    TicketItem addTax = new TicketItem(queryT.getString(4), "", name, queryT.getString(3), "1", check_all, 3);
                    productsList.add(addTax);
                } while (queryT.moveToNext());
            }
            queryT.close();

            Cursor queryC = myDB.rawQuery(listQ, new String[]{ticket_id, String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});


            if (queryC.moveToFirst()) {
                do {

                    // Lines already cancelled by an earlier return are left out, so they cannot be
                    // returned twice.
                    if (queryC.getInt(5) != 1) {

                        double this_price = Double.valueOf(queryC.getString(3));
                        double this_discount = Double.valueOf(queryC.getString(6));

                        // The line discount is a percentage off the unit price: price 50 with
                        // discount 10 gives (100 - 10) / 100 × 50 = 45. Times quantity 2, the row
                        // shows 90.0.
                        Double price_apply = (100 - this_discount) / 100 * this_price;
                        TicketItem add = new TicketItem(queryC.getString(0), queryC.getString(1), queryC.getString(2), String.valueOf(price_apply * Double.valueOf(queryC.getString(4))), queryC.getString(4), check_all, 1);
                        productsList.add(add);
                    }

                } while (queryC.moveToNext());
            }

            queryC.close();


        } catch (Exception error_query) {
            Log.e("cancel_list_error", error_query.getMessage());
        }

        DB.close();

        // These calls run even when a query failed, so the list shows whatever rows were added
        // before the error.
        mAdapter.notifyDataSetChanged();

        mAdapter.loadTotal(getApplicationContext());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftransactions_ticket_cancel);

        current_context = this;

        // Only the "ticket_id" extra is read; without extras ticket_id stays empty and the queries
        // find no rows.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (key.equals("ticket_id")) {
                    ticket_id = bundle.get(key).toString();
                }
            }
        } else
            Log.e(TAG, "BUNDLE IS NULL");

        Log.e("ticket_id", ":" + ticket_id);

        setTitle(getString(R.string.transaction_cancel));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btn_ticket_all = findViewById(R.id.btn_ticket_all);

        // Under the default subscription the select-all button is hidden and every row starts
        // selected, so the whole ticket is returned.
        if (AppUtils.getSuscription(this).equals(AppUtils.default_suscription)) {
            btn_ticket_all.setVisibility(View.GONE);
            check_all = true;
        }

        if (check_all)
            btn_ticket_all.setText(getString(R.string.btn_cancel_none));
        else
            btn_ticket_all.setText(getString(R.string.btn_cancel_all));

        product_stock_return = findViewById(R.id.product_stock_return);
        product_stock_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        btn_ticket_cancel = findViewById(R.id.btn_ticket_cancel);
        recycler_account = (RecyclerView) findViewById(R.id.recycler_products_list);

        // The adapter must exist before loadProductsPage runs, because that method fills
        // productsList and then notifies mAdapter. The cancel button and its label are handed to
        // the adapter too.
        mAdapter = new TicketCancelAdapter(productsList, btn_ticket_cancel, getString(R.string.btn_cancel));

        LinearLayoutManager mLayoutManager_act = new LinearLayoutManager(getApplicationContext());
        recycler_account.setLayoutManager(mLayoutManager_act);
        RecyclerViewUtils.configure(recycler_account);
        recycler_account.setAdapter(mAdapter);

        btn_ticket_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // execReturn runs only after the user confirms; "no" just closes the dialog.
                new AlertDialog.Builder(Transactions_ticket_cancel.this)
                        .setMessage(getString(R.string.ticket_cancel_confirm))
                        .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                execReturn();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), null)
                        .show();


            }
        });


        btn_ticket_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The label shows the action the next press will take, so it is set from the old
                // value before check_all flips. Every row then takes the new flag and the total is
                // recomputed.
                if (check_all)
                    btn_ticket_all.setText(getString(R.string.btn_cancel_all));
                else
                    btn_ticket_all.setText(getString(R.string.btn_cancel_none));

                check_all = !check_all;

                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    mAdapter.getItem(i).setCancel(check_all);
                }
                mAdapter.notifyDataSetChanged();
                mAdapter.loadTotal(getApplicationContext());

            }
        });

        // Loading runs last, after the adapter and listeners are in place.
        loadProductsPage();

    }

}
