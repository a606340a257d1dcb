/*
 * Runs a full sync as a chain of runnables on one Handler, each posting the next after splashDelay
 * ms. The chain runs upload, then the paginated download request, then, for each entry in
 * AppUtils.table_paginator, a table header step followed by one request per page, and finally an
 * end step. Page responses are written into the local database with updateOrInsert. pos and
 * current_page carry the position through the chain, and success_response turns "0" on a failure;
 * a thrown error in a table or page step jumps straight to the end step. The end step records the
 * result in the session, opens MainActivity only when next is true, and finishes.
 */
package mx.garnevan.pos.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import app.api.SyncDownPartTask;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;

import mx.garnevan.pos.MainActivity;
import mx.garnevan.pos.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullDownload extends Activity {

    /**
     * 10 ms gap between steps; each step's work runs on the thread that created the Handler when
     * its turn comes.
     */
    private long splashDelay = 10;
    private AppDatabaseHelper DB = null;
    /**
     * full is passed to sync_down_paginator, and next decides whether MainActivity opens at the
     * end; both stay true when their extras are absent.
     */
    public Boolean full = true;
    public Handler updateHandler;
    public TextView sync_down_details;
    public Boolean next = true;
    /**
     * Set on the first onResume so the chain starts only once per instance.
     */
    public Boolean loaded = false;

    public Runnable runnable_upload = new Runnable() {
        @Override
        public void run() {
            // The sync date is stored before the upload is attempted.
            SessionManager.setValue(FullDownload.this, "sync_date", AppUtils.getCurrentDate(true));
            AppUtils.sync_up(FullDownload.this);
            updateHandler.postDelayed(runnable_download, splashDelay);
        }
    };

    public Runnable runnable_download = new Runnable() {
        @Override
        public void run() {
            Log.e("BCloudApi_sync_dpagend",getString(R.string.sync_text_down));
            sync_down_details.setText(getString(R.string.sync_text_down));
            // A false result marks the run as failed, but the chain still continues according to
            // the size of table_paginator.
            if (!AppUtils.sync_down_paginator(FullDownload.this, full)) {
                success_response = "0";
            }
            // With no tables to page through, the chain goes straight to the end step.
            if(AppUtils.table_paginator.size() > 0) {
                updateHandler.postDelayed(runnable_table, splashDelay);
            } else {
                updateHandler.postDelayed(runnable_end, splashDelay);
            }
        }
    };

    public Runnable runnable_table = new Runnable() {
        @Override
        public void run() {
            try {
                // The table name must match a string resource; getIdentifier returns 0 otherwise,
                // getString then throws, and the catch ends the sync as failed.
                String progress = getString(R.string.sync_down_pre) + " " + getString(getResources().getIdentifier(AppUtils.table_paginator.get(pos).getTable_name(),"string",getApplicationContext().getPackageName()));
                Log.e("sync_log", progress + " 0%");
                sync_down_details.setText(progress + " 0%");
                current_page = 1;
                updateHandler.postDelayed(runnable_table_page, splashDelay);
            } catch (Exception e) {
                success_response = "0";
                Log.e("BCloudApi_sync_dpartE2", e.getMessage());
                updateHandler.postDelayed(runnable_end, splashDelay);
            }
        }
    };

    /**
     * pos indexes table_paginator and current_page is the 1-based page within that table; pos only
     * advances in runnable_table_page.
     */
    public int pos = 0;
    public int current_page = 0;

    public Runnable runnable_table_page = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject params = new JSONObject();
                params.put("date", AppUtils.table_paginator.get(pos).getDate());
                params.put("page", current_page);
                params.put("limit", AppUtils.table_paginator.get(pos).getLimit());
                Log.e("table_sync_data_detail", params.toString());
                JSONObject sync_data = new JSONObject();
                sync_data.put(AppUtils.table_paginator.get(pos).getTable_name(), params);
                Log.e("BCloudApi_sync_dpagend", AppUtils.table_paginator.get(pos).getTable_name() + " = " + current_page + " de " + AppUtils.table_paginator.get(pos).getTotal_page());
                // Sends {table_name: {date, page, limit}} and waits with get() until the task
                // hands back the JSON array text.
                JSONArray sync_response = new JSONArray(new SyncDownPartTask(FullDownload.this).execute(true, sync_data).get());
                // Each element names a target table with its rows, so one page request can fill
                // several local tables.
                for (int k = 0; k < sync_response.length(); k++) {
                    Log.e("BCLOUDAPI_SYNC_RESP", AppUtils.table_paginator.get(pos).getTable_name() + ":" + k);
                    JSONObject sync_response_obj = sync_response.getJSONObject(k);
                    String table = sync_response_obj.getString("table_name");
                    JSONArray values = sync_response_obj.getJSONArray("values");
                    // A fresh helper is opened per response element and closed in finally, even if
                    // a row fails.
                    AppDatabaseHelper dbHelper = new AppDatabaseHelper(FullDownload.this);
                    dbHelper.open();
                    try {
                        for(int i = 0; i<values.length(); i++) {
                            dbHelper.updateOrInsert(table, values.getJSONObject(i));
                        }
                    } finally {
                        dbHelper.close();
                    }
                }
                DecimalFormat formatter = new DecimalFormat("#");
                // Example: page 2 of 4 gives 50, and page 1 of 3 gives 33.33..., shown as "33"
                // because the "#" pattern prints no decimals.
                Double p = ((double)current_page/Double.parseDouble(String.valueOf(AppUtils.table_paginator.get(pos).getTotal_page())))*100d;
                String progress = getString(R.string.sync_down_pre) + " " + getString(getResources().getIdentifier(AppUtils.table_paginator.get(pos).getTable_name(),"string",getApplicationContext().getPackageName()));
                Log.e("sync_log", progress + " " + formatter.format(p) + "%");
                sync_down_details.setText(progress + " " +formatter.format(p) + "%");
                // Next page of this table first, then the next table from page 1, then the end
                // step.
                if (current_page + 1 <= AppUtils.table_paginator.get(pos).getTotal_page()) {
                    current_page++; updateHandler.postDelayed(runnable_table_page, splashDelay);
                } else if(pos + 1 < AppUtils.table_paginator.size()) {
                    pos++; current_page = 1; updateHandler.postDelayed(runnable_table, splashDelay);
                } else {
                    updateHandler.postDelayed(runnable_end, splashDelay);
                }
            } catch (Exception e) {
                success_response = "0";
                Log.e("sync_log_epage", e.getMessage());
                updateHandler.postDelayed(runnable_end, splashDelay);
            }
        }
    };

    /**
     * Starts as "1" and only ever changes to "0", so a single failed step marks the whole run.
     */
    public String success_response = "1";


    public Runnable runnable_end = new Runnable() {
        @Override
        public void run() {
            Log.e("sync_log_END", ":" + success_response);
            // Only a successful run updates sync_down_date; a failed one still stores
            // sync_down_success "0".
            if (success_response.equals("1")) {
                SessionManager.setValue(FullDownload.this, "sync_down_date", AppUtils.getCurrentDate(true));
                SessionManager.setValue(FullDownload.this, "sync_down_success", success_response);
            } else {
                SessionManager.setValue(FullDownload.this, "sync_down_success", "0");
            }
            if(next) {
                Intent intent = new Intent(FullDownload.this, MainActivity.class);
                startActivity(intent);
            }
            FullDownload.this.finish();
        }
    };

    /**
     * Creates the Handler on the calling thread and starts the chain with the upload step.
     */
    private void startActivityMainDelay() {
        updateHandler = new Handler();
        Log.e("BCloudApi_sync_dpagend",getString(R.string.sync_text_up));
        sync_down_details.setText(getString(R.string.sync_text_up));
        updateHandler.postDelayed(runnable_upload, splashDelay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_download);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if(key.equals("full")) {
                    // The casts expect Boolean extras; a missing key leaves the field's default.
                    full = (Boolean) extras.get(key);
                } else if(key.equals("next")) {
                    next = (Boolean) extras.get(key);
                }
            }
        }
        if(!next) {
            // When it returns to a caller instead of opening MainActivity, the window background
            // is set to color 0, which is fully transparent.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        // Looked up here, before onResume starts the chain that writes progress into it.
        sync_down_details = (TextView) findViewById(R.id.sync_down_details);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!loaded) {
            loaded = true;
            startActivityMainDelay();
        }
    }
}
