/*
 * Manages the current company's working-hour slots in cnpr_company_workinghours. It lists active
 * rows ordered by weekday and start time, and adds or edits a slot through a dialog with a weekday
 * spinner and two time fields set by TimePickerDialog. Deleting sets active to 0, and every read
 * filters on active = 1, so the slot drops out of the list. notesList is shared with the adapter
 * and refilled in place. dialog_add holds the open edit dialog so that the delete confirmation can
 * close it too. Menu item 0 opens the add dialog, and it is hidden when the user lacks the
 * setting_store_workinghours permission.
 */
package mx.garnevan.pos.Activities.Settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import validation.FieldValidator;
import ui.RecyclerViewUtils;

import app.adapters.WorkingHoursAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import app.models.WorkingHour;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.R;

public class Settings_workinghours_edit extends AppCompatActivity {

    public static String TAG = "Settings_workinghours_edit";
    /**
     * Starts true and is set to false in onCreateOptionsMenu when the permission check fails.
     */
    public Boolean edit = true;
    private AppDatabaseHelper DB;
    public RecyclerView recycler_account;
    /**
     * The adapter gets this same list object, so loadWorkingHour clears and refills it rather than
     * replacing it.
     */
    private List<WorkingHour> notesList = new ArrayList<>();
    public Menu top_menu;
    private WorkingHoursAdapter mAdapter;
    /**
     * Holds the add/edit dialog so deleteWorkingHour can dismiss it after confirming.
     */
    public AlertDialog dialog_add;

    // True when the start time is before the end time (both "HH:mm")
    private boolean checktimings(String Start, String End) {
        // Parsing with only hours and minutes puts both times on the same date. So "09:00" to
        // "18:30" is true, while "22:00" to "02:00" (past midnight) and equal times are false.
        // Unparseable text is logged and also gives false.
        SimpleDateFormat s_f = new SimpleDateFormat("HH:mm");
        try {
            Date d_startdate = s_f.parse(Start);
            Date d_enddate = s_f.parse(End);
            if(d_startdate.before(d_enddate)) { return true; }
        } catch (Exception e) { Log.e(TAG + "_ERROR", "checktimings:" + e.getMessage()); return false; }
        return false;
    }

    /**
     * Asks for confirmation, then sets active to 0 on the row instead of deleting it. The row
     * stays in the table but every read here skips it.
     */
    private void deleteWorkingHour(final String workingHour_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Settings_workinghours_edit.this);
        builder.setTitle(getString(R.string.btn_delete));
        builder.setMessage(getString(R.string.btn_delete_confirm));

        builder.setPositiveButton(getString(R.string.btn_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This local helper shadows the DB field, so the field is left unchanged.
                        AppDatabaseHelper DB = new AppDatabaseHelper(getApplicationContext());
                        DB.open();
                        try {
                            SQLiteDatabase db = DB.getWritableDatabase();

                            ContentValues con_registro = new ContentValues();
                            con_registro.put("active", 0);
                            DB.update("cnpr_company_workinghours", " id = '" + workingHour_id + "' ", con_registro);

                            dialog.dismiss();
                            // Closes the edit dialog as well, so the user goes straight back to
                            // the refreshed list. This needs dialog_add to be set, which
                            // addWorkingHour does before wiring the delete button.
                            dialog_add.dismiss();
                            loadWorkingHour();
                        } catch (Exception ex) {
                            Log.e("update_error", ex.getMessage());
                        }
                        DB.close();

                    }
                }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns an empty WorkingHour when no active row of this company has the id or the query
     * fails. If more than one row matched, the loop would keep the last one.
     */
    private WorkingHour getWorkingHour(String id_) {
        WorkingHour rget = new WorkingHour();
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase dba = DB.getWritableDatabase();
            final Cursor cursor = dba.rawQuery("SELECT id, day_number, hour_start, hour_end from cnpr_company_workinghours WHERE id_company = '" + SessionManager.getValue(this,"cid") + "' AND active = 1 AND id = '" + id_ + "' ORDER BY day_number ASC, hour_start ASC;", null);
            if (cursor.moveToFirst()){
                do {
                    rget = new WorkingHour(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception cursorException) {
            Log.e(TAG + "_ERROR", cursorException.getMessage());
        }
        DB.close();

        return rget;
    }

    /**
     * The query matches the one in getWorkingHour, minus the id filter. On an exception the list
     * keeps the rows added so far, and the adapter is still notified.
     */
    private void loadWorkingHour() {

        DB = new AppDatabaseHelper(this);
        DB.open();
        notesList.clear(); //clean old data
        try {
            SQLiteDatabase dba = DB.getWritableDatabase();
            final Cursor cursor = dba.rawQuery("SELECT id, day_number, hour_start, hour_end from cnpr_company_workinghours WHERE id_company = '" + SessionManager.getValue(this,"cid") + "' AND active = 1 ORDER BY day_number ASC, hour_start ASC;", null);
            if (cursor.moveToFirst()){
                do {
                    WorkingHour wh = new WorkingHour(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                    notesList.add(wh);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception cursorException) {
            Log.e(TAG + "_ERROR", cursorException.getMessage());
        }
        DB.close();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An empty wh_id means add mode, with an empty WorkingHour. Any other id loads that row, and
     * the row's id, not wh_id, decides later whether saving inserts or updates.
     */
    public void addWorkingHour(String wh_id) {
        WorkingHour empty_hour = new WorkingHour();
        final WorkingHour workinghour = !wh_id.equals("") ? getWorkingHour(wh_id) : empty_hour;

        AlertDialog.Builder dialog_ = new AlertDialog.Builder(Settings_workinghours_edit.this);
        if (wh_id.equals("")) {
            dialog_.setTitle("Agregar horario de servicio");
        } else {
            dialog_.setTitle("Editar horario de servicio");
        }

        LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);

        final Spinner spinner_workinghours = new Spinner(this);
        spinner_workinghours.setGravity(Gravity.TOP | Gravity.LEFT);
        spinner_workinghours.setHorizontalScrollBarEnabled(false);
        spinner_workinghours.setVisibility(View.VISIBLE);
        android.widget.LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 50, 0, 50);
        spinner_workinghours.setLayoutParams(params);
        String[] days = { "Lunes","Martes", "Miércoles","Jueves", "Viernes", "Sábado","Domingo"};
        ArrayAdapter<String> adaptador=new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, days);
        spinner_workinghours.setAdapter(adaptador);
        // day_number is 1-based and the days array starts with Monday. For example, day_number 3
        // selects index 2, "Miércoles", and saving adds 1 back.
        spinner_workinghours.setSelection(workinghour.getDay_number() - 1);
        layout.addView(spinner_workinghours);

        LinearLayout.LayoutParams params_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_.setMargins(32, 20, 32, 0);
        TextView hour_start = new TextView(this);
        hour_start.setSingleLine();
        hour_start.setText("Hora apertura");
        hour_start.setLayoutParams(params_);
        layout.addView(hour_start);

        final EditText input_start = new EditText(this);
        input_start.setInputType(InputType.TYPE_CLASS_DATETIME);
        // Not focusable but clickable, so no keyboard opens and a tap launches the time picker.
        // The text can only come from the picker or the stored row.
        input_start.setFocusable(false);
        input_start.setClickable(true);
        input_start.setText(workinghour.getHour_start());
        input_start.setLayoutParams(params_);
        input_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                int hour = 0;
                int minute = 0;

                //Set defaults from text
                if (!FieldValidator.isEmpty(input_start, "")) {
                    String hour_st = input_start.getText().toString();
                    final String[] hour_st_split = hour_st.split(":");
                    // Expects "HH:mm": "08:05" gives hour 8 and minute 5. An empty field starts
                    // the picker at the current time instead.
                    hour = Integer.valueOf(hour_st_split[0]);
                    minute = Integer.valueOf(hour_st_split[1]);
                } else {
                    Calendar c = Calendar.getInstance();
                    hour = c.get(c.HOUR_OF_DAY);
                    minute = c.get(c.MINUTE);
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // The picker is in 12-hour mode (false above), but it reports 24-hour
                        // values. These are zero-padded, so 2:07 PM is written as "14:07", which
                        // keeps the "HH:mm" form this parsing expects.
                        input_start.setText(new StringBuilder().append(String.format("%02d", hour)).append(":").append(String.format("%02d", minute)).toString());
                    }
                }, hour, minute, false);
                timePickerDialog.show();
            }
        });
        layout.addView(input_start);

        TextView hour_end = new TextView(this);
        hour_end.setSingleLine();
        hour_end.setText("Hora cierre");
        hour_end.setLayoutParams(params_);
        layout.addView(hour_end);

        final EditText input_end = new EditText(this);
        input_end.setInputType(InputType.TYPE_CLASS_DATETIME);
        input_end.setFocusable(false);
        input_end.setClickable(true);
        input_end.setText(workinghour.getHour_end());
        input_end.setLayoutParams(params_);
        input_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                int hour = 0;
                int minute = 0;

                //Set defaults from text
                if (!FieldValidator.isEmpty(input_end, "")) {
                    String hour_st = input_end.getText().toString();
                    final String[] hour_st_split = hour_st.split(":");
                    hour = Integer.valueOf(hour_st_split[0]);
                    minute = Integer.valueOf(hour_st_split[1]);
                } else {
                    Calendar c = Calendar.getInstance();
                    hour = c.get(c.HOUR_OF_DAY);
                    minute = c.get(c.MINUTE);
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        input_end.setText(new StringBuilder().append(String.format("%02d", hour)).append(":").append(String.format("%02d", minute)).toString());
                    }
                }, hour, minute, false);
                timePickerDialog.show();
            }
        });
        layout.addView(input_end);

        dialog_.setView(layout);
        // The null listener is replaced after show() with a View listener. That lets a failed
        // check keep the dialog open with the field errors showing, where the default handler
        // would dismiss it.
        dialog_.setPositiveButton(getString(R.string.btn_add), null);
        // The delete button exists only when editing a stored row. Its listener below uses the
        // same test.
        if (!workinghour.getId().equals("")) {
            dialog_.setNeutralButton(getString(R.string.btn_delete), null);
        }
        dialog_.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog_add = dialog_.create();
        dialog_add.show();

        dialog_add.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                input_start.setError(null);
                input_end.setError(null);

                // Clears old errors first, then flags only the first empty field: start before
                // end.
                if (FieldValidator.isEmpty(input_start, "")) {
                    input_start.setError(getString(R.string.error_field_required)); return;
                } else if (FieldValidator.isEmpty(input_end, "")) {
                    input_end.setError(getString(R.string.error_field_required)); return;
                }

                ContentValues registro = new ContentValues();
                // Spinner positions 0–6 become day numbers 1–7.
                registro.put("day_number", spinner_workinghours.getSelectedItemPosition() + 1);
                registro.put("hour_start", input_start.getText().toString());
                registro.put("hour_end", input_end.getText().toString());
                registro.put("active", "1");
                String result = "";
                // id_company is set only on insert. An update keeps the row's existing company.
                if (workinghour.getId().equals("")) {
                    registro.put("id_company", String.valueOf(SessionManager.getValue(Settings_workinghours_edit.this, "cid")));
                    result = DB.insert("cnpr_company_workinghours", registro);
                } else {
                    result = String.valueOf(DB.update("cnpr_company_workinghours", " id = '" + workinghour.getId() + "' ", registro));
                }
                DB.close();
                Log.e("DAY_SELECTED", ":" + spinner_workinghours.getSelectedItemPosition() + " INSERT " + result);

                // Dismissed only after the write, then the list is reloaded from the table.
                dialog_add.dismiss();
                loadWorkingHour();
            }
        });

        if (!workinghour.getId().equals("")) {
            dialog_add.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteWorkingHour(workinghour.getId());
                }
            });
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_workinghours_edit);

        recycler_account = (RecyclerView) findViewById(R.id.recycler_account);
        // The adapter is created before loadWorkingHour runs, since that method notifies it.
        mAdapter = new WorkingHoursAdapter(notesList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setupRecycler(recycler_account);
        recycler_account.setAdapter(mAdapter);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Horario de servicio");


        loadWorkingHour();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic, menu);
        this.top_menu = menu;

        if (!AppUtils.hasPermission(this,"setting_store_workinghours"))
        {
            // The add item is hidden without the permission, but its listener is still attached
            // below.
            this.top_menu.getItem(0).setVisible(false);
            edit = false;
        }

        this.top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                addWorkingHour("");
                return false;
            }
        });

        return true;
    }
}
