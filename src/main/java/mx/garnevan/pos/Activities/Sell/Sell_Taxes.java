/*
 * Lists the company's taxes for a sale, marks each one as on or off, and writes the choice back
 * into the sale's cart. onCreate reads an optional ticket_id extra to open either the current cart
 * or the cart of that ticket. It then attaches the adapter to taxList and calls loadTaxPage, which
 * queries cnpr_taxes for the session company and sets each tax's active flag from the cart's saved
 * selection, falling back to the tax's include column. The apply button runs applyChanges, which
 * stores every adapter row in the cart as the new selected-tax list and closes with RESULT_OK.
 */
package mx.garnevan.pos.Activities.Sell;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SellTaxAdapter;

import app.models.Tax;

import ui.RecyclerViewUtils;

import app.util.AppDatabaseHelper;
import app.util.SellCart;
import app.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class Sell_Taxes extends AppCompatActivity {
    public String TAG = "Sell_Taxes";
    private AppDatabaseHelper DB;
    public RecyclerView recycler_account;
    private SellTaxAdapter mAdapter;
    private List<Tax> taxList = new ArrayList<Tax>();
    public SellCart shopping_cart;
    /**
     * An empty value means no ticket extra was passed, and onCreate then builds the cart with the
     * single-argument SellCart constructor.
     */
    public String ticket_id = "";

    /**
     * Returns the active flag the cart already holds for this tax id, or the given default when
     * the cart has no tax with that id. If several entries match, any one with active 1 gives 1.
     * Example: the cart holds id "3" with active 0, so the result is 0 even when the default is 1;
     * the cart lacks id "7" and the default is 1, so the result is 1.
     */
    private int checkIfSelected(String id,int active){
        int current=0;
        List<Tax> taxes = shopping_cart.getSelectedTaxes();
        boolean find = false;
        Log.e(TAG,":"+ String.valueOf(taxes.size()));
        for(int i=0;i<taxes.size();i++){
            Log.e(TAG,taxes.get(i).getName()+" = " +taxes.get(i).getActive());
            if(taxes.get(i).getId().equals(id)){
                Log.e(TAG,"find:"+taxes.get(i).getName()+" = " +taxes.get(i).getActive());
                find = true;
                if(taxes.get(i).getActive() == 1){
                    current = 1;
                }
            }
        }
        Log.e(TAG,"find:"+find);
        if(find){
            return current;
        }
        else{
            return active;
        }
    }
    private void loadTaxPage(){
        taxList.clear();
        DB = new AppDatabaseHelper(this);
        DB.open();
        try
        {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Selects only the taxes of the session company "cid", sorted case-insensitively by
            // name. Columns are read by position below, so the select order must match the Tax
            // constructor arguments.
            Cursor mCursor = db.rawQuery("SELECT id, name, type, value, include from cnpr_taxes where id_company = ?  ORDER BY lower(name) ASC;", new String[]{String.valueOf(SessionManager.getValue(this,"cid"))});
            if (mCursor.moveToFirst()) {
                do {
                    Tax mTax = new Tax(mCursor.getString(0),mCursor.getString(1),mCursor.getInt(2),mCursor.getDouble(3),mCursor.getInt(4));
                    // The include column (index 4) is the default when the cart has no saved state
                    // for this tax.
                    mTax.setActive(checkIfSelected(mCursor.getString(0),mCursor.getInt(4)));
                    taxList.add(mTax);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        catch(Exception e){
            Log.e(TAG+"_error", e.getMessage());
        }
        DB.close();
        // mAdapter must already exist, so this method can only run after onCreate has built the
        // adapter.
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Builds a fresh Tax for each adapter row, copying id, name, type, value and active. It takes
     * id_sell_tax from the cart's previous entry with the same id, and rows without a match keep
     * the default. include is forced to 1 for every row, whatever the database held.
     */
    public void applyChanges(){
        // taxList is reassigned to the cart's current selection and serves only as the lookup for
        // id_sell_tax below.
        taxList = shopping_cart.getSelectedTaxes();
        ArrayList<Tax> selected_taxes = new ArrayList<Tax>();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            Tax newT =  new Tax();
            newT.setId(mAdapter.getItem(i).getId());
            newT.setName(mAdapter.getItem(i).getName());
            newT.setType(mAdapter.getItem(i).getType());
            newT.setValue(mAdapter.getItem(i).getValue());
            newT.setActive(mAdapter.getItem(i).getActive());
            for(int j=0;j<taxList.size();j++){
                if(taxList.get(j).getId().equals(mAdapter.getItem(i).getId())){
                    newT.setId_sell_tax(taxList.get(j).getId_sell_tax());
                }
            }
            newT.setInclude(1);
            selected_taxes.add(newT);
        }
        // Replaces the cart's whole selection with every listed tax, including those switched off,
        // each with its own active flag.
        shopping_cart.setSelectedTaxes(selected_taxes);
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /*overrides method of superclass*/
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        /*call the same method of superclass*/
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_taxes);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if(key.equals("ticket_id")) {ticket_id = extras.get(key).toString();}
            }
        }
        // A non-empty ticket_id opens the cart for that ticket through the three-argument
        // constructor.
        if(ticket_id.equals("")) {
            shopping_cart = new SellCart(this);
        }else{
            shopping_cart = new SellCart(this,ticket_id,false);
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setTitle(getString(R.string.action_taxes));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recycler_account = (RecyclerView) findViewById(R.id.recycler_client_list);
        mAdapter = new SellTaxAdapter(taxList, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, 1, false);
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.apply(recycler_account);
        recycler_account.setAdapter(mAdapter);
        recycler_account.setItemAnimator(new DefaultItemAnimator());
        Button btn_update = (Button) findViewById(R.id.btn_taxes_apply);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyChanges();
            }
        });
        loadTaxPage();
    }
}
