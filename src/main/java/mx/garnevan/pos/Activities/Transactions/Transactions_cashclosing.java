/*
 * Runs a cash closing over sale payments that have not yet been assigned to a closing, either for
 * one selected user or for all users of the company. A spinner picks the owner: getUsers builds
 * the labels, and getUserId maps the chosen label back to an id, where "" means no user filter.
 * loadInfo shows the date of the last closing and fills the adapter with totals per payment type.
 * createCashClosing recomputes those totals and stores them as a closing record. It then stamps
 * each matching payment with the new closing id and starts FullDownload. Once that returns,
 * onActivityResult opens the print screen for the closing.
 */
package mx.garnevan.pos.Activities.Transactions;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.adapters.CashClosingAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import ui.RecyclerViewUtils;

import app.models.CashClosingDetail;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.R;

public class Transactions_cashclosing extends BaseActivity{
    private AppDatabaseHelper DB;

    public String TAG = Transactions_cashclosing.class.getSimpleName();
    /**
     * Holds the id of the closing just created, from the insert until onActivityResult has used
     * it; it is reset to "" there.
     */
    public String cashclosing_id = "";
    public Menu top_menu;
    public Context current_context;
    public Spinner dropdown_user;
    public TextView date_last;
    //catalogo cashclosing
    private List<CashClosingDetail> cashclosing_details= new ArrayList<>();
    public CashClosingAdapter cashclosingadapter;
    public RecyclerView recycler_cashclosing_list;
    /**
     * Running totals per payment type for the current owner filter. loadCashClosingDetails adds to
     * payment_cash rather than assigning it, so every caller zeroes these fields before reloading.
     */
    public Double payment_cash = 0.00;
    public Double payment_card = 0.00;
    public Double payment_credit = 0.00;
    public Double payment_other = 0.00;
    public Double payment_refund = 0.00;
    public Double payment_back = 0.00;
    public String id_user_owner = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftransactions_cashclosing);

        current_context = this;

        //settings toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitle(getString(R.string.transaction_cashclosing));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //catalogo formas de cobro
        recycler_cashclosing_list = (RecyclerView) findViewById(R.id.recycler_cashclosing_list);

        cashclosingadapter = new CashClosingAdapter(this, cashclosing_details);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycler_cashclosing_list.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.configure(recycler_cashclosing_list);
        recycler_cashclosing_list.setAdapter(cashclosingadapter);

        date_last = (TextView) findViewById(R.id.date_last);
        // Before any spinner selection, the screen totals only the logged-in user's payments.
        id_user_owner = SessionManager.getValue(getBaseContext(), "uid");

        loadInfo();

        Button btn_cashclosing_apply = (Button) findViewById(R.id.btn_cashclosing_apply);
        btn_cashclosing_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCashClosing();
            }
        });

        dropdown_user = (Spinner)findViewById(R.id.dropdown_user);

        ArrayAdapter<String> adp1 = new ArrayAdapter<>(this, R.layout.spinner_item_country,getUsers());
        adp1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropdown_user.setAdapter(adp1);

        dropdown_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                TextView spinnerTV = (TextView) dropdown_user.getSelectedView();

                // If the selected view is not available yet, the selection is ignored and the
                // previous owner and totals stay in place.
                if(spinnerTV!=null){
                    id_user_owner = getUserId(spinnerTV.getText().toString());
                    payment_cash = 0.00;
                    payment_card = 0.00;
                    payment_credit = 0.00;
                    payment_other = 0.00;
                    payment_refund = 0.00;
                    payment_back = 0.00;
                    Log.e("DROPDOWN_USER",id_user_owner);
                    loadInfo();
                }
            }

            public void onNothingSelected(AdapterView<?> parentView)
            {
            }

        });
    }

    public void createCashClosing(){
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.sell_cashclosing_confirm))
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {

                    // The totals are zeroed and recomputed right before saving, so the stored
                    // record reflects the unclosed payments for the owner selected at the moment
                    // of confirming.
                    public void onClick(DialogInterface dialog, int id) {
                        payment_back = 0.00;
                        payment_cash = 0.00;
                        payment_card = 0.00;
                        payment_credit = 0.00;
                        payment_other = 0.00;
                        payment_refund = 0.00;
                        loadCashClosingDetails();

                        DB = new AppDatabaseHelper(Transactions_cashclosing.this);
                        DB.open();

                        //generar registro de corte de caja
                        ContentValues cashclosing_values = new ContentValues();
                        // payment_back has no column of its own here; loadCashClosingDetails has
                        // already added it into payment_cash.
                        cashclosing_values.put("payment_cash", payment_cash);
                        cashclosing_values.put("payment_credit", payment_credit);
                        cashclosing_values.put("payment_card", payment_card);
                        cashclosing_values.put("payment_other", payment_other);
                        cashclosing_values.put("payment_refund", payment_refund);
                        cashclosing_values.put("id_user_owner", id_user_owner);

                        cashclosing_id = DB.insert("cnpr_sales_payments_cashclosings", cashclosing_values);
                        // The value returned by insert is passed through getCorrectId before being
                        // written into the payments. The same conversion is applied again after
                        // the sync in onActivityResult.
                        cashclosing_id = DB.getCorrectId("cnpr_sales_payments_cashclosings", cashclosing_id);

                        ContentValues values = new ContentValues();
                        values.put("id_cashclosing", cashclosing_id);

                        //Here creating a new connection to your database
                        SQLiteDatabase db = DB.getWritableDatabase();

                        // Uses the same filters as the totals query: company, owner, no closing id
                        // yet, and either a linked sale in the company or a note. The payments
                        // stamped are therefore those that were summed.
                        String qry = "SELECT csp.id from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON cs.id = csp.id_sale and cs.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' WHERE csp.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' and csp.id_user = '"+id_user_owner+"' and (id_cashclosing = '' OR id_cashclosing IS NULL) AND (cs.id is not null OR csp.note is not null) ;";
                        if (id_user_owner.equals(""))
                            qry = "SELECT csp.id from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON cs.id = csp.id_sale and cs.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' WHERE csp.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' and (id_cashclosing = '' OR id_cashclosing IS NULL) AND (cs.id is not null OR csp.note is not null) ;";

                        Cursor cr_cashclosing= db.rawQuery(qry,null);

                        if (cr_cashclosing.moveToFirst()){
                            do{
                                String sale_id = cr_cashclosing.getString(0);
                                Log.e("DBHELPER_UP::::", "cnpr_sales_payments where id = '" +sale_id+"'");
                                // Each payment is updated on its own, by id, setting only
                                // id_cashclosing.
                                DB.update("cnpr_sales_payments", " id = '" +sale_id+"' ", values, false);
                            }while(cr_cashclosing.moveToNext());
                        }
                        cr_cashclosing.close();
                        DB.close();

                        dropdown_user.setSelection(0);
                        payment_back = 0.00;
                        payment_cash = 0.00;
                        payment_card = 0.00;
                        payment_credit = 0.00;
                        payment_other = 0.00;
                        payment_refund = 0.00;

                        loadInfo();

                        Intent refreshIntent = new Intent(Transactions_cashclosing.this, FullDownload.class);
                        refreshIntent.putExtra("next", false);
                        // FullDownload is started for a result. The print screen is opened from
                        // onActivityResult, after this request code comes back.
                        startActivityForResult(refreshIntent, AppUtils.request_sync_cashclosing);
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), null)
                .show();
    }

    public String getLastDate(){
        String last_cashclosing  = "N/A";
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            //Here creating a new connection to your database
            SQLiteDatabase db = DB.getWritableDatabase();

            // Filters on the session's user (id_user), not on the selected owner. The shown date
            // is therefore always the logged-in user's latest closing.
            String qry = "SELECT db_date from cnpr_sales_payments_cashclosings where  id_company = '"+SessionManager.getValue(this, "cid")+"' and id_user = '"+SessionManager.getValue(this, "uid")+"' order by db_date DESC LIMIT 1 ;";

            Cursor cr_clients = db.rawQuery(qry,null);

            // With LIMIT 1 there is at most one row. When there are no closings or the query
            // fails, "N/A" is returned.
            if (cr_clients.moveToFirst()){
                do{
                    last_cashclosing  = cr_clients.getString(0);
                }while(cr_clients.moveToNext());
            }
            cr_clients.close();
        } catch (Exception e) {
            Log.e("update error",e.getMessage());
        }
        DB.close();
        return last_cashclosing;
    }

    /**
     * Expects the exact "name<email>" label built by getUsers. If several users share a label, the
     * last row read wins, and no match gives "".
     */
    public String getUserId(String username){
        String userid = "";
        AppDatabaseHelper DB = new AppDatabaseHelper(getBaseContext());
        DB.open();
        try {
            //Here creating a new connection to your database
            SQLiteDatabase db = DB.getWritableDatabase();

            // the label is bound as an argument so quotes in names cannot break the query
            String qry = "SELECT id from cnpr_users where name||'<'||email||'>' = ?;";

            Cursor cr_clients = db.rawQuery(qry,new String[]{username});

            if (cr_clients.moveToFirst()){
                do{
                    userid = cr_clients.getString(0);
                }while(cr_clients.moveToNext());
            }
            cr_clients.close();
        } catch (Exception e) {
            Log.e("update error",e.getMessage());
        }
        DB.close();
        return userid;
    }

    public String[] getUsers(){
        String[] users = {};

        AppDatabaseHelper DB = new AppDatabaseHelper(getBaseContext());
        DB.open();
        try {
            //Here creating a new connection to your database
            SQLiteDatabase db = DB.getWritableDatabase();

            // The label is built as name<email> with no space, the same format the session user's
            // entry and getUserId use. The current user is excluded here because a fixed entry is
            // added for them below.
            String qry = "SELECT id, name||'<'||email||'>' as name from cnpr_users where id_company = '"+SessionManager.getValue(getBaseContext(), "cid")+"' and id <> '"+SessionManager.getValue(getBaseContext(), "uid")+"' ORDER BY name ASC, email ASC;";
            Log.e("USER_query", qry);

            Cursor cr_users = db.rawQuery(qry,null);
            // two fixed entries ("all" and the current user) precede the other users
            users = new String[cr_users.getCount()+2];
            int i = 0;
            users[i] = "TODOS";
            i++;
            users[i] = SessionManager.getValue(getBaseContext(), "name")+"<"+SessionManager.getValue(getBaseContext(), "email")+">";
            i++;
            if (cr_users.moveToFirst()){
                do{
                    cr_users.getString(0);
                    users[i] = cr_users.getString(1);
                    i++;
                }while(cr_users.moveToNext());
            }
            cr_users.close();

        } catch (Exception e) {
            Log.e("USER_error",e.getMessage());
        }

        DB.close();
        return users;
    }

    public void loadCashClosingDetails() {
        Log.e("CASHCLOSING_","START");
        // A fresh list is built on each call and later handed to the adapter through setItems.
        cashclosing_details = new ArrayList<>();

        DB = new AppDatabaseHelper(this);
        DB.open();

        try {
            //Here creating a new connection to your database
            SQLiteDatabase db = DB.getWritableDatabase();

            // Sums unclosed payments per type for the company, limited to the owner. A payment
            // counts only if it belongs to a sale in the same company or carries a note.
            String qry = "SELECT type,SUM(csp.total) from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON cs.id = csp.id_sale and cs.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' WHERE csp.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' and csp.id_user = '"+id_user_owner+"' and (id_cashclosing = '' OR id_cashclosing IS NULL) AND (cs.id is not null OR csp.note is not null) GROUP BY csp.type;";
            if (id_user_owner.equals(""))
                qry = "SELECT type,SUM(csp.total) from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON cs.id = csp.id_sale and cs.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' WHERE csp.id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' and (id_cashclosing = '' OR id_cashclosing IS NULL) AND (cs.id is not null OR csp.note is not null) GROUP BY csp.type;";
            Log.e("clients_query", qry);

            Cursor cr_cashclosing = db.rawQuery(qry,null);

            if (cr_cashclosing.moveToFirst()){
                do{
                    Log.e("clients_query", cr_cashclosing.getString(0));
                    String type = cr_cashclosing.getString(0);
                    // Each known type sets its own total. Cash adds to the existing value, and
                    // types not listed here are logged but not totalled.
                    if (cr_cashclosing.getString(0).equals("payment_card")) {
                        payment_card = AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        type = "card";
                    }
                    else if (cr_cashclosing.getString(0).equals("payment_refund")) {
                        payment_refund = AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        type = "refund";
                    }
                    else if (cr_cashclosing.getString(0).equals("payment_back")) {
                        payment_back = AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        type = "back";
                    }
                    else if (cr_cashclosing.getString(0).equals("payment_cash")) {
                        payment_cash = payment_cash +AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        Log.e("pc_payment", ""+payment_cash);
                        type = "cash";
                    }
                    else if (cr_cashclosing.getString(0).equals("payment_credit")) {
                        payment_credit = AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        type = "credit";
                    }
                    else if (cr_cashclosing.getString(0).equals("payment_other")) {
                        payment_other = AppUtils.getDoubleFromMile(cr_cashclosing.getString(1));
                        type = "other";
                    }
                    Log.e("CASHCLOSING_","_"+type+" = "+AppUtils.getMoneyFormat(cr_cashclosing.getString(1),getApplicationContext())+" = "+AppUtils.getDoubleFromMile(cr_cashclosing.getString(1)));
                }while(cr_cashclosing.moveToNext());
            }
            cr_cashclosing.close();

            // Change given back is folded into cash. For example, a cash sum of 500 and a back sum
            // of 30 show as 530 on the cash row.
            payment_cash = payment_cash + payment_back;
            Log.e("CASHCLOSING_refund",":"+payment_refund);

            //CASH
            CashClosingDetail cc = new CashClosingDetail("cash", AppUtils.getMoneyFormat(""+payment_cash,getApplicationContext()));
            cashclosing_details.add(cc);
            //CARD
            cc = new CashClosingDetail("card", AppUtils.getMoneyFormat(""+payment_card,getApplicationContext()));
            cashclosing_details.add(cc);
            //CREDIT
            cc = new CashClosingDetail("credit", AppUtils.getMoneyFormat(""+payment_credit,getApplicationContext()));
            cashclosing_details.add(cc);
            //OTHER
            cc = new CashClosingDetail("other", AppUtils.getMoneyFormat(""+payment_other,getApplicationContext()));
            cashclosing_details.add(cc);
            //REFUND
            cc = new CashClosingDetail("refund", AppUtils.getMoneyFormat(""+payment_refund,getApplicationContext()));
            cashclosing_details.add(cc);

        } catch (Exception e) {
            Log.e("pc_error",e.getMessage());
        }

        // The adapter is updated even when the query failed. In that case it shows whatever rows
        // were added before the error.
        DB.close();
        cashclosingadapter.setItems(cashclosing_details);
        cashclosingadapter.notifyDataSetChanged();
    }

    public void loadInfo(){
        // The last-closing date is refreshed before the totals.
        date_last.setText(getLastDate());
        loadCashClosingDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sync started by createCashClosing leads to printing, and only when a closing id
        // was recorded.
        if(requestCode == AppUtils.request_sync_cashclosing) {

            if (!cashclosing_id.equals("")){
                // The id is converted again after the sync. It uses the DB field, which by now
                // points at the helper from the last loadInfo.
                cashclosing_id = DB.getCorrectId("cnpr_sales_payments_cashclosings", cashclosing_id);
                Intent ticket_print = new Intent(this, Transactions_cashclosing_print.class);
                ticket_print.putExtra("cashclosing_id", cashclosing_id);
                Log.e("cashclosing_id:", cashclosing_id);
                startActivity(ticket_print);
            }
        }
        // Cleared for every result, so a later unrelated return cannot reprint an old closing.
        cashclosing_id = "";
    }
}
