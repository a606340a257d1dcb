/*
 * Lets the user choose a transaction filter type and a date range, then returns both to the
 * calling activity as its result. The starting values arrive as intent extras and are shown as
 * checked radio buttons and date texts. Each radio click, and each date picked in a dialog,
 * rewrites the four filter_* string fields, and the apply button copies those fields into the
 * result intent. When AppUtils.getSuscription equals AppUtils.default_suscription, the week and
 * month options are hidden, the cash-closing type opens the upgrade screen instead, and the custom
 * date panel stays hidden. Every date is held as a "yyyy-MM-dd" string.
 */
package mx.garnevan.pos.Activities.Transactions;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.R;

/**
 * Also acts as the click listener for the two date fields, so onClick below only ever receives
 * selectDate1 or selectDate2.
 */
public class Transactions_filter extends BaseActivity implements View.OnClickListener {
    public String 		TAG = "Transactions_filter";
    public Context 		current_context;
    public Menu 		top_menu;
    public EditText 	selectDate1, selectDate2;
    /**
     * Type code as a string: "1" ticket, "2" client, "3" category, "4" product, "5" cash closing,
     * matching the radio mapping below; empty leaves no type button checked.
     */
    public String       filter_type_selected    	= "";
    /**
     * Date code as a string: "1" today, "2" yesterday, "3" week, "4" month, "5" custom range.
     */
    public String       filter_date_selected    	= "";
    /**
     * Start date of the range as "yyyy-MM-dd"; an empty string means no date has been chosen yet.
     */
    public String       filter_date_selected1    	= "";
    /**
     * End date of the range, in the same format as filter_date_selected1.
     */
    public String       filter_date_selected2    	= "";
    private AppDatabaseHelper DB;
    /**
     * Refilled with the current date each time onClick opens a picker, and used only as that
     * picker's initial date.
     */
    private int mYear, mMonth, mDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftransactions_filter);

        //region Intent Extras
        Bundle extras = getIntent().getExtras();
        // Keys other than the four filter keys are logged but otherwise ignored, so missing keys
        // keep the empty defaults above.
        if(extras != null){
            for (String key: extras.keySet()){
                // Every extra is logged under the tag "filter", whether or not it is one of the
                // recognised keys.
                Log.e ("filter", key + " " + extras.get(key).toString());
                if(key.equals("filter_type_selected")){
                    filter_type_selected = extras.get(key).toString();
                }else if (key.equals("filter_date_selected")){
                    filter_date_selected = extras.get(key).toString();
                }else if (key.equals("filter_date_selected1")){
                    filter_date_selected1 = extras.get(key).toString();
                }else if (key.equals("filter_date_selected2")){
                    filter_date_selected2 = extras.get(key).toString();
                }
            }
        }else Log.e(TAG, "BUNDLE IS NULL");
        //endregion

        //region General
        current_context 	= this;
        final Toolbar mToolbar 	= findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ((Toolbar) mToolbar).setNavigationOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {finish();}});
        setTitle(getString(R.string.transaction_filter));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectDate1 	= findViewById(R.id.selectDate1);
        // Both date fields share the activity's onClick, which opens a DatePickerDialog.
        selectDate1.setOnClickListener(this);
        selectDate2 	= findViewById(R.id.selectDate2);
        selectDate2.setOnClickListener(this);
        //endregion

        //region Filter Types
        final LinearLayout filter_date = (LinearLayout) findViewById(R.id.filter_date);
        final RadioButton filter_type_ticket = (RadioButton) findViewById(R.id.filter_type_ticket);
        final RadioButton filter_type_client = (RadioButton) findViewById(R.id.filter_type_client);
        final RadioButton filter_type_cashclosing = (RadioButton) findViewById(R.id.filter_type_cashclosing);
        final RadioButton filter_type_category = (RadioButton) findViewById(R.id.filter_type_category);
        final RadioButton filter_type_product = (RadioButton) findViewById(R.id.filter_type_product);
        // Restores the incoming type; an empty or unknown code leaves every type button unchecked.
        switch (filter_type_selected) {
            case "1":
                filter_type_ticket.setChecked(true);
                break;
            case "2":
                filter_type_client.setChecked(true);
                break;
            case "3":
                filter_type_category.setChecked(true);
                break;
            case "4":
                filter_type_product.setChecked(true);
                break;
            case "5":
                filter_type_cashclosing.setChecked(true);
                break;
        }
        // Type clicks only record the code; nothing is returned until the apply button is pressed.
        filter_type_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_type_selected = "1";
            }
        });
        filter_type_client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_type_selected = "2";
            }
        });
        filter_type_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_type_selected = "3";
            }
        });
        filter_type_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_type_selected = "4";
            }
        });
        filter_type_cashclosing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under the default subscription, the upgrade screen opens and the radio selection
                // is rolled back: cash closing is unchecked and the button for the previous code
                // is rechecked. filter_type_selected itself is left unchanged. If the previous
                // code was empty, no button ends up checked.
                if (AppUtils.getSuscription(getApplicationContext()).equals(AppUtils.default_suscription)){
                    Intent intent = new Intent(Transactions_filter.this, Suscription_upgrade_free_pro.class);
                    startActivityForResult(intent, AppUtils.request_subscription_change);
                    filter_type_cashclosing.setChecked(false);
                    switch (filter_type_selected) {
                        case "1":
                            filter_type_ticket.setChecked(true);
                            break;
                        case "2":
                            filter_type_client.setChecked(true);
                            break;
                        case "3":
                            filter_type_category.setChecked(true);
                            break;
                        case "4":
                            filter_type_product.setChecked(true);
                            break;
                    }
                } else {
                    filter_type_selected = "5";
                }
            }
        });
        //endregion

        //region Filter Date
        final RadioButton filter_date_today = (RadioButton) findViewById(R.id.filter_date_today);
        final RadioButton filter_date_yesterday = (RadioButton) findViewById(R.id.filter_date_yesterday);
        final RadioButton filter_date_week = (RadioButton) findViewById(R.id.filter_date_week);
        final RadioButton filter_date_month = (RadioButton) findViewById(R.id.filter_date_month);
        final RadioButton filter_date_other = (RadioButton) findViewById(R.id.filter_date_other);
        // With the default subscription only today, yesterday and the custom option remain
        // visible.
        if (AppUtils.getSuscription(getApplicationContext()).equals(AppUtils.default_suscription)){
            filter_date_week.setVisibility(View.GONE);
            filter_date_month.setVisibility(View.GONE);
        }
        // Restores the incoming date choice. The week and month buttons can still be checked here
        // even while hidden.
        switch (filter_date_selected) {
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
                filter_date_other.setChecked(true);
                break;
        }
        // Today sets both ends of the range to the same date and hides the custom date panel.
        filter_date_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected = "1";
                filter_date.setVisibility(View.GONE);
                String datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate1.setText(datetime);
                selectDate2.setText(datetime);
                filter_date_selected1 = datetime;
                filter_date_selected2 = datetime;
            }
        });
        // Today is formatted, parsed back into a Calendar at midnight, and moved back one day.
        // Calendar.add carries into the larger fields, so the first of a month becomes the last
        // day of the previous month, and the first day of a year becomes the last day of the
        // previous year. On a parse failure the fields keep their old values.
        filter_date_yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected = "2";
                filter_date.setVisibility(View.GONE);
                String datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(out.parse(datetime.toString()));
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    String output = out.format(new Date(cal.getTimeInMillis()));
                    selectDate1.setText(output);
                    selectDate2.setText(output);
                    filter_date_selected1 = output;
                    filter_date_selected2 = output;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // The range ends today and starts 6 days earlier, so it covers seven calendar days
        // including today. The end date is set before the parse, so a parse failure would update
        // only the end.
        filter_date_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected = "3";
                filter_date.setVisibility(View.GONE);
                String datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate2.setText(datetime);
                filter_date_selected2 = datetime;
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(out.parse(datetime.toString()));
                    cal.add(Calendar.DAY_OF_YEAR, -6);
                    String output = out.format(new Date(cal.getTimeInMillis()));
                    selectDate1.setText(output);
                    filter_date_selected1 = output;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Uses the same pattern as the week option but goes back 30 days, so the range covers 31
        // calendar days including today, whatever the month's length.
        filter_date_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date_selected = "4";
                filter_date.setVisibility(View.GONE);
                String datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                selectDate2.setText(datetime);
                filter_date_selected2 = datetime;
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(out.parse(datetime.toString()));
                    cal.add(Calendar.DAY_OF_YEAR, -30);
                    String output = out.format(new Date(cal.getTimeInMillis()));
                    selectDate1.setText(output);
                    filter_date_selected1 = output;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Custom range clears both dates, so the user has to pick them with the date fields before
        // applying.
        filter_date_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_date.setVisibility(View.VISIBLE);
                filter_date_selected = "5";
                selectDate1.setText("");
                selectDate2.setText("");
                filter_date_selected1 = "";
                filter_date_selected2 = "";
                //region Check subscription
                if (AppUtils.getSuscription(getApplicationContext()).equals(AppUtils.default_suscription)){
                    filter_date.setVisibility(View.GONE);
                }
                //endregion
            }
        });
        String datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Sets the panel's initial visibility to match the incoming code: it is shown only for a
        // custom range and only outside the default subscription.
        if (filter_date_selected.equals("5")){
            if (!AppUtils.getSuscription(getApplicationContext()).equals(AppUtils.default_suscription)){
                filter_date.setVisibility(View.VISIBLE);
            }
        }else {
            filter_date.setVisibility(View.GONE);
        }
        //endregion

        Button btn_filter_apply = findViewById(R.id.btn_filter_apply);
        // Returns the current field values under the keys filter_type, filter_date, filter_date1
        // and filter_date2. Any of these values may be an empty string.
        btn_filter_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //region Return the selected filter
                Intent intent = new Intent();
                intent.putExtra("filter_type", filter_type_selected);
                intent.putExtra("filter_date", filter_date_selected);
                intent.putExtra("filter_date1", filter_date_selected1);
                intent.putExtra("filter_date2", filter_date_selected2);
                setResult(Activity.RESULT_OK, intent);
                finish();
                //endregion
            }
        });
        // Shows the incoming dates. This runs after the listeners are set, so setting the text
        // here triggers none of the date logic above.
        selectDate1.setText(filter_date_selected1);
        selectDate2.setText(filter_date_selected2);
    }

    /**
     * The picker always opens on the current date, not on the date already in the field. The
     * chosen date is written zero-padded, with monthOfYear shifted from DatePicker's zero-based
     * month: month index 0 and day 5 give "-01-05". selectDate1 updates the start date, and any
     * other view updates the end date. The start is never checked against the end.
     */
    @Override
    public void onClick(final View view) {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view1, int year, int monthOfYear, int dayOfMonth) {
                        ((EditText) view).setText(new StringBuilder().append(String.format("%04d", year)).append("-").append(String.format("%02d", monthOfYear + 1)).append("-").append(String.format("%02d", dayOfMonth)).toString());
                        if (view == selectDate1){
                            filter_date_selected1 = new StringBuilder().append(String.format("%04d", year)).append("-")
                                    .append(String.format("%02d", monthOfYear + 1)).append("-").append(String.format("%02d", dayOfMonth)).toString();
                        }else{
                            filter_date_selected2 = new StringBuilder().append(String.format("%04d", year)).append("-")
                                    .append(String.format("%02d", monthOfYear + 1)).append("-").append(String.format("%02d", dayOfMonth)).toString();
                        }
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }
}
