/*
 * Shows a company's client credit records as a sortable table and can export the same records to a
 * CSV file to share. onResume builds the header row and starts a background load: loadTableData
 * queries the records into the shared creport cursor, and displayTableData then adds one row per
 * record on the UI thread. Tapping a header stores its column number in order_item and reruns
 * onResume, so the query, the header highlight and the cell colours all follow that value. The
 * share menu item checks storage permission, then exportEmailInCSV writes the file on a worker
 * thread and opens a chooser; onActivityResult deletes the file afterwards.
 */
package mx.garnevan.pos.Activities.Statistics;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class Statistics_report_credit extends AppCompatActivity {
    public Menu top_menu;
    public Context current_context;
    /**
     * Cursor passed from loadTableData to displayTableData; displayTableData closes it after
     * building the rows.
     */
    private Cursor creport;
    public EditText selectDate1, selectDate2;
    private RelativeLayout loadingPanel;

    private int mYear, mMonth, mDay;
    private TableLayout tl;
    private AppDatabaseHelper DB;

    /**
     * Current sort column, 1 to 4 (date, name, total, paid). It picks the ORDER BY clause in both
     * the table query and the CSV export, and marks the matching header and cells.
     */
    private int order_item = 1;
    /**
     * Bumped on each onResume, so a background load that finishes after a newer one has started
     * can see it is stale and drop its cursor.
     */
    private int loadGeneration = 0;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together under REQUEST_EXTERNAL_STORAGE; onRequestPermissionsResult checks only
     * the first entry's result.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public String TAG = "Statistics_report_clients";
    /**
     * Date filters from the launching intent. An empty string means no bound; a non-empty value is
     * given a time of day and compared with the local-time record date.
     */
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    private boolean loading = false;
    /**
     * Request code for the share chooser, so onActivityResult knows when to delete the exported
     * file.
     */
    private static final int Share_intent = 2;

    /**
     * Builds the WHERE clause and its arguments together so each ? lines up with its value. The
     * first argument is always the session company id, then the optional start and end bounds in
     * that order. Runs on the AsyncTask's background thread and only stores the cursor in creport;
     * it does not touch any views.
     */
    public void loadTableData(){
        String concat = "";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(SessionManager.getValue(this,"cid")));
        if (!filter_date_selected1.equals("")){
            concat += " and datetime(s.db_date,'localtime') >= ? ";
            // Padding the bounds to the start and end of the day makes both dates inclusive, so
            // the same date in both filters covers that whole day.
            args.add(filter_date_selected1 + " 00:00:00");
        }
        if (!filter_date_selected2.equals("")){
            concat += " and datetime(s.db_date,'localtime') <= ? ";
            args.add(filter_date_selected2 + " 23:59:59");
        }
        String ORDER="";
        // Values outside 1 to 4 fall back to newest first, the same as case 1.
        switch (this.order_item){
            case 1:
                ORDER=" s.db_date DESC ";
                break;
            case 2:
                ORDER="c.name ASC, s.db_date DESC ";
                break;
            case 3:
                ORDER="total DESC";
                break;
            case 4:
                ORDER="paid DESC ";
                break;
            default:
                ORDER=" s.db_date DESC ";
                break;
        }
        Log.e(TAG,"ORDER:"+ORDER);
        this.DB = new AppDatabaseHelper(this);
        this.DB.open();
        try {
            // Each record is joined to its client by company id and client id. COALESCE turns a
            // missing total or paid amount into 0, so the getDouble calls in displayTableData and
            // the export read 0 for those records.
            creport = this.DB.getWritableDatabase().rawQuery("SELECT datetime(s.db_date,'localtime'), c.name, COALESCE(s.total,0), COALESCE(s.paid,0) from cnpr_clients_credit s, cnpr_clients c " +
                    "where s.id_company = ? " +
                    " and c.id_company = s.id_company and c.id = s.id_client "+concat+" ORDER BY "+ORDER,args.toArray(new String[0]));
            Log.e(TAG,"_COUNT:"+creport.getCount());
        }catch (Exception err){
            Log.e("update error",err.getMessage());
        }
        this.DB.close();
    }
    /**
     * Must run on the UI thread because it adds views to the table. It is called from
     * onPostExecute after the generation check. An empty cursor adds no rows but still closes the
     * cursor and hides the loading panel.
     */
    public void displayTableData(){
        TableRow.LayoutParams _layoutParams_ = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        _layoutParams_.weight = 1;
        if (this.creport.moveToFirst()) {
            do {
                TableRow row = new TableRow(this);
                row.setLayoutParams(_layoutParams_);
                row.setWeightSum(1);
                // Each data row gets a bottom border. The header row built in onResume uses a
                // solid primary-colour background instead.
                row.setBackground(getResources().getDrawable(R.drawable.layout_border_bottom));
                row.addView(textViewContent(this.creport.getString(0),1));//date
                row.addView(textViewContent(this.creport.getString(1),2));//name
                // Amounts go through AppUtils.getMileFormat for display. The CSV export writes the
                // raw double instead.
                row.addView(textViewContent(AppUtils.getMileFormat(String.valueOf(this.creport.getDouble(2))),3));//total
                row.addView(textViewContent(AppUtils.getMileFormat(String.valueOf(this.creport.getDouble(3))),4));//paid
                this.tl.addView(row);
            } while (this.creport.moveToNext());
        }
        creport.close();
        loading=false;
        this.loadingPanel.setVisibility(View.GONE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_report);
        // Only the two filter keys are kept. Any other extras are logged and ignored. Without
        // extras both filters stay empty, so the query has no date bounds.
        Bundle extras = getIntent().getExtras();
        if(extras !=null){
            for (String key : extras.keySet()) {
                Log.e("filter", key+" " + extras.get(key).toString());
                if (key.equals("filter_date_selected1"))
                {
                    this.filter_date_selected1 = extras.get(key).toString();

                }else if (key.equals("filter_date_selected2"))
                {
                    this.filter_date_selected2 = extras.get(key).toString();

                }

            }
        }else {
            Log.e(TAG,"BUNDLE IS NULL");
        }
        current_context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getString(R.string.statistics_clients));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.tl = findViewById(R.id.table_layout);
        this.loadingPanel = findViewById(R.id.loadingPanel);
        // Stays hidden until onResume starts a load.
        loadingPanel.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        this.top_menu = menu;

        // Users on the default subscription do not see the share item, so they cannot export.
        if (AppUtils.getSuscription(this).equals(AppUtils.default_suscription)){
            this.top_menu.getItem(0).setVisible(false);
        }

        this.top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs after the permission check.
                verifyStoragePermissions(Statistics_report_credit.this);
                return false;
            }
        });

        return true;
    }
    /**
     * If permission is already granted, exports right away. Otherwise it only sends the request,
     * and the export then starts from onRequestPermissionsResult if the user grants it.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }else{
            try {
                exportEmailInCSV();
            }catch (Exception err){
                Log.e(TAG+"_ERR1",err.getMessage());
            }
        }
    }

    /**
     * The file sits in the app's own external Downloads folder, under the name from getFileName.
     * The progress dialog opens on the calling thread; the worker thread dismisses it once it has
     * finished, whether writing succeeded or failed. A new FileWriter without the append flag
     * overwrites whatever an earlier export with the same name left behind.
     */
    public void exportEmailInCSV() throws IOException{
        final String fileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv"; // Here you can specify the path/name you want
        final ProgressDialog progDailog = ProgressDialog.show(this, this.getString(R.string.app_name), "Preparing...", true);
        final File f = new File(fileName);
        if (!f.exists()) {
            f.createNewFile();
            Log.e(TAG,"CREATE FILE");
        }
        f.setReadable(true, false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                FileWriter writer = null;
                try {
                    writer = new FileWriter(f.getAbsolutePath());
                    Log.e(TAG,"FILE EXIST");
                    // Header labels use the same string resources as the table header, so the CSV
                    // columns match the screen.
                    writer.append(getString(R.string.statistics_date));
                    writer.append(',');
                    writer.append(getString(R.string.client_name));
                    writer.append(',');
                    writer.append(getString(R.string.statistics_credit_has));
                    writer.append(',');
                    writer.append(getString(R.string.statistics_credit_paid));
                    writer.append('\n');
                    String concat = "";
                    List<String> args = new ArrayList<>();
                    args.add(String.valueOf(SessionManager.getValue(Statistics_report_credit.this,"cid")));
                    if (!filter_date_selected1.equals("")){
                        concat += " and datetime(s.db_date,'localtime') >= ? ";
                        args.add(filter_date_selected1 + " 00:00:00");
                    }
                    if (!filter_date_selected2.equals("")){
                        concat += " and datetime(s.db_date,'localtime') <= ? ";
                        args.add(filter_date_selected2 + " 23:59:59");
                    }
                    String ORDER="";
                    // Repeats the filter and sort logic of loadTableData so the file rows come out
                    // in the order the table is currently showing. Case 1 is covered by the
                    // default branch.
                    switch (order_item){
                        case 2:
                            ORDER="c.name ASC, s.db_date DESC ";
                            break;
                        case 3:
                            ORDER="total DESC";
                            break;
                        case 4:
                            ORDER="paid DESC ";
                            break;
                        default:
                            ORDER=" s.db_date DESC ";
                            break;
                    }
                    AppDatabaseHelper DB = new AppDatabaseHelper(Statistics_report_credit.this);
                    DB.open();
                    try {
                        Cursor rowCor = DB.getWritableDatabase().rawQuery("SELECT datetime(s.db_date,'localtime'), c.name, COALESCE(s.total,0), COALESCE(s.paid,0) from cnpr_clients_credit s, cnpr_clients c " +
                                "where s.id_company = ? " +
                                " and c.id_company = s.id_company and c.id = s.id_client "+concat+" ORDER BY "+ORDER,args.toArray(new String[0]));
                        if (rowCor.moveToFirst()) {
                            do {
                                writer.append(rowCor.getString(0));
                                writer.append(',');
                                // Only the client name goes through AppUtils.csvField. The date
                                // and the two amounts are written as they are.
                                writer.append(AppUtils.csvField(rowCor.getString(1)));
                                writer.append(',');
                                writer.append(String.valueOf(rowCor.getDouble(2)));
                                writer.append(',');
                                writer.append(String.valueOf(rowCor.getDouble(3)));
                                writer.append('\n');
                            } while (rowCor.moveToNext());
                        }
                        rowCor.close();
                    }catch (Exception e){
                        Log.e("update error",e.getMessage());
                    }
                    DB.close();
                    writer.flush();
                    writer.close();
                    // The file is shared as a content URI through the given FileProvider
                    // authority, not as a raw file path.
                    Uri data = FileProvider.getUriForFile(getApplicationContext(), "mx.garnevan.pos.provider", f);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("text/csv");
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" | "+getString(R.string.menu_statistics));
                    i.putExtra(Intent.EXTRA_TEXT, getFileName().toUpperCase());
                    i.putExtra(Intent.EXTRA_STREAM, data);
                    // Starting the chooser with a request code makes onActivityResult run when the
                    // user returns, and that is where the file is deleted.
                    startActivityForResult(Intent.createChooser(i, "Share"),Share_intent);
                }catch (Exception err){
                    Log.e(TAG+"_ERR",err.getMessage());
                }
                progDailog.dismiss();
            }
        };
        thread.start();
    }
    /**
     * Builds the base name from the credit-statistics label plus the filter dates with their
     * hyphens removed. Equal bounds give one value; otherwise they are joined by a hyphen. For
     * example, "1-2" and "3-4" give label_12-34. With both filters empty the bounds are equal, so
     * the name is just the label and an underscore.
     */
    public String getFileName(){
        String fileName = getString(R.string.statistics_credit)+"_";
        if (filter_date_selected1.equals(filter_date_selected2)){
            fileName+=(filter_date_selected1.replace("-",""));
        }else{
            fileName+=(filter_date_selected1.replace("-","")+"-"+filter_date_selected2.replace("-",""));
        }
        return fileName;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG+"_RESULT", requestCode+" == 2");
        if (requestCode == Share_intent) {
            // Recomputes the export path from the current filters. This matches the shared file
            // because the filters are set only in onCreate.
            String fileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv";
            File file = new File(fileName);
            if (file.exists()) {
                if (file.delete()) {
                    Log.e(TAG,"file Deleted :"+fileName);
                } else {
                    Log.e(TAG,"file not Deleted :"+fileName);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If the permission is granted, then the size of the grantResults array is greater than zero
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        exportEmailInCSV();
                    }catch (Exception err){
                        Log.e(TAG+"_ERR2",err.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Called both by the system and directly by header taps after a sort change. Each call clears
     * the table, rebuilds the header so the new sort column is highlighted, and starts a fresh
     * background load.
     */
    @Override
    public void onResume() {
        Log.e(TAG,"onResume");
        this.loadingPanel.setVisibility(View.VISIBLE);
        this.tl.removeAllViews();
        TableRow.LayoutParams _layoutParams_ = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        _layoutParams_.weight = 1;
        // Header row holding the four clickable column titles, numbered 1 to 4 to match the
        // order_item values.
        TableRow row = new TableRow(this);
        row.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        row.setLayoutParams(_layoutParams_);
        row.setWeightSum(1);
        Log.e(TAG,"FILE EXIST");
        row.addView(textViewHeader(getString(R.string.statistics_date),1));
        row.addView(textViewHeader(getString(R.string.client_name),2));
        row.addView(textViewHeader(getString(R.string.statistics_credit_has),3));
        row.addView(textViewHeader(getString(R.string.statistics_credit_paid),4));
        this.tl.addView(row);
        // Each load keeps its own generation number. If another onResume ran before this load
        // finished, onPostExecute sees a different loadGeneration, closes its cursor and shows
        // nothing.
        final int generation = ++loadGeneration;
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            private Cursor loaded;
            @Override
            protected String doInBackground(String... strings) {
                loadTableData();
                // Takes creport into this task's own field right after the query, before handing
                // it back on the UI thread.
                loaded = creport;
                return null;
            }
            @Override
            protected void onPostExecute(String s) {
                if (generation != loadGeneration) {
                    if (loaded != null) {
                        loaded.close();
                    }
                    return;
                }
                creport = loaded;
                displayTableData();
            }
        };
        // The task was just created, so it is still PENDING and runs once per onResume.
        if (task.getStatus().equals(AsyncTask.Status.PENDING)) {
            task.execute();
        }
        super.onResume();
    }

    /**
     * order is the column's sort number. The active column is underlined and gets a white arrow
     * icon. Tapping any header whose order is above zero sorts by that column and reloads through
     * onResume.
     */
    public TextView textViewHeader( String txt,int order){
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setPadding(32,12,32,12);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setGravity(2);
        tv.setTypeface(null, Typeface.BOLD);
        if (order == this.order_item) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            Drawable drawable = getResources().getDrawable(R.drawable._ic_arrow_down);
            drawable.setBounds(0,0,0,0);
            drawable.setTint(Color.WHITE);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        tv.setTextColor(Color.WHITE);
        if (order>0){
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    order_item = order;
                    onResume();
                }
            });
        }
        return tv;
    }
    /**
     * Cells in the current sort column get black text; other cells keep the default TextView
     * colour.
     */
    public TextView textViewContent(String txt,int num){
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setPadding(32,12,32,12);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        if (num == this.order_item){
            tv.setTextColor(Color.BLACK);
        }
        tv.setGravity(2);
        return tv;
    }
}
