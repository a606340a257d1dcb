/*
 * Shows the launch screen, prepares the local database and picks the first real screen. onCreate
 * restores the database backup and sets up language and money format. It then starts a chain of
 * runnables on one main-thread Handler, each posted after splashDelay. DBUpdateAvailable compares
 * the stored db_version with the app's resource value and runs mergeDataBase only when no row
 * matches. Both paths end in runnable, which chooses the next activity, subscribes to messaging
 * topics and finishes the splash. firebase_topics is shared state: it starts with "all" and gains
 * session-based topics only for a logged-in user.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.AccountStatusTask;

import app.util.AppUtils;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.util.ArrayList;

import mx.garnevan.pos.Activities.StatusActivity;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SplashActivity extends Activity {
    public String TAG = "SplashActivity";
    /**
     * Delay in milliseconds before each step of the chain: 200 ms before the version check,
     * another 200 before a merge if one runs, and 200 before routing.
     */
    private long splashDelay = 200;
    public LinearLayout ll_loading;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppDatabaseHelper DB;
    public ArrayList<String> firebase_topics = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        DB = new AppDatabaseHelper(getBaseContext());
        // Restores the backup before the version check reads appConfig, so the check sees the
        // restored data.
        DB.restoreBackup();

        AppUtils.defineLang(this);
        setContentView(R.layout.activity_splash);
        String version = "v1.1.56";
        TextView version_app_text = (TextView) findViewById(R.id.version_app);
        version_app_text.setText(version);

        AppUtils.reloadMoneyFormat(this);

        firebase_topics.add("all");

        ll_loading = (LinearLayout) findViewById(R.id.loading);
        // Hidden at start; DBUpdateAvailable shows it only when a merge is about to run, and
        // mergeDataBase hides it again.
        ll_loading.setVisibility(View.GONE);

        startActivityMainDelay();

    }


    private void startActivityMainDelay() {
        // Created on the main thread in onCreate, so every runnable posted through it runs on the
        // UI thread and may touch views such as ll_loading.
        updateHandler = new Handler();
        updateHandler.postDelayed(DBUpdateAvailable,splashDelay);
    }
    public Handler updateHandler;

    public Runnable mergeDataBase = new Runnable() {
        @Override
        public void run() {

                DB = new AppDatabaseHelper(getBaseContext());
                DB.open();
                // Opens a fresh helper because DBUpdateAvailable closed its own before posting
                // this runnable.
                DB.mergeDataBase();
                DB.close();
                ll_loading.setVisibility(View.GONE);
                // Routing is posted only after mergeDataBase returns, so the next screen starts
                // after the merge call has finished.
                updateHandler.postDelayed(runnable,splashDelay);

        }
    };

    public Runnable DBUpdateAvailable = new Runnable() {
        @Override
        public void run() {

            //VERIFICAR SI EXISTE UNA VERSION NUEVA DE BD
                DB = new AppDatabaseHelper(getBaseContext());
                DB.open();

                // Defaults to true, so a failed query, an empty appConfig or an unmatched value
                // all lead to a merge.
                boolean dbUpdateAvailable = true;
                String res_db= "";
            try {
                SQLiteDatabase myDataBase = DB.getWritableDatabase();
                Cursor cursor = null;
                try {
                    cursor = myDataBase.rawQuery("SELECT value from appConfig where name = 'db_version';", null);
                } catch (Exception e) {
                    Log.e("appConfig_exp", e.getMessage());
                    // If the query on a name column throws, the same lookup is retried on a key
                    // column; a failure there falls to the outer catch and leaves
                    // dbUpdateAvailable true.
                    cursor = myDataBase.rawQuery("SELECT value from appConfig where key = 'db_version';", null);
                }

                // Every row is read; any row equal to the bundled db_version string clears the
                // flag, and AppUtils.version_db ends up holding the last row's value. Example:
                // stored "12" against resource "12" skips the merge, while "11" against "12" runs
                // it.
                if (cursor.moveToFirst()) {
                    do {
                        res_db = cursor.getString(0);

                        AppUtils.version_db = res_db;
                        Log.e("DBUpdateAvailable_res", getString(R.string.db_version)+"="+res_db);
                        if (res_db.equals(getString(R.string.db_version))) {
                            dbUpdateAvailable = false;
                        }

                    } while (cursor.moveToNext());

                }
                cursor.close();
            }catch (Exception e) {
                Log.e("DBUpdateAvailable_err", e.getMessage());
            }
            Log.e("DBUpdateAvailable_res2", res_db+":"+dbUpdateAvailable);
                if(dbUpdateAvailable) {
                    // Closed before posting so mergeDataBase can open its own helper.
                    DB.close();
                    ll_loading.setVisibility(View.VISIBLE);
                    updateHandler.postDelayed(mergeDataBase, splashDelay);
                }else {
                    updateHandler.postDelayed(runnable,splashDelay);
                    DB.close();
                }

        }
    };


    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.e("SESSION_ACTIVE", ":"+SessionManager.isActive(getBaseContext()));
            // Default destination, kept when a language is set, the session is active and the
            // status check does not return success "0".
            Intent i = new Intent(SplashActivity.this, mx.garnevan.pos.Activities.FullDownload.class);
            if(AppUtils.getSelectedLang(getBaseContext()).equals("")) {
                i = new Intent(SplashActivity.this, mx.garnevan.pos.LanguageActivity.class);
            }else {

                if (!SessionManager.isActive(getBaseContext())) {
                        i = new Intent(SplashActivity.this, mx.garnevan.pos.LogInActivity.class);

                } else {

                    firebase_topics.add("company_" + SessionManager.getValue(getApplicationContext(), "cid"));
                    firebase_topics.add("client_" + SessionManager.getValue(getApplicationContext(), "uid"));
                    firebase_topics.add("role_" + SessionManager.getValue(getApplicationContext(), "id_role"));
                    firebase_topics.add("subscription_" + AppUtils.getSuscription(getApplicationContext()));
                    firebase_topics.add("country_" + AppUtils.getIdCountry(getApplicationContext()));
                    firebase_topics.add("currency_" + AppUtils.current_id_currency);

                    try {
                        // execute().get() blocks the UI thread until the task finishes; any
                        // exception here, including a response without subscription_end, is only
                        // logged and the default destination stands.
                        JSONObject res_sync = new JSONObject(new AccountStatusTask(getBaseContext()).execute().get());
                        // success equal to "0" routes to StatusActivity with the server's error
                        // text and logout value; any other response stores subscription_end in the
                        // session.
                        if (res_sync.has("success") && res_sync.getString("success").equals("0")) {
                            i = new Intent(SplashActivity.this, StatusActivity.class);
                            i.putExtra("error", res_sync.getString("error"));
                            i.putExtra("logout", res_sync.getInt("logout"));

                        } else {
                            SessionManager.setValue(getApplicationContext(), "subscription_end", res_sync.getString("subscription_end"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG + "_STATUS_e", e.getMessage().toString());
                    }
                }

            }
            //Se suscribe a todos los topicos
            for (int j = 0; j < firebase_topics.size(); j++) {
                // Copied into a final local because the anonymous listener cannot capture the
                // changing loop variable.
                final int topicIndex = j;
                FirebaseMessaging.getInstance().subscribeToTopic(firebase_topics.get(j))
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String msg = "Firebase success: /topic/"+firebase_topics.get(topicIndex);
                                if (!task.isSuccessful()) {
                                    msg = "Firebase error: /topic/"+firebase_topics.get(topicIndex);
                                }
                                Log.e(TAG, msg);
                            }
                        });
            }
            startActivity(i);
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return to it.
            finish();
        }
    };



}
