/*
 * Edits the company's money format: the currency id, where the symbol sits, the separator and the
 * number of decimals, all kept in the cnpr_company row for the session "cid". onCreate first loads
 * the saved values into id_currency and the current_* fields, then builds the four spinners, which
 * preselect from those fields. Spinner listeners copy every later choice back into the fields.
 * Picking a different currency calls loadCurrency, which moves the other three spinners to that
 * currency's defaults from sys_currency. The save button writes the fields to the company row,
 * reloads the money format and closes the screen.
 */
package mx.garnevan.pos.Activities.Settings;

import android.content.ContentValues;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import mx.garnevan.pos.R;

public class Settings_currency_edit extends AppCompatActivity {
    public static String TAG = "Settings_currency_edit";
    private AppDatabaseHelper DB;
    public Menu top_menu;
    public Spinner currency_position;
    /**
     * Holds "l", "r" or "" for position spinner indexes 1, 2 and 0.
     */
    public String current_currency_orientation = "";
    public Spinner currency_separator;
    /**
     * Holds "." for separator index 1 and "," otherwise.
     */
    public String current_currency_separator = "";
    public Spinner currency_decimals;
    /**
     * The decimal count as text, equal to the decimals spinner index; for example, index 2 gives
     * "2".
     */
    public String current_currency_decimal = "";
    public Spinner currency_selected;
    public String id_currency = "";
    /**
     * Lets the currency listener skip its first callback, which a Spinner delivers for its initial
     * selection. Without it, the saved format would be replaced by the selected currency's
     * defaults as soon as the screen opens.
     */
    public Boolean first = true;
    /**
     * Fills the currency spinner with one "iso / symbol / name" label per sys_currency row in ISO
     * order, then selects the row whose id equals id_currency. Example: if that id is on the third
     * row, current_active becomes 2. With no match or a failed query, the first entry is selected.
     */
    public void getCurrencies(){
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        DB = new AppDatabaseHelper(this);
        DB.open();
        int current_active =0;
        try
        {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor mCursor = db.rawQuery("SELECT currency_iso, currency_simbol, currency_name, id FROM sys_currency order by currency_iso ASC", null);
            if (mCursor.moveToFirst()) {
                int i = 0;
                do {
                    adapter.add(mCursor.getString(0)+" / "
                                +mCursor.getString(1)+" / "
                                +mCursor.getString(2));
                    if(id_currency.equals(mCursor.getString(3))){
                        current_active = i;
                    }
                    i++;
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        catch(Exception e){
            Log.e("clients_get_error", e.getMessage());
        }
        DB.close();
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency_selected.setAdapter(adapter);
        currency_selected.setSelection(current_active);
    }
    /**
     * Reads the company's saved currency settings into the fields. If several rows match, the last
     * one wins; with none, the fields keep their empty defaults.
     */
    public void getCurrentValues(){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try
        {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor mCursor = db.rawQuery("SELECT id_currency, currency_orientation, currency_separator, currency_decimal FROM cnpr_company where id = ?", new String[]{String.valueOf(SessionManager.getValue(this,"cid"))});
            if (mCursor.moveToFirst()) {
                do {
                    id_currency = mCursor.getString(0);
                    current_currency_orientation = mCursor.getString(1);
                    current_currency_separator = mCursor.getString(2);
                    current_currency_decimal = mCursor.getString(3);

                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        catch(Exception e){
            Log.e("clients_get_error", e.getMessage());
        }
        DB.close();
    }
    /**
     * Offers 0 to 4 decimals. A saved value other than "1" to "4" leaves index 0 selected.
     */
    public void getDecimals(){
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adapter.add("0");
        adapter.add("1");
        adapter.add("2");
        adapter.add("3");
        adapter.add("4");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency_decimals.setAdapter(adapter);
        Log.e("currency_decimal",":"+ current_currency_decimal);
        if(current_currency_decimal.equals("1")){currency_decimals.setSelection(1);}
        else if(current_currency_decimal.equals("2")){currency_decimals.setSelection(2);}
        else if(current_currency_decimal.equals("3")){currency_decimals.setSelection(3);}
        else if(current_currency_decimal.equals("4")){currency_decimals.setSelection(4);}
        currency_decimals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index equals the decimal count because the entries were added in order
                // starting from "0".
                current_currency_decimal = String.valueOf(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                current_currency_decimal = "0";
            }
        });
    }
    /**
     * Offers none, left and right. Saved values other than "l" and "r" leave "none" selected.
     */
    public void getPositions(){
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adapter.add(getString(R.string.currency_position_none));
        adapter.add(getString(R.string.currency_position_left));
        adapter.add(getString(R.string.currency_position_right));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency_position.setAdapter(adapter);
        Log.e("currency_position",":"+ current_currency_orientation);
        if(current_currency_orientation.equals("l")){currency_position.setSelection(1);}
        if(current_currency_orientation.equals("r")){currency_position.setSelection(2);}
        currency_position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 1){current_currency_orientation = "l";}
                else{
                    if(i == 2){current_currency_orientation = "r";}
                    else{current_currency_orientation = "";}
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                current_currency_orientation = "";
            }
        });

    }
    /**
     * Offers comma and point. Any saved separator other than "." shows comma.
     */
    public void getSeparators(){
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adapter.add(getString(R.string.currency_separator_coma));
        adapter.add(getString(R.string.currency_separator_poin));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency_separator.setAdapter(adapter);
        Log.e("currency_separator",":"+ current_currency_separator);
        if(current_currency_separator.equals(".")){currency_separator.setSelection(1);}
        currency_separator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 1){current_currency_separator = ".";}
                else{current_currency_separator = ",";}
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                current_currency_separator = ",";
            }
        });
    }
    /**
     * Finds the sys_currency row whose joined label equals the chosen spinner text, so the SQL
     * concatenation must build the label exactly as getCurrencies does. It sets id_currency
     * directly and moves the position, decimals and separator spinners to the currency's defaults;
     * their listeners then copy those selections into the current_* fields.
     */
    public void loadCurrency(String currency){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try
        {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor mCursor = db.rawQuery("SELECT id, currency_orientation, currency_decimal, currency_separator FROM sys_currency WHERE (currency_iso || ' / ' || currency_simbol || ' / ' || currency_name) = ? ", new String[]{String.valueOf(currency)});
            if (mCursor.moveToFirst()) {
                do {
                    id_currency = mCursor.getString(0);
                    Log.e("change_currency",id_currency+":"+currency);
                    if(mCursor.getString(1).equals("l")){currency_position.setSelection(1);}
                    else{
                        if(mCursor.getString(1).equals("r")){currency_position.setSelection(2);}
                        else{currency_position.setSelection(0);}
                    }
                    // The stored decimal count is used directly as the spinner index, which lines
                    // up only for values 0 to 4.
                    currency_decimals.setSelection(mCursor.getInt(2));
                    // Any separator other than "," selects point.
                    if(mCursor.getString(3).equals(",")){currency_separator.setSelection(0);}
                    else{currency_separator.setSelection(1);}
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        catch(Exception e){
            Log.e("clients_get_error", e.getMessage());
        }
        DB.close();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_currency_edit);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.action_currecy);
        actionBar.setDisplayHomeAsUpEnabled(true);

        currency_selected = (Spinner) findViewById(R.id.currency_selected);
        currency_position = (Spinner) findViewById(R.id.currency_position);
        currency_separator = (Spinner) findViewById(R.id.currency_separator);
        currency_decimals = (Spinner) findViewById(R.id.currency_decimals);

        // Must come first, because the spinner builders below read the fields it fills.
        getCurrentValues();
        getCurrencies();
        getPositions();
        getSeparators();
        getDecimals();

        Button btn_update = (Button) findViewById(R.id.btn_currency_save);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCurrency();
            }
        });
        // Attached after the spinners are built, so its first callback reports the preselected
        // saved currency and is dropped through the first flag.
        currency_selected.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!first) {
                    loadCurrency(currency_selected.getSelectedItem().toString());
                }
                else{first = false;}
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if(!first) {
                    loadCurrency(currency_selected.getSelectedItem().toString());
                }
                else{first = false;}
            }
        });
    }
    /**
     * Writes the current fields to the company row, then reloads the app's money format before
     * closing. On an exception the error is only logged and the screen stays open.
     */
    public void updateCurrency(){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            ContentValues values = new ContentValues();
            values.put("id_currency",id_currency);
            values.put("currency_orientation",current_currency_orientation);
            values.put("currency_separator",current_currency_separator);
            values.put("currency_decimal",current_currency_decimal);
            int result = DB.update("cnpr_company"," id = '"+SessionManager.getValue(this, "cid") +"' ",values);
            Log.e("UPDATE",":"+String.valueOf(result));
            AppUtils.reloadMoneyFormat(this);
            finish();
        }
        catch(Exception e){
            Log.e("update_error", e.getMessage());
        }
        DB.close();
    }
}
