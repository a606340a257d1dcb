/*
 * Lets the user choose a date range for statistics and hands it back to the calling screen as a
 * result. onCreate reads the incoming extras into the filter fields, checks the matching radio
 * button, and gives each button a listener. Each preset button writes a fixed range into the
 * fields. The custom option "5" reveals two date fields, and tapping either one goes through
 * onClick to a date picker. The apply button checks the custom range is complete, then returns the
 * preset code and both dates through setResult and finishes.
 */
package mx.garnevan.pos.Activities.Statistics;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mx.garnevan.pos.R;

public class Statistics_date_select extends BaseActivity implements OnClickListener {

    public Menu top_menu;
    public Context current_context;
    public String TAG = "Transactions_filter";
    /**
     * Preset code "1" to "5" (today, yesterday, week, month, custom); the apply button treats "5"
     * specially, and an empty value matches no radio button.
     */
    public String filter_type_selected = "";
    /**
     * Start and end of the range as yyyy-MM-dd strings; the empty string means not chosen, which
     * the apply button rejects only for the custom option.
     */
    public String filter_date_selected = "";
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    public EditText selectDate1, selectDate2;
    /**
     * Today's date, used only to open the picker; mMonth is zero-based, as Calendar and DatePicker
     * both count months from 0.
     */
    private int mYear, mMonth, mDay;
    private AppDatabaseHelper DB;



    // Opens a date picker and writes the chosen date (yyyy-MM-dd) into the clicked field
    @Override
    public void onClick(final View view) {
            // The picker always opens on today, whatever date the field already shows.
            final Calendar dt1 = Calendar.getInstance();
            mYear = dt1.get(Calendar.YEAR);
            mMonth = dt1.get(Calendar.MONTH);
            mDay = dt1.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePick= new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    EditText text = (EditText)view;
                    // month + 1 turns the picker's zero-based month into a calendar month, so
                    // month 0 and day 9 become "-01-09"; the year is padded to four digits.
                    text.setText(new StringBuilder().append(String.format("%04d",year)).append("-").append(String.format("%02d",month + 1)).append("-").append(String.format("%02d",day)).toString());
                    // Compared by identity; any view other than selectDate1 sets the end date, so
                    // this handler only suits the two date fields.
                    if(view==selectDate1)
                        filter_date_selected1=new StringBuilder().append(String.format("%04d",year)).append("-").append(String.format("%02d",month + 1)).append("-").append(String.format("%02d",day)).toString();
                    else
                        filter_date_selected2=new StringBuilder().append(String.format("%04d",year)).append("-").append(String.format("%02d",month + 1)).append("-").append(String.format("%02d",day)).toString();

                }
            }, mYear, mMonth, mDay);

            datePick.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_date_select);

        // The caller's extras prefill the filter so the screen reopens on the range chosen
        // earlier; keys other than the four checked below are only logged.
        Bundle extras=getIntent().getExtras();
        if(extras !=null)
        {
            for(String key:extras.keySet())
            {
                // Every extra is logged with its value, which calls toString on each stored value.
                Log.e( "filter",key + " " + extras.get(key).toString());
                if(key.equals("filter_type_selected"))
                {
                    filter_type_selected= extras.get(key).toString();
                }
                else if(key.equals("filter_date_selected"))
                {
                    filter_date_selected = extras.get(key).toString();
                }
                else if(key.equals("filter_date_selected1"))
                {
                    filter_date_selected1 = extras.get(key).toString();
                }else if(key.equals("filter_date_selected2"))
                {
                    filter_date_selected2 = extras.get(key).toString();
                }

            }
        }
        else {
            Log.e(TAG,"BUNDLE IS NULL");
        }


        // Kept as a field so code outside onCreate can reach this activity as a Context.
        current_context=this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow finishes without setResult, so the caller sees no filter result.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.transaction_filter));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final LinearLayout filter_date_other=(LinearLayout)findViewById(R.id.filter_date);
        final RadioButton filter_date_today=(RadioButton)findViewById(R.id.filter_date_today);
        final RadioButton filter_date_yesterday=(RadioButton)findViewById(R.id.filter_date_yesterday);
        final RadioButton filter_date_week=(RadioButton)findViewById(R.id.filter_date_week);
        final RadioButton filter_date_month=(RadioButton)findViewById(R.id.filter_date_month);
        final RadioButton filter_date_other_btn=(RadioButton)findViewById(R.id.filter_date_other);

        selectDate1 = (EditText) findViewById(R.id.selectDate1);
        selectDate1.setOnClickListener(this);
        selectDate2 = (EditText) findViewById(R.id.selectDate2);
        selectDate2.setOnClickListener(this);

        // Without the full-statistics permission, only the today and yesterday options stay
        // visible.
        if(!AppUtils.hasPermission(this,"menu_statistics_full")) {
            filter_date_week.setVisibility(View.GONE);
            filter_date_month.setVisibility(View.GONE);
            filter_date_other_btn.setVisibility(View.GONE);
        }

        // setChecked does not fire the click listeners set below, so this only marks the button
        // and leaves the stored dates as received.
        switch (this.filter_date_selected) {
            case "1":
                filter_date_today.setChecked(true);
                break;
            case "2":
                filter_date_yesterday.setChecked(true);
                break;
            case "3":
                filter_date_week.setChecked(true);
                break;
            case "4":
                filter_date_month.setChecked(true);
                break;
            case "5":
                filter_date_other_btn.setChecked(true);
                break;
        }

        filter_date_today.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected= "1";
                filter_date_other.setVisibility(View.GONE);

                // Today and yesterday both set start and end to one day, so the range covers a
                // single day.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate1.setText(date);
                selectDate2.setText(date);
                filter_date_selected1=date;
                filter_date_selected2=date;
            }
        });

        filter_date_yesterday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected= "2";
                filter_date_other.setVisibility(View.GONE);

                // Today's date is parsed back to midnight, then Calendar subtracts a day, which
                // rolls across month and year boundaries correctly.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                String date2="";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();

                try{
                    c.setTime(sdf.parse(date.toString()));
                    c.add(Calendar.DAY_OF_YEAR, -1);
                    date2 = sdf.format(new Date(c.getTimeInMillis()));
                    selectDate1.setText(date2);
                    selectDate2.setText(date2);
                    filter_date_selected1=date2;
                    filter_date_selected2=date2;
                }catch(ParseException e){
                    e.printStackTrace();
                }
            }
        });

        filter_date_week.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected= "3";
                filter_date_other.setVisibility(View.GONE);

                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate1.setText(date);
                // The end of the range is today, and the start is computed below.
                filter_date_selected2=date;
                String date2="";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();

                try{
                    c.setTime(sdf.parse(date.toString()));
                    // Going back six days gives a seven-day span counting today.
                    c.add(Calendar.DAY_OF_YEAR, -6);
                    date2 = sdf.format(new Date(c.getTimeInMillis()));
                    selectDate2.setText(date2);
                    filter_date_selected1=date2;
                }catch(ParseException e){
                    e.printStackTrace();
                }
            }
        });

        filter_date_month.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected= "4";
                filter_date_other.setVisibility(View.GONE);

                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate1.setText(date);
                // The end of the range is today, and the start is computed below.
                filter_date_selected2=date;
                String date2="";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();

                try{
                    c.setTime(sdf.parse(date.toString()));
                    // A fixed 30 days back, not one calendar month, so the span is 31 days
                    // counting today.
                    c.add(Calendar.DAY_OF_YEAR, -30);
                    date2 = sdf.format(new Date(c.getTimeInMillis()));
                    selectDate2.setText(date2);
                    filter_date_selected1=date2;
                }catch(ParseException e){
                    e.printStackTrace();
                }
            }
        });

        filter_date_other_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_other.setVisibility(View.VISIBLE);
                filter_date_selected= "5";
                // Clearing both dates forces the user to pick each one, because apply rejects an
                // empty date under code "5".
                selectDate1.setText("");
                selectDate2.setText("");
                filter_date_selected1="";
                filter_date_selected2="";
            }
        });


        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Restores the visibility of the custom date fields from the incoming code, since the
        // listeners above run only on clicks.
        if(filter_date_selected.equals("5"))
        {
            filter_date_other.setVisibility(View.VISIBLE);
        }
        else
            filter_date_other.setVisibility(View.GONE); ;

        Button btn_filter_apply =(Button) findViewById(R.id.btn_filter_apply);
        btn_filter_apply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the custom option is checked; any other code, even an empty one, is
                // returned with whatever dates it holds.
                if(filter_date_selected.equals("5")&&(filter_date_selected1.equals("")||filter_date_selected2.equals(""))  ) {
                    Toast.makeText(getApplicationContext(),getString(R.string.error_field_required),Toast.LENGTH_SHORT).show();
                }
                else {

                    // The result keys (filter_date, filter_date1, filter_date2) differ from the
                    // extra keys read in onCreate, so a caller that reopens this screen must map
                    // them back.
                    Intent intent = new Intent();
                    intent.putExtra("filter_date", filter_date_selected);
                    intent.putExtra("filter_date1", filter_date_selected1);
                    intent.putExtra("filter_date2", filter_date_selected2);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Runs last so the date fields show the dates received from the caller; a preset click
        // later overwrites them.
        selectDate1.setText(filter_date_selected1);
        selectDate2.setText(filter_date_selected2);


    }




}
