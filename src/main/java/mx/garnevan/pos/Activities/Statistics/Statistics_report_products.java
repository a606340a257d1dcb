/*
 * Shows a per-product sales report for the session company as a table, and can share it as a CSV
 * file. onCreate reads the date range and optional user filter from intent extras. Each onResume
 * rebuilds the header row and starts an AsyncTask whose background step runs loadTableData to set
 * creport. If that task is still the latest one, its onPostExecute hands the cursor to
 * displayTableData, which adds one row per product. Clicking a header changes order_item and calls
 * onResume again. The share menu goes through verifyStoragePermissions to exportEmailInCSV, and
 * onActivityResult deletes the shared file afterwards.
 */
package mx.garnevan.pos.Activities.Statistics;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import base.BaseActivity;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import mx.garnevan.pos.R;

/**
 * Report state lives in instance fields shared by the load, display, sort and export paths, so
 * those paths read whatever filters and order are current when they run.
 */
public class Statistics_report_products extends BaseActivity {
    // Column the report is sorted by (1 = name, 2 = total, 3 = sales, 4 = profit)
    private int order_item = 2;
    public String TAG = "Statistics_report_products";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * continue the export.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the share chooser. onActivityResult compares against the literal 2, which
     * equals this value.
     */
    private static final int Share_intent = 2;
    public Context current_context;
    /**
     * Set by loadTableData on the background thread, then read and closed by displayTableData on
     * the UI thread, so each cursor is displayed at most once.
     */
    private Cursor creport;
    /**
     * The most recently started load. onPostExecute compares itself against this field, so only
     * the newest of several quickly started loads fills the table.
     */
    private AsyncTask<String, Integer, String> loadTask;
    private TableLayout tl;
    private RelativeLayout loadingPanel;
    private boolean loading = false;
    public EditText selectDate1;
    public EditText selectDate2;
    private int mYear, mMonth, mDay;
    /**
     * Lower and upper date bounds from the intent extras. An empty value leaves that side of the
     * range open. Both values also form the CSV file name.
     */
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    /**
     * When not empty, only sales whose s.id_user equals this value are counted.
     */
    public String id_user_owner = "";
    public Menu top_menu;
    /**
     * The order matters: onRequestPermissionsResult reads only grantResults[0], which answers the
     * first entry here.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private AppDatabaseHelper DB;
    /**
     * Builds the image cell for one product row, looking up the stored image by product id and the
     * session company "cid". It opens and closes its own database helper on every call, so
     * displayTableData runs one query per row.
     */
    public ImageView ImageProductContent(String id_product) {
        ImageView resp = new ImageView(Statistics_report_products.this);
        Bitmap bitmap = null;
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            Cursor cursor = DB.getWritableDatabase().rawQuery("SELECT img from cnpr_products where id = ? and id_company = ?;", new String[]{String.valueOf(id_product), String.valueOf(SessionManager.getValue(Statistics_report_products.this,"cid"))});
            if (cursor.moveToFirst()) {
                do {
                    // If several rows match, the loop keeps the last decoded bitmap. With no row
                    // or nothing decoded, the bitmap stays null and the cell is blank but still
                    // fills the column.
                    byte[] imgbyte = AppUtils.resizeImage(cursor.getBlob(0), 50, 50);
                    if (imgbyte != null && imgbyte.toString()!="") {
                        bitmap = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch(Exception e){Log.e("clients_get_error",e.getMessage());}
        DB.close();
        resp.setImageBitmap(bitmap);
        resp.setPadding(8, 8, 8, 8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            resp.setForegroundGravity(android.view.Gravity.CENTER_VERTICAL);
        return resp;
    }
    /**
     * Adds views, so it must run on the UI thread; onPostExecute calls it. It walks creport once
     * and maps columns in order: 0 is the product id (image), 1 the name, 2 the summed total, 3
     * the summed quantity, 4 the profit.
     */
    public void displayTableData() {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        if (creport.moveToFirst()) {
            do {
                TableRow tr = new TableRow(Statistics_report_products.this);
                tr.setLayoutParams(lp);
                tr.setWeightSum(1);
                Drawable img = getResources().getDrawable(R.drawable.layout_border_bottom);
                tr.setBackground(img);
                tr.addView(ImageProductContent(creport.getString(0)));
                tr.addView(textViewContent(creport.getString(1),1));
                // The second argument uses the same 1–4 codes as order_item, so the sorted
                // column's cell text is drawn black.
                tr.addView(textViewContent(AppUtils.getMoneyFormat(creport.getString(2), getApplicationContext()),2));
                tr.addView(textViewContent(AppUtils.getMileFormat(creport.getString(3)),3));
                tr.addView(textViewContent(AppUtils.getMoneyFormat(creport.getString(4), getApplicationContext()),4));
                tl.addView(tr);
            } while (creport.moveToNext());
        }
        // The cursor is closed here, so a new display needs a fresh loadTableData.
        creport.close();
        loading = false;
        loadingPanel.setVisibility(View.GONE);
    }
    /**
     * Writes the CSV to the app's external downloads directory under getFileName, on a new thread.
     * A progress dialog stays up until that thread finishes, then a share chooser opens with the
     * file.
     */
    public void exportEmailInCSV() throws IOException {
        String csv = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv";
        final ProgressDialog progDailog = ProgressDialog.show(this, getString(R.string.app_name), "Preparing...", true);
        final File f = new File(csv);
        if (!f.exists()) {
            f.createNewFile();
            Log.e(TAG, "FILE CREATED");
        }
        f.setReadable(true, false);
        new Thread() {
            public void run() {
                try {
                    String date_search = "";
                    String orderBy_search = "";
                    ArrayList<String> query_args = new ArrayList<>();
                    // FileWriter without the append flag truncates the file, so exporting again
                    // overwrites the previous contents.
                    FileWriter fw = new FileWriter(f.getAbsolutePath());
                    fw.append(getString(R.string.product_name));
                    fw.append(',');
                    fw.append(getString(R.string.total));
                    fw.append(',');
                    fw.append(getString(R.string.statistics_sales));
                    fw.append(',');
                    fw.append(getString(R.string.statistics_profit));
                    fw.append(',');
                    // Both header and data lines end with a comma before the newline, so every
                    // line has the same shape: four values and an empty fifth field.
                    fw.append('\n');
                    if (!filter_date_selected1.equals("")) {
                        // A due_date stored as the text 'null' is turned into SQL NULL so IFNULL
                        // falls back to s.db_date. The value is converted to local time before the
                        // comparison.
                        date_search += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= ? ";
                        // Adding a start-of-day time makes the lower bound include the whole first
                        // day, and the upper bound below uses end of day the same way.
                        query_args.add(filter_date_selected1 + " 00:00:00");
                    }
                    if (!filter_date_selected2.equals("")) {
                        date_search += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= ? ";
                        query_args.add(filter_date_selected2 + " 23:59:59");
                    }
                    if (!id_user_owner.equals("")) {
                        date_search += " AND s.id_user = ? ";
                        query_args.add(id_user_owner);
                    }
                    // order_item 1, or any code the switch does not match, sorts by product name
                    // ascending.
                    orderBy_search = " sd.name ASC";
                    switch (order_item) {
                        case 2:
                            orderBy_search = "COALESCE(SUM(sd.total),0) DESC";
                            break;
                        case 3:
                            orderBy_search = "COALESCE(SUM(sd.quantity),0) DESC";
                            break;
                        case 4:
                            // Profit is the summed total minus the summed cost times quantity,
                            // with a missing cost counted as 0. For example, lines with total 100
                            // (cost 30, qty 2) and total 50 (no cost, qty 1) give 150 − (60 + 0) =
                            // 90.
                            orderBy_search = "COALESCE(SUM(sd.total),0)-COALESCE(SUM(COALESCE(sd.cost,0)*sd.quantity),0) DESC";
                            break;
                        default:
                            break;
                    }
                    Log.e(TAG, "ORDER:" + orderBy_search);
                    AppDatabaseHelper DB = new AppDatabaseHelper(Statistics_report_products.this);
                    DB.open();
                    try {
                        // The company id comes first in the query, before the date filters
                        query_args.add(0, String.valueOf(SessionManager.getValue(Statistics_report_products.this, "cid")));
                        // The export runs the same query as loadTableData, with the same date
                        // and user filters.
                        Cursor cursor = DB.getWritableDatabase().rawQuery("SELECT sd.id_product, sd.name, COALESCE(SUM(sd.total),0), COALESCE(SUM(sd.quantity),0),  COALESCE(SUM(sd.total),0)-COALESCE(SUM(COALESCE(sd.cost,0)*sd.quantity),0) from cnpr_sales_details sd, cnpr_sales s where sd.cancelled <> 1 and done = 1 and s.id_company = ? and sd.id_company = s.id_company and s.id = sd.id_sale " + date_search + "  group by id_product, name order by " + orderBy_search, query_args.toArray(new String[0]));
                        if (cursor.moveToFirst()) {
                            do {
                                // Only the name goes through csvField. The three numbers are
                                // written raw, not in the money or thousands formats used in the
                                // table.
                                fw.append(AppUtils.csvField(cursor.getString(1)));
                                fw.append(',');
                                fw.append(cursor.getString(2));
                                fw.append(',');
                                fw.append(cursor.getString(3));
                                fw.append(',');
                                fw.append(cursor.getString(4));
                                fw.append(',');
                                fw.append('\n');
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } catch (Exception e) {
                        Log.e("update error", e.getMessage());
                    }
                    DB.close();
                    fw.flush();
                    fw.close();
                    // The content URI lets the receiving app read the file through the
                    // FileProvider under this authority.
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "mx.garnevan.pos.provider", f);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/csv");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " | " + getString(R.string.menu_statistics));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getFileName().toUpperCase());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The result comes back to onActivityResult with code 2, which deletes this
                    // file.
                    startActivityForResult(Intent.createChooser(sendIntent, "Share"), Share_intent);
                } catch (Exception e) {
                    Log.e(TAG + "_ERR", e.getMessage());
                }
                // Runs whether or not the export failed, because every exception in the block
                // above is caught and logged.
                progDailog.dismiss();
            }
        }.start();
    }
    /**
     * Builds the report label, then "_", then the date filters with dashes removed. Equal bounds
     * appear once; different bounds are joined by "-". Export and deletion both call this, so the
     * filters must not change between them.
     */
    public String getFileName() {
        String csv = getString(R.string.statistics_products) + "_";
        if (filter_date_selected1.equals(filter_date_selected2))
            csv += filter_date_selected1.replace("-", "");
        else
            csv += filter_date_selected1.replace("-", "") + "-" + filter_date_selected2.replace("-", "");
        return  csv;
    }
    /**
     * Runs on the AsyncTask background thread and leaves the open cursor in creport for
     * displayTableData. Filter and order handling mirrors exportEmailInCSV, and a query error is
     * only logged.
     */
    public void loadTableData() {
        String date_search = "";
        String orderBy_search = "";
        ArrayList<String> query_args = new ArrayList<>();
        if (!filter_date_selected1.equals("")) {
            date_search += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= ? ";
            query_args.add(filter_date_selected1 + " 00:00:00");
        }
        if (!filter_date_selected2.equals("")) {
            date_search += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= ? ";
            query_args.add(filter_date_selected2 + " 23:59:59");
        }
        if (!id_user_owner.equals("")) {
            date_search += " AND s.id_user = ? ";
            query_args.add(id_user_owner);
        }
        // Same mapping from order_item to ORDER BY as the export: 2 total, 3 quantity, 4 profit,
        // all descending, otherwise name ascending.
        orderBy_search =  " sd.name ASC";
        switch (order_item)
        {
            case 2:
                orderBy_search="COALESCE(SUM(sd.total),0) DESC";
                break;
            case 3:
                orderBy_search="COALESCE(SUM(sd.quantity),0) DESC";
                break;
            case 4:
                orderBy_search="COALESCE(SUM(sd.total),0)-COALESCE(SUM(COALESCE(sd.cost,0)*sd.quantity),0) DESC";
                break;
            default:
                break;
        }
        Log.e(TAG,"ORDER:"+orderBy_search);
        DB = new AppDatabaseHelper(Statistics_report_products.this);
        DB.open();
        try {
            // The company id comes first in the query, before the filters
            query_args.add(0, String.valueOf(SessionManager.getValue(Statistics_report_products.this,"cid")));
            // The placeholders run company, lower date, upper date, user, and query_args is filled
            // in that order. Cancelled detail lines and sales not marked done are left out.
            // Grouping by both id_product and name gives a product sold under two names two rows.
            creport = DB.getWritableDatabase().rawQuery("SELECT sd.id_product, sd.name, COALESCE(SUM(sd.total),0), COALESCE(SUM(sd.quantity),0),  COALESCE(SUM(sd.total),0)-COALESCE(SUM(COALESCE(sd.cost,0)*sd.quantity),0) from cnpr_sales_details sd, cnpr_sales s where sd.cancelled <> 1 and done = 1 and s.id_company = ? and sd.id_company = s.id_company and s.id = sd.id_sale "+date_search+"  group by id_product, name order by "+orderBy_search, query_args.toArray(new String[0]));
            Log.e(TAG,"_COUNT:"+creport.getCount());
        }catch(Exception e){
            Log.e("update error",e.getMessage());
        }
        DB.close();
    }
    /**
     * Request code 2 is the share chooser started in exportEmailInCSV. The path is rebuilt from
     * the current filters to find and delete the shared CSV, whatever the result code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG+"_RESULT",requestCode+" == 2");
        // Remove the shared CSV once the share chooser returns
        if(requestCode == 2)
        {
            String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv";
            File file = new File(path);
            if(file.exists()) {
                if(file.delete())
                    Log.e(TAG, "file Deleted :" + path);
                else
                    Log.e(TAG, "file not Deleted :" + path);
            }
        }
    }
    /**
     * Copies the three known filter extras into fields. Other keys are only logged. toString lets
     * non-string extras be used. No data is loaded here; onResume starts the load.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_report);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet())
            {
                Log.e("filter",key + " " + bundle.get(key).toString());
                if (key.equals("filter_date_selected1"))
                    filter_date_selected1 = bundle.get(key).toString();
                else if (key.equals("filter_date_selected2"))
                    filter_date_selected2 = bundle.get(key).toString();
                else if (key.equals("id_user_owner"))
                    id_user_owner = bundle.get(key).toString();
            }

        }
        else
            Log.e(TAG, "BUNDLE IS NULL");
        current_context = this;
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();}
        });
        setTitle(getString(R.string.statistics_products));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tl = (TableLayout) findViewById(R.id.table_layout);
        loadingPanel = (RelativeLayout)findViewById(R.id.loadingPanel);
        // Stays hidden until onResume shows it while a load is running.
        loadingPanel.setVisibility(View.GONE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        top_menu = menu;
        if (AppUtils.getSuscription(Statistics_report_products.this).equals(AppUtils.default_suscription))
            top_menu.getItem(0).setVisible(false);
        top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                verifyStoragePermissions(Statistics_report_products.this);
                return false;
            }
        });
        return true;
    }
    /**
     * The export continues only when the first permission in PERMISSIONS_STORAGE was granted. A
     * denial does nothing further.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    try {
                        exportEmailInCSV();
                    } catch (IOException e) {
                        Log.e(TAG + "_ERR2", e.getMessage());
                    }
                break;
            default:
                break;
        }
    }
    /**
     * The single refresh path: called by the system and directly by header clicks. It clears the
     * table, redraws the header, and starts a new load with the current order_item and filters.
     */
    public void onResume() {
        Log.e(TAG, "onResume");
        loadingPanel.setVisibility(View.VISIBLE);
        tl.removeAllViews();
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        TableRow tr = new TableRow(this);
        tr.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tr.setLayoutParams(lp);
        tr.setWeightSum(1);
        // An empty header with code 0 sits over the image column. Since 0 is never an order code,
        // it is neither highlighted nor clickable.
        tr.addView(textViewHeader("",0));
        tr.addView(textViewHeader(getString(R.string.product_name),1));
        tr.addView(textViewHeader(getString(R.string.total),2));
        tr.addView(textViewHeader(getString(R.string.statistics_sales),3));
        tr.addView(textViewHeader(getString(R.string.statistics_profit),4));
        tl.addView(tr);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            private Cursor taskReport;
            // Saves the cursor in a task-local field right after loading, so onPostExecute handles
            // the cursor this task made even if a newer task replaces creport.
            public String doInBackground(String... args) {
                loadTableData();
                taskReport = creport;
                return null;
            }
            public void onPostExecute(final String result) {
                // A superseded task drops its result, closing its cursor unless that same cursor
                // is the current creport.
                if (loadTask != this) {
                    if (taskReport != null && taskReport != creport)
                        taskReport.close();
                    return;
                }
                creport = taskReport;
                displayTableData();
            }
        };
        loadTask = task;
        // A newly built task is always PENDING here, so it always executes.
        if (task.getStatus().equals(AsyncTask.Status.PENDING)) {
            task.execute();
        }
        super.onResume();
    }
    /**
     * Builds a data cell. It is drawn black when its column code equals order_item.
     */
    public TextView textViewContent(String value,int ord)
    {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setPadding(32, 12, 32, 12);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        if(ord == order_item)
            tv.setTextColor(Color.BLACK);
        tv.setGravity(0x2);
        return tv;
    }
    /**
     * Builds a header cell. The sorted column is underlined and gets a white down-arrow on the
     * right; all header text is white and bold.
     */
    public TextView textViewHeader(final String value,final int ord) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setPadding(32, 12, 32, 12);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setGravity(0x2);
        tv.setTypeface(null, Typeface.BOLD);
        if(ord == order_item)
        {
            tv.setPaintFlags(tv.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
            Drawable imgArrow = getResources().getDrawable(R.drawable._ic_arrow_down);
            imgArrow.setBounds( 0 , 0, 0, 0);
            imgArrow.setTint(Color.WHITE);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, imgArrow, null);
        }
        tv.setTextColor(Color.WHITE);
        if (ord > 0) {
            // Clicking a header sorts the report by that column
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    order_item = ord;
                    // Re-running onResume reloads with the new order. Clicking the already sorted
                    // column reloads in the same order.
                    onResume();
                }
            });
        }
        return tv;
    }
    /**
     * Checks only the write permission. If it is granted, the export starts at once; otherwise
     * both storage permissions are requested and the export continues in
     * onRequestPermissionsResult.
     */
    public void verifyStoragePermissions(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }else{
            try {
                exportEmailInCSV();
            } catch (Exception  e) {
                Log.e(TAG + "_ERR1", e.getMessage());
            }
        }
    }
}
