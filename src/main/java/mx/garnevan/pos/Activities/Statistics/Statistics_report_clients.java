/*
 * Shows a per-client sales report for the current company as a sortable table, and can export the
 * same rows to a CSV file that is handed to the share chooser. onCreate reads optional date-range
 * and user filters from the intent extras. Each onResume clears the table, rebuilds the header and
 * runs loadTableData on a background task; displayTableData then turns the resulting cursor into
 * rows on the UI thread. Tapping a header sets order_item and reruns onResume, so the query is
 * sorted again by that column. The share menu item goes through verifyStoragePermissions to
 * exportEmailInCSV, which rebuilds the query on its own thread, writes the file and starts the
 * chooser; onActivityResult deletes the file when the chooser returns.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import mx.garnevan.pos.R;

public class Statistics_report_clients extends AppCompatActivity {

    private  TableLayout tl;
    /**
     * Cursor filled by loadTableData on the background task, then read and closed by
     * displayTableData in onPostExecute; that order is the only coordination between the two
     * threads.
     */
    private Cursor creport;
    private AppDatabaseHelper DB;
    /**
     * Column, 1 to 7, that the report is sorted by, matching the order argument given to
     * textViewHeader and textViewContent. The default 2 sorts by sales total descending, and any
     * value without its own case in the switch falls back to that same ordering.
     */
    private int order_item = 2;
    public Context current_context;
    public String TAG = "Statistics_report_clients";
    /**
     * Inclusive day bounds as text, empty meaning no bound on that side. They are compared as text
     * against datetime() output, which has the form year-month-day hour:minute:second, so a bound
     * only orders correctly in that same form.
     */
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    /**
     * When not empty, limits both the table and the export to sales whose id_user equals this
     * value.
     */
    public String id_user_owner = "";
    private RelativeLayout loadingPanel;
    /**
     * True from the start of a background load until displayTableData finishes; header taps are
     * ignored during that time so a second load can't start over the first.
     */
    private boolean loading = false;
    private int  mDay, mMonth, mYear;
    public EditText selectDate1,selectDate2;
    /**
     * Ties the permission result back to onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code of the share chooser; onActivityResult uses it to know when to delete the
     * exported file.
     */
    private static final int Share_intent = 2;
    public Menu top_menu;

    /**
     * Both storage permissions are requested together, though only the write permission is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_report);
        // Only three extra keys are recognised; any other key is logged and ignored. Each value is
        // read through toString, so a value of any type is stored as its text form.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            for (String key : bundle.keySet()) {
                Log.e("filter", key + " " + bundle.get(key).toString());
                if (key.equals("filter_date_selected1")) {
                    this.filter_date_selected1 = bundle.get(key).toString();
                } else if (key.equals("filter_date_selected2")) {
                    this.filter_date_selected2 = bundle.get(key).toString();
                }else if (key.equals("id_user_owner")) {
                    this.id_user_owner = bundle.get(key).toString();
                }
            }
        }else {
            Log.e(TAG,"BUNDLE IS NULL");
        }
        current_context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon closes the activity instead of moving to a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getString(R.string.statistics_clients));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        tl = (TableLayout) findViewById(R.id.table_layout);
        // The loading panel starts hidden; onResume shows it for each load.
        loadingPanel = (RelativeLayout)findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(RelativeLayout.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG+"_RESULT" , requestCode+" == "+Share_intent);
        if(requestCode == Share_intent) {
            // Runs when the share chooser started with Share_intent returns, and removes the CSV
            // with the current file name from the app's external Downloads directory if it is there.
            String filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + getFileName()+".csv";
            File file = new File(filePath);
            if(file.exists()) {
                if(file.delete()){
                    Log.e(TAG,"file Deleted :" + filePath);
                }else{
                    Log.e(TAG,"file not Deleted :" + filePath);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu main_menu) {

        // Item 0 of the share menu is the export action. It is hidden for the default
        // subscription; otherwise a tap runs the permission check, which leads to the export.
        getMenuInflater().inflate(R.menu.share, main_menu);
        this.top_menu = main_menu;

        if(AppUtils.getSuscription(this).equals(AppUtils.default_suscription)){
            this.top_menu.getItem(0).setVisible(false);
        }
        this.top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                verifyStoragePermissions(Statistics_report_clients.this);
                // Returning false lets the menu system carry on with its normal handling of the
                // item.
                return false;
            }
        });
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request is handled; any other request code falls through with no
            // action.
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // permission was granted
                        exportEmailInCSV();
                    }catch (Exception e){
                        Log.e(TAG+"_ERR2",e.getMessage());
                    }
                }
                return;
            }
        }
    }

    /**
     * Starts the export at once when write storage is already granted; otherwise it asks for both
     * storage permissions and lets onRequestPermissionsResult start it. Export errors are only
     * logged and never shown to the user.
     */
    public void verifyStoragePermissions(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);

        }else {

                try {
                    exportEmailInCSV();
                }catch (Exception e){
                    Log.e(TAG+"_ERR1",e.getMessage());
                }

        }
    }

    @Override
    public void onResume() {
        Log.e(TAG,"onResume");
        // Each call wipes the table and builds it again. This also serves re-sorting, because a
        // header tap sets order_item and calls this method directly.
        loadingPanel.setVisibility(RelativeLayout.VISIBLE);
        tl.removeAllViews();
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;


        TableRow header_product = new TableRow(this);
        header_product.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        header_product.setLayoutParams(lp);
        header_product.setWeightSum(1);
        // The numbers passed here are the order_item values of the columns, in the same order as
        // the query's result columns, so tapping header n sorts by result column n.
        TextView header1 = this.textViewHeader(getString(R.string.client_name),1);
        TextView header2 = this.textViewHeader(getString(R.string.total),2);
        TextView header3 = this.textViewHeader(getString(R.string.statistics_sales),3);
        TextView header4 = this.textViewHeader( getString(R.string.statistics_clients_credit),4);
        TextView header5 = this.textViewHeader( getString(R.string.statistics_clients_credit_total),5);
        TextView header6 = this.textViewHeader( getString(R.string.statistics_clients_debt),6);
        TextView header7 = this.textViewHeader( getString(R.string.statistics_clients_paid),7);
        header_product.addView(header1);
        header_product.addView(header2);
        header_product.addView(header3);
        header_product.addView(header4);
        header_product.addView(header5);
        header_product.addView(header6);
        header_product.addView(header7);

        tl.addView(header_product);

        // A new task is created on every call, so its status is always PENDING and the check below
        // always passes. The query runs off the UI thread, and the rows are built back on the UI
        // thread in onPostExecute.
        AsyncTask<String,Integer,String> longDoInBackground = new AsyncTask<String, Integer, String>() {
            @Override
            public String doInBackground(String... strings) {

                loadTableData();
                return null;
            }

            @Override
            public void onPostExecute(String s) {
                displayTableData();
            }
        };
        if (longDoInBackground.getStatus().equals(AsyncTask.Status.PENDING)) {
            loading = true;
            longDoInBackground.execute();
        }



        // super.onResume runs only after the load has been started.
        super.onResume();
    }

    /**
     * Builds the export name from the report title plus the filter bounds with their dashes
     * removed. Equal bounds give one part: bounds x-y and x-y give title_xy, while bounds a-b and
     * c-d give title_ab-cd. The export and the cleanup in onActivityResult both call this, so they
     * agree on the path as long as the filters don't change in between.
     */
    public String getFileName(){
        String fileName = getString(R.string.statistics_clients)+"_";
        if(filter_date_selected1.equals(filter_date_selected2)) {
            fileName += filter_date_selected1.replace("-", "");
        }else{
            fileName += filter_date_selected1.replace("-", "")+"-"+filter_date_selected2.replace("-", "");
        }
        return fileName;
    }

    /**
     * The file is created on the calling thread and made readable by everyone. The query and the
     * writing run on a new thread while a progress dialog shows, and the dialog is dismissed after
     * the thread's try block whether that block succeeded or failed.
     */
    public void exportEmailInCSV() throws IOException {
        String filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + getFileName()+".csv";
        final ProgressDialog progDailog = ProgressDialog.show(this, getString(R.string.app_name),
                "Preparing...", true);
        final File file = new File(filePath);
        if(!file.exists()) {
            file.createNewFile();
            Log.e(TAG,"CREATE FILE");
        }
        file.setReadable(true, false);
        // Create new Thread
        new Thread() {
            @Override
            public void run() {
                try {
                    // Open CSV file
                    FileWriter fw = new FileWriter(file.getAbsolutePath());
                    Log.e(TAG,"FILE EXIST");
                    // Header row in the same seven-column order as the query's result columns;
                    // every field, the last included, is followed by a comma.
                    fw.append(getString(R.string.client_name));
                    fw.append(',');

                    fw.append(getString(R.string.total));
                    fw.append(',');

                    fw.append(getString(R.string.statistics_sales));
                    fw.append(',');

                    fw.append(getString(R.string.statistics_clients_credit));
                    fw.append(',');

                    fw.append(getString(R.string.statistics_clients_credit_total));
                    fw.append(',');

                    fw.append(getString(R.string.statistics_clients_debt));
                    fw.append(',');

                    fw.append(getString(R.string.statistics_clients_paid));
                    fw.append(',');


                    fw.append('\n');
                    // A new helper instance local to this thread is used here rather than the DB
                    // field that loadTableData assigns.
                    AppDatabaseHelper DB =  new AppDatabaseHelper(Statistics_report_clients.this);
                    DB.open();
                    // This filter and ordering code repeats loadTableData's. A change to one must
                    // be made in the other too, or the exported file will no longer match the
                    // table.
                    String order_string = "";
                    String sql_debt = "";

                    // Quotes in filter values are doubled so they stay inside the SQL literals
                    if (!filter_date_selected1.equals("")) {
                        order_string += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= '" + filter_date_selected1.replace("'", "''") + " 00:00:00' ";
                        sql_debt += " and datetime(db_date,'localtime') >= '" + filter_date_selected1.replace("'", "''") + " 00:00:00' ";
                    }
                    if (!filter_date_selected2.equals("")) {

                        order_string += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= '" + filter_date_selected2.replace("'", "''") + " 23:59:59' ";
                        sql_debt += " and datetime(db_date,'localtime') <= '" + filter_date_selected2.replace("'", "''") + " 23:59:59' ";
                    }
                    // The same user filter as the on-screen report.
                    if (!id_user_owner.equals("")) {
                        order_string += " AND s.id_user = '" + id_user_owner.replace("'", "''") + "' ";
                    }
                    String order = "COALESCE(SUM(s.subtotal-discount+taxes),0) DESC";
                    switch (order_item) {
                        case 1:
                            order = "c.name ASC";
                            break;
                        case 3:
                            order = "COUNT(*) DESC";
                            break;
                        case 4:
                            order = " (CASE WHEN c.credit_has = 1 THEN 'Y' ELSE 'N' END) ASC ";
                            break;
                        case 5:
                            order = " (SELECT COALESCE(SUM(total),0) FROM cnpr_clients_credit where id_client = c.id  "+ sql_debt +") DESC";
                            break;
                        case 6:
                            order = "(SELECT COALESCE(SUM(total),0)-COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id) DESC";
                            break;
                        case 7:
                            order = "(SELECT COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +") DESC";
                            break;

                    }


                    try {
                        // The query is the same as the on-screen one and reads the current
                        // order_item, so the file is sorted like the table being shown.
                        Cursor totales = DB.getWritableDatabase().rawQuery(
                                "SELECT c.name, " +
                                "COALESCE(SUM(s.subtotal-discount+taxes),0), " +
                                "count(*) , " +
                                "(CASE WHEN c.credit_has = 1 THEN 'Y' ELSE 'N' END) as credit_has," +
                                "(SELECT COALESCE(SUM(total),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +")," +
                                "(SELECT COALESCE(SUM(total)-SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id )," +
                                "(SELECT COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +") " +
                                " from cnpr_sales s, cnpr_clients c where done = 1 and s.id_client is not null and s.id_client <> '' and s.id_company = '"+ SessionManager.getValue(Statistics_report_clients.this,"cid") +"'  and c.id_company = s.id_company and c.id = s.id_client "+ order_string +" GROUP BY id_client "
                                + "ORDER BY "+order,null);





                        if (totales.moveToFirst()) {
                            do {
                                // Only the client name goes through AppUtils.csvField. The other
                                // six columns are numbers or the Y/N credit flag, and they are
                                // written as getString returns them.
                                fw.append(AppUtils.csvField(totales.getString(0)));
                                fw.append(',');

                                fw.append(totales.getString(1));
                                fw.append(',');

                                fw.append(totales.getString(2));
                                fw.append(',');

                                fw.append(totales.getString(3));
                                fw.append(',');

                                fw.append(totales.getString(4));
                                fw.append(',');

                                fw.append(totales.getString(5));
                                fw.append(',');

                                fw.append(totales.getString(6));
                                fw.append(',');

                                fw.append('\n');


                            } while (totales.moveToNext());
                        }
                        totales.close();
                    } catch (Exception e) {
                        // A failed query is only logged; the file then holds just its header row
                        // and is still shared.
                        Log.e("update error", e.getMessage());
                    }



                    DB.close();

                    fw.flush();
                    fw.close();
                    // FileProvider turns the file into a content URI under the given authority, so
                    // the receiving app can read the file without needing its path.
                    Uri path = FileProvider.getUriForFile(Statistics_report_clients.this.getApplicationContext(), "mx.garnevan.pos.provider", file);
                    Intent fileIntent = new Intent(Intent.ACTION_SEND);
                    fileIntent.setType("text/csv");
                    fileIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " | " + getString(R.string.menu_statistics));
                    fileIntent.putExtra(Intent.EXTRA_TEXT, getFileName().toUpperCase());
                    fileIntent.putExtra(Intent.EXTRA_STREAM, path);
                    // Started for a result so that onActivityResult can delete the file once the
                    // chooser returns.
                    startActivityForResult(Intent.createChooser(fileIntent, "Share"), Share_intent);


                } catch (Exception e) {
                    Log.e(TAG+"_ERR", e.getMessage());
                }
                progDailog.dismiss();
            }
        }.start();
    }


    /**
     * Runs on the background task. It builds the filter and ORDER BY text, runs the query and
     * stores the cursor in creport for displayTableData. Sales are dated by due_date when it holds
     * a value and by their own db_date otherwise; a due_date stored as the text 'null' counts as
     * missing. Both dates are converted to local time before comparing.
     */
    public void loadTableData() {
        String order_string = "";
        String sql_debt = "";

        // Quotes in filter values are doubled so they stay inside the SQL literals
        if (!filter_date_selected1.equals("")) {
            // Bounds are widened to whole days: the lower bound gets 00:00:00 and the upper gets
            // 23:59:59. Putting the same day D in both fields therefore selects every sale from
            // the start to the end of D.
            order_string += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= '" + filter_date_selected1.replace("'", "''") + " 00:00:00' ";
            // sql_debt applies the same day range to credit records by their db_date. It narrows
            // the credit total and paid columns but not the debt column, which always covers every
            // credit record of the client.
            sql_debt += " and datetime(db_date,'localtime') >= '" + filter_date_selected1.replace("'", "''") + " 00:00:00' ";
        }
        if (!filter_date_selected2.equals("")) {

            order_string += " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= '" + filter_date_selected2.replace("'", "''") + " 23:59:59' ";
            sql_debt += " and datetime(db_date,'localtime') <= '" + filter_date_selected2.replace("'", "''") + " 23:59:59' ";
        }
        // The report and its export narrow to the sales of one user when id_user_owner was passed
        // in.
        if (!this.id_user_owner.equals("")) {
            order_string += " AND s.id_user = '" + this.id_user_owner.replace("'", "''") + "' ";
        }
        // Each case mirrors one result column so that sorting follows the tapped header. Cases 5
        // to 7 repeat that column's subquery inside the ORDER BY.
        String order = "COALESCE(SUM(s.subtotal-discount+taxes),0) DESC";
        switch (order_item) {
            case 1:
                order = "c.name ASC";
                break;
            case 3:
                order = "COUNT(*) DESC";
                break;
            case 4:
                // Ascending order puts N before Y, so clients without credit come first.
                order = " (CASE WHEN c.credit_has = 1 THEN 'Y' ELSE 'N' END) ASC ";
                break;
            case 5:
                order = " (SELECT COALESCE(SUM(total),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +") DESC";
                break;
            case 6:
                order = "(SELECT COALESCE(SUM(total),0)-COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id) DESC";
                break;
            case 7:
                order = "(SELECT COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +") DESC";
                break;

        }
        Log.e(TAG,"ORDER:"+order);

        // Sales are joined to clients of the same company, keeping only done sales that have a
        // non-empty client id and a company equal to the session's cid value. There is one row per
        // client: count(*) gives that client's number of matching sales, and the sum gives
        // subtotal minus discount plus taxes.
        DB =  new AppDatabaseHelper(this);
        DB.open();
        try {
            creport =  DB.getWritableDatabase().rawQuery(
                    "SELECT c.name, " +
                    "COALESCE(SUM(s.subtotal-discount+taxes),0), " +
                    "count(*) , " +
                    "(CASE WHEN c.credit_has = 1 THEN 'Y' ELSE 'N' END) as credit_has," +
                    "(SELECT COALESCE(SUM(total),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +")," +
                    "(SELECT COALESCE(SUM(total)-SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id )," +
                    "(SELECT COALESCE(SUM(paid),0) FROM cnpr_clients_credit where id_client = c.id "+ sql_debt +") " +
                    " from cnpr_sales s, cnpr_clients c where done = 1 and s.id_client is not null and s.id_client <> '' and s.id_company = '"+ SessionManager.getValue(Statistics_report_clients.this,"cid") +"'  and c.id_company = s.id_company and c.id = s.id_client "+ order_string +" GROUP BY id_client "
                    + "ORDER BY "+order,null);
            Log.e(TAG,"_COUNT:"+creport.getCount());
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();


    }

    /**
     * Runs on the UI thread after the load. It adds one bordered row per cursor row below the
     * header, closes the cursor, clears the loading flag and hides the panel. With no matching
     * sales only the header remains.
     */
    public void displayTableData() {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        if (creport.moveToFirst()) {
            do {
                TableRow row = new TableRow(this);
                row.setLayoutParams(lp);
                row.setWeightSum(1);
                row.setBackground(getResources().getDrawable(R.drawable.layout_border_bottom));

                // The second argument matches the header numbers, so the cells of the sorted
                // column are drawn in black.
                TextView row_value0 = this.textViewContent(creport.getString(0),1);
                // Column 1 is shown as money, the count and the three credit amounts go through
                // getMileFormat, and the name and the Y/N flag are shown unchanged.
                TextView row_value1 = this.textViewContent(AppUtils.getMoneyFormat(creport.getString(1),getApplicationContext()),2);
                TextView row_value2 = this.textViewContent(AppUtils.getMileFormat(creport.getString(2)),3);
                TextView row_value3 = this.textViewContent(creport.getString(3),4);
                TextView row_value4 = this.textViewContent(AppUtils.getMileFormat(creport.getString(4)),5);
                TextView row_value5 = this.textViewContent(AppUtils.getMileFormat(creport.getString(5)),6);
                TextView row_value6 = this.textViewContent(AppUtils.getMileFormat(creport.getString(6)),7);

                row.addView(row_value0);
                row.addView(row_value1);
                row.addView(row_value2);
                row.addView(row_value3);
                row.addView(row_value4);
                row.addView(row_value5);
                row.addView(row_value6);

                tl.addView(row);
            } while (creport.moveToNext());
        }
        creport.close();
        loading = false;
        loadingPanel.setVisibility(RelativeLayout.GONE);
    }

    /**
     * The header whose number equals order_item is underlined and given a white arrow icon at its
     * end to mark the active sort. Every header numbered above zero is clickable: a tap during a
     * running load does nothing, otherwise it stores the number in order_item and reloads through
     * onResume.
     */
    public TextView textViewHeader(String label, int order){
        TextView label_value = new TextView(this);
        label_value.setText(label);
        label_value.setPadding(32, 12, 32, 12);
        label_value.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label_value.setGravity(2);
        label_value.setTypeface(null, Typeface.BOLD);
        if(order == order_item){
            label_value.setPaintFlags(label_value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            Drawable icon = getResources().getDrawable(R.drawable._ic_arrow_down);
            icon.setBounds(0, 0, 0, 0);
            icon.setTint(Color.WHITE);
            label_value.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
        label_value.setTextColor(Color.WHITE);
        if(order > 0) {
            label_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loading) return;
                    order_item = order;
                    onResume();
                }
            });
        }
        return label_value;
    }
    public TextView textViewContent(String label, int order){
        TextView label_value = new TextView(this);
        label_value.setText(label);
        label_value.setPadding(32, 12, 32, 12);
        label_value.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Only the cells of the sorted column get an explicit black text colour; all other cells
        // keep the default colour.
        if(order == order_item){
            label_value.setTextColor(Color.BLACK);
        }
        label_value.setGravity(2);
        return label_value;
    }
}
