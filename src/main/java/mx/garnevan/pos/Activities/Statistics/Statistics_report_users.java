/*
 * Reads the same date range and user extras as the sales report and sets up the toolbar, with the
 * navigation button closing the activity and the title taken from the menu_clients string. The
 * filters are only stored; no query or table is built here.
 */
package mx.garnevan.pos.Activities.Statistics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.util.AppDatabaseHelper;

import java.util.Set;

import mx.garnevan.pos.R;

public class Statistics_report_users extends BaseActivity {

    private int mYear, mMonth, mDay;
    public EditText selectDate1;
    public EditText selectDate2;
    public Context current_context;
    public String TAG = "Statistics_report_users";
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    public String id_user_owner = "";
    public Menu top_menu;
    private AppDatabaseHelper DB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_report);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            // Only the three known keys are copied into fields; every other extra is just logged.
            for (String key : keys) {
                Log.e("filter", key + " " + extras.get(key).toString());
                if (key.equals("filter_date_selected1")) {
                    this.filter_date_selected1 = extras.get(key).toString();
                } else if (key.equals("filter_date_selected2")) {
                    this.filter_date_selected2 = extras.get(key).toString();
                } else if (key.equals("id_user_owner")) {
                    this.id_user_owner = extras.get(key).toString();
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }

        current_context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title is set on the toolbar after it has become the support action bar.
        toolbar.setTitle(getString(R.string.menu_clients));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
