package mx.garnevan.pos.Activities.Settings;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.PrinterListAdapter;
import app.models.Printer;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import mx.garnevan.pos.R;

/**
 * Lists the printers configured by the session user (cnpr_printers, the same rows the ticket and
 * cash-closing screens print to). Tapping a row opens Settings_printer_edit with "id_printer"
 * (PrinterListAdapter); the add button opens it with no extras, in add mode. Both come back with
 * request_printer_add, and the list is reloaded then.
 * Started from the settings menu ("printer", SettingsMenuAdapter) with no extras.
 */
public class Settings_printer_list extends AppCompatActivity {

    public static String TAG = "Settings_printer_list";
    public RecyclerView recycler_printer_list;
    public TextView printer_list_empty;
    private PrinterListAdapter mAdapter;
    private List<Printer> printerList = new ArrayList<>();
    private AppDatabaseHelper DB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_printer_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_printer);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        printer_list_empty = findViewById(R.id.printer_list_empty);
        recycler_printer_list = findViewById(R.id.recycler_printer_list);
        mAdapter = new PrinterListAdapter(printerList);
        recycler_printer_list.setLayoutManager(new LinearLayoutManager(this));
        recycler_printer_list.setAdapter(mAdapter);

        Button btn_printer_add = findViewById(R.id.btn_printer_add);
        btn_printer_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings_printer_list.this, Settings_printer_edit.class);
                startActivityForResult(intent, AppUtils.request_printer_add);
            }
        });

        loadPrinters();
    }

    /**
     * Reads the session user's printers with their brand and paper labels, ordered by name, the
     * same way Transactions_ticket lists them.
     */
    public void loadPrinters() {
        printerList.clear();
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT id, name, (SELECT brand from sys_printer_brand where id = id_printer_brand) as brand, (SELECT paper_type from sys_paper_type where id = id_paper_type) as paper, address, uuid, (SELECT script from sys_printer_brand where id = id_printer_brand) as script, (SELECT size from sys_paper_type where id = id_paper_type) as size from cnpr_printers where id_user = ? ORDER BY lower(name) ASC;",
                    new String[]{String.valueOf(SessionManager.getValue(this, "uid"))});
            if (c.moveToFirst()) {
                do {
                    printerList.add(new Printer(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "loadPrinters: " + e.getMessage());
        }
        DB.close();
        mAdapter.notifyDataSetChanged();
        printer_list_empty.setVisibility(printerList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings_printer_edit sets a result only when it adds; an edit or a delete just closes
        // it, so the list is reloaded whatever the result.
        if (requestCode == AppUtils.request_printer_add) {
            loadPrinters();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
