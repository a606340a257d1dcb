/*
 * Shows the current company's taxes from the cnpr_taxes table in a RecyclerView and adds, edits or
 * deletes them through a dialog built in code. onCreate binds the adapter to taxList and then
 * calls loadTaxList, which refills that list in place and notifies the adapter. The one visible
 * menu item opens editTax(null) for a new tax, while a non-null Tax opens the same dialog
 * prefilled. Each save or delete opens the database, writes, closes it and then calls loadTaxList,
 * so the list always reflects the table after a change.
 */
package mx.garnevan.pos.Activities.Settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import validation.FieldValidator;
import ui.RecyclerViewUtils;

import app.adapters.SettingsTaxAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import app.models.Tax;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class Settings_taxes_list extends AppCompatActivity {

    public String TAG = "Settings_taxes_list";
    public Menu top_menu;
    private SettingsTaxAdapter mAdapter;
    public RecyclerView recycler_printer;
    /**
     * The adapter is given this same list object in onCreate, so loadTaxList clears and refills it
     * rather than assigning a new list; a new list would leave the adapter holding the old rows.
     */
    private List<Tax> taxList = new ArrayList<>();
    /**
     * Each database step assigns a fresh helper here and runs its own open/close pair around it.
     */
    private AppDatabaseHelper DB;

    /**
     * A null action means add mode: tax_add title, empty fields, switch on, and an insert on OK. A
     * non-null action prefills name, value and include and turns OK into an update of that row's
     * id.
     */
    public void editTax(final Tax action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (action == null) {
            builder.setTitle(getString(R.string.tax_add));
        } else {
            builder.setTitle(getString(R.string.tax_edit));
        }


        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40,40,40,0);

        TextView label4 = new TextView(this);
        label4.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        label4.setText(getString(R.string.tax_name));
        layout.addView(label4);

        final EditText input_name = new EditText(this);
        input_name.setHint(getString(R.string.tax_name));
        input_name.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input_name.setInputType(InputType.TYPE_CLASS_TEXT);
        input_name.setSingleLine(true);
        if (action != null) { input_name.setText(action.getName()); }
        layout.addView(input_name);

        TextView label5 = new TextView(this);
        label5.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        label5.setText(getString(R.string.tax_value));
        layout.addView(label5);

        final EditText input_value = new EditText(this);
        input_value.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input_value.setSingleLine(true);
        if (action != null) { input_value.setText(String.valueOf(action.getValue())); }
        layout.addView(input_value);

        final Switch input_include = new Switch(this);
        input_include.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input_include.setText(getString(R.string.add_type));
        input_include.setTextOn(getString(R.string.add_automatic));
        input_include.setTextOff(getString(R.string.add_manual));
        input_include.setTextSize(13);
        input_include.setTrackDrawable(getDrawable(R.drawable.custom_switch_track));
        input_include.setThumbDrawable(getDrawable(R.drawable.custom_switch_selector));
        input_include.setShowText(true);
        // The switch starts on, and in edit mode it is turned off only when include is not 1, so a
        // stored 0, or any value other than 1, shows as manual.
        input_include.setChecked(true);
        if (action != null) {
            if (action.getInclude() != 1) {
                input_include.setChecked(false);
            }
        }
        layout.addView(input_include);

        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The checks run in this order: empty value, value above 100, empty name. Each
                // failure shows a toast and returns before any write. AlertDialog still closes
                // itself after this listener, so the typed input is discarded.
                if (FieldValidator.isEmpty(input_value, "")) {
                    Toast.makeText(Settings_taxes_list.this, getText(R.string.tax_error_pct_100), Toast.LENGTH_SHORT).show(); return;
                }
                double taxpct = AppUtils.getDoubleFromMile(input_value.getText().toString());
                // Only the upper bound is checked: 16 and 100 pass, 100.5 is rejected. The parsed
                // number is used only for this test.
                if (taxpct > 100) {
                    Toast.makeText(Settings_taxes_list.this, getText(R.string.tax_error_pct_100), Toast.LENGTH_SHORT).show(); return;
                }
                if (FieldValidator.isEmpty(input_name, "")) {
                    Toast.makeText(Settings_taxes_list.this, getText(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                    return;
                }

                DB = new AppDatabaseHelper(Settings_taxes_list.this);
                DB.open();
                ContentValues registro = new ContentValues();

                registro.put("name", String.valueOf(input_name.getText()));
                // The column gets the field's text as typed, not taxpct.
                registro.put("value", String.valueOf(input_value.getText()));
                if (input_include.isChecked()) {
                    registro.put("include", 1);
                } else {
                    registro.put("include", 0);
                }
                // Rows saved from this dialog always get type 1. An edit also overwrites the
                // stored type with 1.
                registro.put("type", 1);
                String DB_st = "";
                // Insert returns a String and update a count turned into a String. Either result
                // is only logged.
                if (action == null) {
                    DB_st = DB.insert("cnpr_taxes", registro);
                } else {
                    DB_st = String.valueOf(DB.update("cnpr_taxes", " id = '" + action.getId() + "' ", registro));
                }
                Log.e(TAG, "ADD: " + DB_st);
                DB.close();
                // The reload runs after DB.close so the list is read back from the table that now
                // holds the write.
                loadTaxList();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The delete button appears in both modes. In add mode it only closes the dialog.
        builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In add mode there is no stored row to delete; the dialog simply closes.
                if (action == null) { return; }

                AlertDialog.Builder delete_dialog = new AlertDialog.Builder(Settings_taxes_list.this);
                delete_dialog.setTitle(getString(R.string.btn_delete));
                delete_dialog.setMessage(getString(R.string.btn_delete_confirm));
                delete_dialog.setPositiveButton(getString(R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {
                                DB = new AppDatabaseHelper(Settings_taxes_list.this);
                                DB.open();
                                try {
                                    // Removes the row by id. If delete throws, the message is
                                    // logged, but the database is still closed and the list still
                                    // reloaded.
                                    DB.delete("cnpr_taxes", action.getId());
                                    dialog_.dismiss();

                                } catch (Exception ex) {
                                    Log.e("update_error", ex.getMessage());
                                }
                                DB.close();
                                loadTaxList();
                            }
                        }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                delete_dialog.show();
            }
        });
        // getButton only returns buttons after show(), so the colour change must come after it.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Despite the variable name, this is the neutral (delete) button, tinted red.
        Button cancelButton = (Button) dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        cancelButton.setTextColor(Color.RED);
    }

    /**
     * Reads the id, name, type, value and include columns for the company id stored under the
     * SessionManager key "cid". Rows are sorted case-insensitively through lower(name), so "iva"
     * and "IVA" sort together. The columns are passed to Tax by position, in the order the SELECT
     * lists them.
     */
    public void loadTaxList() {
        taxList.clear();
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase dba = DB.getWritableDatabase();
            final Cursor cursor = dba.rawQuery("SELECT id, name, type, value, include from cnpr_taxes where id_company = '" + SessionManager.getValue(this,"cid") + "'  ORDER BY lower(name) ASC;", null);
            // moveToFirst is false on an empty result, so the list stays empty and the adapter
            // shows no rows.
            if (cursor.moveToFirst()){
                do {
                    Tax client_ = new Tax(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getDouble(3), cursor.getInt(4));
                    taxList.add(client_);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception cursorException) {
            // On an exception the list keeps whatever rows were added before it, and the adapter
            // is still notified below.
            Log.e("update error", cursorException.getMessage());
        }
        DB.close();

        // mAdapter must already exist, which is why onCreate creates it before calling this
        // method.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_tax_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.action_taxes);
        ab.setDisplayHomeAsUpEnabled(true);

        recycler_printer = (RecyclerView) findViewById(R.id.recycler_taxes_list);
        mAdapter = new SettingsTaxAdapter(taxList, this);
        // The value 1 is LinearLayoutManager.VERTICAL, and false means the list is not reversed.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, 1, false);
        recycler_printer.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setupRecycler(recycler_printer);
        recycler_printer.setAdapter(mAdapter);
        recycler_printer.setItemAnimator(new DefaultItemAnimator());

        // Runs after the adapter is attached so the first notify has a RecyclerView to update.
        loadTaxList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clients, menu);
        this.top_menu = menu;
        // The clients menu is reused: every item is hidden, then only menu_client_note is shown
        // and turned into "add tax".
        for (int i = 0; i < this.top_menu.size(); i++) { this.top_menu.getItem(i).setVisible(false); }
        this.top_menu.findItem(R.id.menu_client_note).setVisible(true);
        this.top_menu.findItem(R.id.menu_client_note).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                editTax(null);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
