/*
 * Lets the user add, edit or delete a saved Bluetooth printer row in cnpr_printers. onCreate reads
 * the optional id_printer extra and fills the brand and paper spinners from sys_printer_brand and
 * sys_paper_type. When an id is given, loadPrinterInfo restores the saved fields and selects the
 * matching spinner entries. Tapping the hardware row opens a picker screen, and onActivityResult
 * keeps that device's address, name and uuid in static fields only if a connection succeeds. Save
 * and test both reconnect first. Save then validates the form and calls addPrinter or editPrinter,
 * which turn spinner labels into ids through lookup queries.
 */
package mx.garnevan.pos.Activities.Settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.printing.BluetoothPrinter;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;

import base.BaseActivity;
import base.SupportActionBar;

import mx.garnevan.pos.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Settings_printer_edit extends BaseActivity {
    public static String TAG = "Settings_printer_list";
    /**
     * An empty string means a new record. onCreate, the save handler and the options menu all
     * branch on this value.
     */
    public String id_printer = "";
    /**
     * Each query method replaces this shared helper reference with a new instance. addPrinter and
     * editPrinter use their own local helper instead.
     */
    private AppDatabaseHelper DB = null;
    public Spinner printer_brands;
    public Spinner printer_paper;
    public TextView printer_name;
    public TextView printer_hardware;
    public byte FONT_TYPE;
    /**
     * The save and test handlers replace this with a fresh instance before connecting.
     * onActivityResult connects with whatever instance is current at that moment.
     */
    public BluetoothPrinter printer;
    /**
     * These three are static, so every instance of this screen shares them and they keep their
     * values after it finishes. Only onCreate, loadPrinterInfo and onActivityResult set them.
     */
    public static String printer_bt_name;
    public static String printer_bt_address;
    public static String printer_bt_uuid;
    /**
     * Enabled only after a successful connect in onCreate or onActivityResult.
     */
    public Button btn_printer_test;
    public Menu top_menu;
    /**
     * Parsed with Integer.valueOf from the select extra, so a non-numeric value throws
     * NumberFormatException inside onCreate.
     */
    public int select = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_printer_edit);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Only the id_printer and select keys are read; any other extra is ignored.
            for (String key : extras.keySet()) {
                if (key.equals("id_printer")) {
                    id_printer = extras.get(key).toString();
                }else if(key.equals("select")){
                    select = Integer.valueOf(extras.get(key).toString());
                }
            }
        }else{
            Log.e(TAG,"BUNDLE IS NULL");
        }
        //Configuracion del toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SupportActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.action_printer);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // The picker is started with AppUtils.request_setting_bt_printer, but onActivityResult
        // ignores the request code and reacts to any result that carries an address extra.
        LinearLayout printer_hardware_select = (LinearLayout) findViewById(R.id.printer_hardware_select);
        printer_hardware_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("SCAN","startActivityForResult");
                Intent i = new Intent(Settings_printer_edit.this, Settings_printer_edit_selectBTPrinter.class);
                startActivityForResult(i, AppUtils.request_setting_bt_printer);
            }
        });

        printer = new BluetoothPrinter(this);

        Button btn_printer_save = (Button) findViewById(R.id.btn_printer_save);
        btn_printer_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printer_name.setError(null);
                printer_hardware.setError(null);
                // The connection must succeed before any field is validated. If it fails, only the
                // toast appears, and the field errors just cleared stay cleared.
                printer = new BluetoothPrinter(Settings_printer_edit.this);
                if(printer.connect(printer_bt_address,printer_bt_uuid)) {
                    if (printer_name.getText().toString().equals("")) {
                        printer_name.setError(getString(R.string.error_field_required));
                    } else if (printer_hardware.getText().toString().equals("")) {
                        printer_hardware.setError(getString(R.string.error_field_required));
                    } else if (printer_brands.getSelectedItem().toString().equals(printer_brands.getAdapter().getItem(0))) {
                        Toast.makeText(Settings_printer_edit.this, "Seleccione marca", Toast.LENGTH_SHORT).show();
                    } else if (printer_paper.getSelectedItem().toString().equals(printer_paper.getAdapter().getItem(0))) {
                        Toast.makeText(Settings_printer_edit.this, "Seleccione papel", Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty id inserts a new row; otherwise the existing row with that id
                        // is updated.
                        if (id_printer.equals("")) {
                            addPrinter();
                        } else {
                            editPrinter();
                        }
                    }
                }else{
                    Toast.makeText(Settings_printer_edit.this, "No se puede conectar a la impresora", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_printer_test = (Button) findViewById(R.id.btn_printer_test);
        btn_printer_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printer = new BluetoothPrinter(Settings_printer_edit.this);
                Log.e("CONNECT",printer_bt_address+" : "+printer_bt_uuid);
                if(printer.connect(printer_bt_address,printer_bt_uuid)) {
                    if (printer_brands.getSelectedItem().toString().equals(printer_brands.getAdapter().getItem(0))) {
                        Toast.makeText(Settings_printer_edit.this, "Seleccione marca", Toast.LENGTH_SHORT).show();
                    } else if (printer_paper.getSelectedItem().toString().equals(printer_paper.getAdapter().getItem(0))) {
                        Toast.makeText(Settings_printer_edit.this, "Seleccione papel", Toast.LENGTH_SHORT).show();
                    } else {
                        // The brand label is mapped to its script column and the paper label to
                        // its size column before printing. Either becomes "" if no lookup row
                        // matches.
                        printer.SetBrand(GetPrinterBrand(printer_brands.getSelectedItem().toString()));
                        printer.SetPaper(GetPaperType(printer_paper.getSelectedItem().toString()));
                        printer.print();
                    }
                }else{
                    Toast.makeText(Settings_printer_edit.this, "No es posible conectar con la impresora", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //obtenemos la lista de marcas
        GetPrinterBrands();
        // Both spinners and both text views must exist before loadPrinterInfo runs, because it
        // sets their text and searches the adapters for the saved labels.
        GetPaperType();
        printer_name = (TextView) findViewById(R.id.printer_name);
        printer_hardware = (TextView) findViewById(R.id.printer_hardware);
        //comprobamos si se va a editar el registro
        if(!id_printer.equals("")){
            loadPrinterInfo();
        }else{
            // The static connection fields are cleared for a new record, so a printer chosen on an
            // earlier instance of this screen does not carry over.
            printer_bt_name = "";
            printer_bt_address = "";
            printer_bt_uuid = "";
        }

        String[] permission;
        // On Android 12 (API S) and later, Bluetooth scanning and connecting need the runtime
        // permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions require location
        // permissions instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            permission = new String[]{  Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }else {
            permission = new String[]{  Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // If any permission is missing it is requested with code 400, and the adapter check and
        // connection attempt below are skipped for this onCreate.
        if(!hasPermissions(this,permission)){
            ActivityCompat.requestPermissions(this,permission,400);
        }else{
            //se activa el bluetooth en caso de no estarlo
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                try {
                    // Blocks for one second after asking the adapter to turn on, before the
                    // connection attempt below.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("ERROR 2",":"+e.getMessage());
                }
            }
            // For a new record the address was just set to "", so the test button starts disabled.
            // For an existing record it is enabled only if the saved printer connects now.
            if(printer_bt_address != null && !printer_bt_address.equals("") && printer.connect(printer_bt_address,printer_bt_uuid)){
                btn_printer_test.setEnabled(true);
            }else{
                btn_printer_test.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        // Reuses the clients menu resource. Every item is hidden first, so only the delete item
        // can become visible, and only when editing an existing record.
        getMenuInflater().inflate(R.menu.clients, paramMenu);
        top_menu = paramMenu;
        for (int i = 0; i < top_menu.size(); i++) {
            top_menu.getItem(i).setVisible(false);
        }

        if(!id_printer.equals("")){
            top_menu.findItem(R.id.menu_client_delete).setVisible(true);
            top_menu.findItem(R.id.menu_client_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Settings_printer_edit.this);
                    alert.setTitle("Delete");
                    alert.setMessage("Are you sure you want to delete?");

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletes the row by id, then leaves the screen through onBackPressed.
                            // If the delete throws, the error is logged and the screen stays open.
                            DB = new AppDatabaseHelper(Settings_printer_edit.this);
                            DB.open();
                            try {
                                SQLiteDatabase db = DB.getWritableDatabase();
                                db.delete("cnpr_printers", " id = ? ", new String[]{id_printer});
                                dialog.dismiss();
                                onBackPressed();
                            }catch (Exception e) {
                                Log.e("update_error", e.getMessage());
                            }
                            DB.close();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    // Returning false leaves the click unconsumed; the confirmation dialog has
                    // already been shown by then.
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Returns false at the first permission whose check result is not 0 (PERMISSION_GRANTED). A
     * null context, a null array or an empty array all return true.
     */
    public static boolean hasPermissions(Context paramContext, String... paramVarArgs)
    {
        if ((paramContext != null) && (paramVarArgs != null))
        {
            int i = paramVarArgs.length;
            int j = 0;
            while (j < i)
            {
                if (ContextCompat.checkSelfPermission(paramContext, paramVarArgs[j]) != 0) {
                    return false;
                }
                j += 1;
            }
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns the script column for the given brand label. If several rows match, the loop keeps
     * the last one. No match or an exception returns "".
     */
    public String GetPrinterBrand(String brand){
        String ret = "";
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT script from sys_printer_brand where brand = ?", new String[]{brand});
            if(cur.moveToFirst()){
                do {
                    ret = cur.getString(0);
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        return ret;
    }

    /**
     * Same lookup as GetPrinterBrand, but returns the brand's id column as a string. This is the
     * value stored in cnpr_printers.id_printer_brand.
     */
    public String GetPrinterBrandID(String brand){
        String ret = "";
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT id from sys_printer_brand where brand = ?", new String[]{brand});
            if(cur.moveToFirst()){
                do {
                    ret = cur.getString(0);
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        return ret;
    }

    /**
     * Builds the brand list with the prompt at index 0, followed by brands in descending order.
     * For example, brands A and B give [prompt, B, A]. If the query fails, only the prompt
     * remains.
     */
    public void GetPrinterBrands(){
        printer_brands = findViewById(R.id.printer_brand);
        ArrayAdapter<String> adaptar = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adaptar.add(getString(R.string.printer_brand));
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT brand from sys_printer_brand order by brand DESC", null);
            if(cur.moveToFirst()){
                do {
                    adaptar.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        adaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printer_brands.setAdapter(adaptar);
    }

    /**
     * Builds the paper list the same way: the prompt at index 0, then paper_type values in
     * descending order.
     */
    public void GetPaperType(){
        printer_paper = findViewById(R.id.printer_paper);
        ArrayAdapter<String> adaptar = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adaptar.add(getString(R.string.printer_size));
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT paper_type from sys_paper_type order by paper_type DESC", null);
            if(cur.moveToFirst()){
                do {
                    adaptar.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        adaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printer_paper.setAdapter(adaptar);
    }

    /**
     * This overload takes a paper_type label and returns its size column, or "" when nothing
     * matches or the query fails.
     */
    public String GetPaperType(String paper_type){
        String ret = "";
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT size from sys_paper_type where paper_type = ?", new String[]{paper_type});
            if(cur.moveToFirst()){
                do {
                    ret = cur.getString(0);
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        return ret;
    }

    /**
     * Returns the id of the given paper_type label as a string, for storing in
     * cnpr_printers.id_paper_type.
     */
    public String GetPaperTypeID(String paper_type){
        String ret = "";
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT id from sys_paper_type where paper_type = ?", new String[]{paper_type});
            if(cur.moveToFirst()){
                do {
                    ret = cur.getString(0);
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        return ret;
    }

    /**
     * Inserts a new row from the ids resolved from the spinner labels, the text fields and the
     * static address and uuid. If an exception occurs, no result is set and the screen stays open.
     */
    public void addPrinter(){
        AppDatabaseHelper DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("id_printer_brand", GetPrinterBrandID(printer_brands.getSelectedItem().toString()));
            cv.put("id_paper_type", GetPaperTypeID(printer_paper.getSelectedItem().toString()));
            cv.put("name", printer_name.getText().toString());
            cv.put("hardware", printer_hardware.getText().toString());
            cv.put("address", printer_bt_address);
            cv.put("uuid", printer_bt_uuid);

            DB.insert("cnpr_printers", cv);
            // The extras named id_printer_brand and id_paper_type actually carry the brand script
            // and the paper size from GetPrinterBrand and GetPaperType, not the ids stored in the
            // row.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("uuid", printer_bt_uuid);
            returnIntent.putExtra("name", printer_name.getText().toString());
            returnIntent.putExtra("address", printer_bt_address);
            returnIntent.putExtra("id_printer_brand", GetPrinterBrand(printer_brands.getSelectedItem().toString()));
            returnIntent.putExtra("id_paper_type", GetPaperType(printer_paper.getSelectedItem().toString()));
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }catch (Exception e){
            Log.e("insert_error",e.getMessage());
        }
        DB.close();
    }

    /**
     * Writes the same columns as addPrinter, but as an update of the row with id_printer. It
     * finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void editPrinter(){
        AppDatabaseHelper DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("id_printer_brand", GetPrinterBrandID(printer_brands.getSelectedItem().toString()));
            cv.put("id_paper_type", GetPaperTypeID(printer_paper.getSelectedItem().toString()));
            cv.put("name", printer_name.getText().toString());
            cv.put("hardware", printer_hardware.getText().toString());
            cv.put("address", printer_bt_address);
            cv.put("uuid", printer_bt_uuid);
            SQLiteDatabase db = DB.getWritableDatabase();
            long r = db.update("cnpr_printers", cv, " id = ? ", new String[]{id_printer});
            // r is the number of rows updated, which is 0 when no row has that id.
            Log.e("UPDATE",":"+r);
            finish();
        }catch (Exception e){
            Log.e("update_error",e.getMessage());
        }
        DB.close();
    }

    /**
     * The subqueries turn the stored brand and paper ids back into labels, which are then matched
     * against the spinner adapters. A label that is not found leaves its spinner on the prompt at
     * index 0.
     */
    public void loadPrinterInfo(){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT name, hardware, address, uuid," +
                    "(SELECT brand from sys_printer_brand where id = id_printer_brand) as brand, " +
                    "(SELECT paper_type from sys_paper_type where id = id_paper_type) as paper " +
                    "from cnpr_printers where id = ?", new String[]{id_printer});
            if(cur.moveToFirst()){
                do {
                    printer_name.setText(cur.getString(0));
                    printer_hardware.setText(cur.getString(1));

                    // These static fields are what the save, test and onCreate connection attempts
                    // use for an existing record.
                    printer_bt_address = cur.getString(2);
                    printer_bt_uuid = cur.getString(3);

                    // The loop does not stop at the first hit, so if labels repeat, the last
                    // matching index is selected.
                    for (int x = 0; x < printer_brands.getAdapter().getCount(); x++) {
                        if (printer_brands.getAdapter().getItem(x).toString().equals(cur.getString(4))) {
                            printer_brands.setSelection(x);
                        }
                    }
                    for (int x = 0; x < printer_paper.getAdapter().getCount(); x++) {
                        if (printer_paper.getAdapter().getItem(x).toString().equals(cur.getString(5))) {
                            printer_paper.setSelection(x);
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }catch (Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an address extra are ignored. The static fields are cleared first, so a
        // failed connection leaves them empty, and the hardware text below is set to "".
        if(data != null && data.hasExtra("address")) {
            printer_bt_address = "";
            printer_bt_name = "";
            printer_bt_uuid = "";
            Log.e("CONNECT_PRINTER_2", ""+data.getStringExtra("name")+" = "+data.getStringExtra("address")+" = "+data.getStringExtra("uuid"));
            // The new device is kept only if connect succeeds with the returned address and uuid.
            if (printer.connect(data.getStringExtra("address"), data.getStringExtra("uuid"))) {
                btn_printer_test.setEnabled(true);
                printer_bt_address = data.getStringExtra("address");
                printer_bt_name = data.getStringExtra("name");
                printer_bt_uuid = data.getStringExtra("uuid");
            }else{
                btn_printer_test.setEnabled(false);
                Toast.makeText(this,"No se pudo conectar la impresora "+data.getStringExtra("name")+" "+data.getStringExtra("address")+" "+data.getStringExtra("uuid"),Toast.LENGTH_SHORT).show();
            }
            // Shows the connected device's name, or an empty string if the connection failed. Save
            // then reports the field as required.
            printer_hardware.setText(printer_bt_name);
        }
    }

    public void searchForPrinter(){
    }
}
