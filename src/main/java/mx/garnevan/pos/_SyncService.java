/*
 * Runs a periodic two-way data sync in the background while the app is in the foreground.
 * onStartCommand starts one Timer that fires findinBackground every AppUtils.sync_seconds. Each
 * tick, if no sync is in progress, stamps sync_date, uploads local changes and waits two seconds.
 * It then asks AppUtils for the list of tables to download and fetches each table page by page,
 * writing rows with updateOrInsert. The fields bussy, pos, current_page and success_response carry
 * one run's state across these calls. runnable_end records the outcome in the session before
 * toggleBusy pauses and clears bussy.
 */
package mx.garnevan.pos;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.api.SyncDownPartTask;

import app.util.AppUtils;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class _SyncService extends Service {
    public String TAG= "_SyncService";
    /**
     * Guards against overlapping runs; set at the start of a run and cleared only by toggleBusy
     * after the closing pause.
     */
    public Boolean bussy= false;
    private Timer scheduler;


    /**
     * Returns true only when a running process with this package's name has foreground importance;
     * a null process list counts as background.
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager= (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            Log.e(TAG+"_app", "isAppOnForeground:");
            return false;
        }

        final String packageName = getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                Log.e(TAG+"_app", "isAppOnForeground:SI");
                return true;
            }
        }
        Log.e(TAG+"_app", "isAppOnForeground:");
        return false;
    }

    public TimerTask findinBackground= new TimerTask() {
        @Override
        public void run() {
            // The whole run below executes on the Timer's single thread, so blocking sleeps and
            // task get() calls stay off the main thread, and the next tick waits until this one
            // returns.
            if (!bussy && isAppOnForeground() ) {
                bussy = true;
                startLogSync();
                if( AppUtils.haveNetworkConnection(getApplicationContext()) ) {
                    // startLogSync set success_response to "0"; it is reset to "1" here so only a
                    // failing later step marks the run failed.
                    success_response = "1";
                    Random random = new Random();
                    // Random id from 0 to 49, used only to tag this run's log lines; -100 marks a
                    // run ended for lack of network.
                    int requestID = random.nextInt(50);
                    Log.e(TAG+"_start", ":"+requestID);
                    uploadInfo(requestID);
                }else {
                    Log.e(TAG + "_err3", "no network connection");
                    runnable_end(-100);
                }

            }
        }
    };


    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"Services is working background");
        // Repeated start commands reuse the existing Timer; the first tick fires at once, later
        // ones at a fixed delay of sync_seconds seconds, and a run that lasts longer pushes the
        // next tick back.
        if (scheduler == null) {
            scheduler = new Timer();
            scheduler.schedule(findinBackground,0,AppUtils.sync_seconds*1000);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance builds its own Timer.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (scheduler != null) {
            // A cancelled Timer cannot be rescheduled, so the field is also cleared.
            scheduler.cancel();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void uploadInfo(int requestID){
        // The download step sits in finally, so it runs even if the two-second sleep is
        // interrupted.
        AppUtils.sync_up(getApplicationContext());
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.e(TAG,"err1:"+e.getMessage());
        } finally {
            downloadInfo(requestID);
        }
    }

    /**
     * Passed to sync_down_paginator on each run; no code in this class changes it.
     */
    public Boolean full = true;
    public void downloadInfo(int requestID){

        // A false result marks the run failed but does not stop it: any tables listed in
        // table_paginator are still downloaded.
        if(!AppUtils.sync_down_paginator(getApplicationContext(),full)) {
            success_response = "0";
        }

        // An empty table list ends the run at once.
        if (AppUtils.table_paginator.size() > 0) {
            runnable_table(requestID);
        }else {
            runnable_end(requestID);
        }
    }

    public int pos = 0;
    public int current_page = 0;
    public String success_response = "1";

    public void startLogSync(){
        // Resets the outcome and the table index before each run; sync_date records the start of
        // the attempt whether or not it succeeds.
        success_response = "0";
        pos = 0;
        SessionManager.setValue(getApplicationContext(), "sync_date", AppUtils.getCurrentDate(true));
    }

    public void runnable_end(int requestID) {

        // On success both the download date and the flag are written; on failure only the flag, so
        // sync_down_date keeps the last successful time.
        if (success_response.equals("1")) {
            SessionManager.setValue(getApplicationContext(), "sync_down_date", AppUtils.getCurrentDate(true));
            SessionManager.setValue(getApplicationContext(), "sync_down_success", success_response );
        } else {
            SessionManager.setValue(getApplicationContext(), "sync_down_success", "0");
        }
        Log.e(TAG + "_end", ":" + requestID + " = " + success_response);
        Log.e(TAG,"----------------------");
        toggleBusy();
    }

    public void runnable_table(final int requestID) {
        try {
            // Each table starts at page 1; pages run from 1 up to getTotal_page.
            current_page = 1;
            runnable_table_page(requestID);
        } catch (Exception e) {
            success_response= "0";
            Log.e("BCloudApi_sync_dpartE2", e.getMessage());
            runnable_end(requestID);
        }
    }

    public  void runnable_table_page(final int requestID) {
        try {
            JSONObject table_sync_data_detail = new JSONObject();
            table_sync_data_detail.put("date", AppUtils.table_paginator.get(pos).getDate());
            table_sync_data_detail.put("page", current_page);
            table_sync_data_detail.put("limit", AppUtils.table_paginator.get(pos).getLimit());
            Log.e("table_sync_data_detail", table_sync_data_detail.toString());

            JSONObject request = new JSONObject();
            request.put(AppUtils.table_paginator.get(pos).getTable_name(), table_sync_data_detail);

            Log.e("BCloudApi_sync_dpagend", AppUtils.table_paginator.get(pos).getTable_name() + " = " + current_page + " de " + AppUtils.table_paginator.get(pos).getTotal_page()  );
            // Blocks the timer thread until the download task returns a JSON array of tables, each
            // with a table_name and a values array.
            JSONArray res_sync_down = new JSONArray(new SyncDownPartTask(getApplicationContext()).execute(true, request).get());

            String table_name;
            JSONArray values;
            AppDatabaseHelper DB;
            for (int i = 0; i < res_sync_down.length(); i++) {
                Log.e("BCLOUDAPI_SYNC_RESP", AppUtils.table_paginator.get(pos).getTable_name() + ":" + i);
                JSONObject _table = res_sync_down.getJSONObject(i);
                table_name = _table.getString("table_name");
                values = _table.getJSONArray("values");

                // A helper is opened per returned table and closed in finally, so a bad row leaves
                // no database open; the outer catch then marks the run failed.
                DB = new AppDatabaseHelper(getApplicationContext());
                DB.open();

                try {
                    for (int j = 0; j < values.length(); j++) {
                        JSONObject item_data = values.getJSONObject(j);
                        DB.updateOrInsert(table_name, item_data);
                    }
                } finally {
                    DB.close();
                }
            }

            DecimalFormat df = new DecimalFormat("#");
            // Share of this table's pages done: page 3 of 4 gives 3 / 4.0 * 100 = 75, which the
            // "#" pattern formats as 75.
            double percent_val = (double) ((current_page) / Double.parseDouble(String.valueOf(AppUtils.table_paginator.get(pos).getTotal_page()))) * (100);

            // The table name must also name a string resource; otherwise getIdentifier returns 0,
            // getString throws and the run is marked failed.
            String msg = getString(R.string.sync_down_pre) +" "+
                            getString(getResources().getIdentifier(AppUtils.table_paginator.get(pos).getTable_name(), "string", getApplicationContext().getPackageName()));
            Log.e("sync_log", msg+" "+df.format(percent_val)+"%");

            // Moves to the next page by recursion, so a total of 3 visits pages 1, 2 and 3. After
            // the last page it moves to the next table, or ends the run once every table is done.
            if (current_page + 1 <= AppUtils.table_paginator.get(pos).getTotal_page()) {
                current_page++;

                runnable_table_page(requestID);

            } else {
                if ((pos + 1) < AppUtils.table_paginator.size()) {
                    pos++;
                    current_page = 1;
                    runnable_table(requestID);
                } else {
                    runnable_end(requestID);
                }
            }

        } catch (Exception e) {
            success_response= "0";
            Log.e("sync_log_epage", e.getMessage());
            runnable_end(requestID);
        }
    }

    public void toggleBusy(){
        try {
            // Pauses sync_seconds_end seconds on the timer thread before another run may start;
            // bussy is cleared in finally even if the sleep is interrupted.
            Thread.sleep( (AppUtils.sync_seconds_end)*1000);
        } catch (InterruptedException e) {
            Log.e(TAG,"err1:"+e.getMessage());
        } finally {
            bussy = false;
        }
    }
}
