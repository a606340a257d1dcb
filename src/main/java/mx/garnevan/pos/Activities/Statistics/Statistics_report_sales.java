/*
 * Shows a per-day sales report for the session's company as a table, and can export the same
 * figures to a CSV file for sharing. The date range and user filter come from the launching
 * intent's extras. onResume draws the header row and starts an AsyncTask: loadTableData runs the
 * grouped query on the worker thread and leaves the cursor in reportCursor and the helper in DB,
 * then displayTableData on the UI thread turns each row into a TableRow and closes both. The
 * volatile loading flag is shared by the load, the display step and header taps, so only one load
 * runs until its rows are shown. The share menu item checks storage permission before
 * exportEmailInCSV writes the file on its own thread and opens a chooser, and onActivityResult
 * deletes the file afterwards.
 */
package mx.garnevan.pos.Activities.Statistics;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.List;
import java.util.Set;

import mx.garnevan.pos.R;

public class Statistics_report_sales extends BaseActivity {

    /**
     * Both permissions are requested together when write access is missing. The answer comes back
     * in onRequestPermissionsResult under REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the share chooser. onActivityResult matches it to know when to delete the
     * exported file.
     */
    private static final int Share_intent = 2;
    public EditText selectDate1;
    public EditText selectDate2;
    public Context current_context;
    public String TAG = "Statistics_report_sales";
    /**
     * Empty means no bound on that side. Otherwise the value gets a time appended and is compared
     * as text with SQLite datetime output ("YYYY-MM-DD HH:MM:SS"), so it must be in the same
     * dashed year-month-day form to compare correctly.
     */
    public String filter_date_selected1 = "";
    public String filter_date_selected2 = "";
    /**
     * Empty means every user; otherwise only sales whose id_user equals this value are counted.
     */
    public String id_user_owner = "";
    private int mYear, mMonth, mDay;
    public Menu top_menu;
    private TableLayout tableLayout;
    private RelativeLayout loadingPanel;
    private AppDatabaseHelper DB;
    /**
     * Column number of the current sort, 1 to 8 in header order, with 1 (date) as the default. It
     * selects the ORDER BY expression in both queries, marks the matching cells in black and
     * underlines the matching header.
     */
    private int order_item = 1;
    /**
     * Filled on the AsyncTask worker thread by loadTableData, then read and closed on the UI
     * thread by displayTableData.
     */
    private Cursor reportCursor;
    /**
     * Volatile because it is set on the worker thread and read and cleared on the UI thread.
     */
    private volatile boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fstatistics_report);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            // Only the three known keys are copied into fields; any other extra is just logged.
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
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getString(R.string.statistics_sales));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tableLayout = findViewById(R.id.table_layout);
        loadingPanel = findViewById(R.id.loadingPanel);
        // Hidden at start; onResume shows it for each load and displayTableData hides it again.
        loadingPanel.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        top_menu = menu;
        // On the default subscription the share item is hidden, so export is offered only on other
        // subscriptions. The click listener below is attached either way.
        if (AppUtils.getSuscription(this).equals(AppUtils.default_suscription)) {
            top_menu.getItem(0).setVisible(false);
        }
        top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                verifyStoragePermissions(Statistics_report_sales.this);
                // Returning false leaves the item unconsumed, so normal menu handling also runs
                // after the permission check.
                return false;
            }
        });
        return true;
    }


    /**
     * Runs on the UI thread from onPostExecute and appends one row per cursor row below the
     * header, in the order the query returned them.
     */
    public void displayTableData() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        // A load skipped while another was running finds the cursor already used and closed.
        if (reportCursor.isClosed()) {
            return;
        }
        // An empty result adds no rows, but the cleanup below still runs and the panel is hidden.
        if (reportCursor.moveToFirst()) {
            do {
                TableRow tableRow = new TableRow(this);
                tableRow.setLayoutParams(params);
                tableRow.setWeightSum(1);
                tableRow.setBackground(getResources().getDrawable(R.drawable.layout_border_bottom));
                // Cursor columns are reordered to header order: date, total, count, subtotal,
                // discount, taxes, cost, profit. The second argument is the header's column
                // number, so the sorted column is drawn in black.
                tableRow.addView(textViewContent(reportCursor.getString(2), 1));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(1), getApplicationContext()), 2));
                tableRow.addView(textViewContent(reportCursor.getString(0), 3));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(5), getApplicationContext()), 4));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(6), getApplicationContext()), 5));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(7), getApplicationContext()), 6));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(3), getApplicationContext()), 7));
                tableRow.addView(textViewContent(AppUtils.getMoneyFormat(reportCursor.getString(4), getApplicationContext()), 8));
                tableLayout.addView(tableRow);
            } while (reportCursor.moveToNext());
        }
        // Closing the cursor and helper ends the load. Clearing loading lets the next onResume or
        // header tap start a new one.
        reportCursor.close();
        DB.close();
        loading = false;
        loadingPanel.setVisibility(View.GONE);
    }

    public void exportEmailInCSV() throws IOException {
        // The file goes in the app's external Downloads directory and is named by getFileName.
        // onActivityResult rebuilds the same path to delete it, so the filter fields must not
        // change in between.
        String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv";
        // Shown on the calling UI thread and dismissed at the end of the worker thread, whether or
        // not the export succeeds.
        ProgressDialog progDailog = ProgressDialog.show(this, getString(R.string.app_name), "Preparing...", true);
        final File f = new File(path);
        // The file is only created when it is absent. The FileWriter below opens without append,
        // so any earlier content is replaced.
        if (!f.exists()) {
            f.createNewFile();
            Log.e(TAG, "CREATE FILE");
        }

        // Passing false for ownerOnly makes the file readable by everyone, not only the owner.
        f.setReadable(true, false);

        // The query and the file writing run on this worker thread rather than on the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FileWriter fileWritter = new FileWriter(f.getAbsolutePath());
                    Log.e(TAG, "FILE EXIST");
                    // The header row uses the same column order as the table. Each field,
                    // including the last, is followed by a comma before the newline, and values
                    // are written unquoted.
                    fileWritter.append(getString(R.string.statistics_date));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.sell_total));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.statistics_sales));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.sell_subtotal));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.sell_discount));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.action_taxes));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.product_cost));
                    fileWritter.append(',');
                    fileWritter.append(getString(R.string.statistics_profit));
                    fileWritter.append(',');

                    fileWritter.append('\n');

                    // other filters
                    String other_filters = "";
                    // The filters are built as in loadTableData. Placeholder order must match the
                    // order of query_args; the company id is added at the front later.
                    List<String> query_args = new ArrayList<>();
                    if (!filter_date_selected1.equals("")) {
                        other_filters = other_filters + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') >= ? ";
                        query_args.add(filter_date_selected1 + " 00:00:00");
                    }
                    if (!filter_date_selected2.equals("")) {
                        other_filters = other_filters + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') <= ? ";
                        query_args.add(filter_date_selected2 + " 23:59:59");
                    }
                    if (!id_user_owner.equals("")) {
                        other_filters = other_filters + " AND id_user = ? ";
                        query_args.add(id_user_owner);
                    }
                    // The ORDER BY expression is picked from the same column numbers as the table.
                    // Cases 7 and 8 refer to the costo and ganancia aliases in the select list,
                    // and the sort is always DESC.
                    String order_item_ = "IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date)";
                    switch (order_item) {
                        case 2:
                            order_item_ = " SUM(COALESCE(total,0)) ";
                            break;
                        case 3:
                            order_item_ = "count(*)";
                            break;
                        case 4:
                            order_item_ = "COALESCE(SUM(subtotal),0)";
                            break;
                        case 5:
                            order_item_ = "COALESCE(SUM(discount),0)";
                            break;
                        case 6:
                            order_item_ = "COALESCE(SUM(taxes),0)";
                            break;
                        case 7:
                            order_item_ = "costo";
                            break;
                        case 8:
                            order_item_ = "ganancia";
                            break;
                        default:
                    }
                    // A local helper, separate from the DB field, so the export does not touch the
                    // helper that the table load may still be holding open.
                    AppDatabaseHelper DB = new AppDatabaseHelper(Statistics_report_sales.this);
                    DB.open();
                    try {
                        SQLiteDatabase db_ = DB.getWritableDatabase();
                        // Inserted at index 0 because the id_company placeholder comes before the
                        // filter placeholders in the SQL. With both dates and a user set, the args
                        // are [cid, date1+" 00:00:00", date2+" 23:59:59", user].
                        query_args.add(0, String.valueOf(SessionManager.getValue(Statistics_report_sales.this, "cid")));
                        // Each row is one local day, with date formatted dd/mm/yyyy. Cost is the
                        // sale-level cost when present; otherwise it is the sum of cost*quantity
                        // over non-cancelled detail lines. Profit is subtotal minus discount minus
                        // that cost, as on screen.
                        Cursor cursor = db_.rawQuery("SELECT count(id) as count, SUM(COALESCE(total,0)), strftime('%d/%m/%Y',datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime')), SUM(CASE WHEN (cost is not null) THEN cost ELSE COALESCE((SELECT SUM(COALESCE(cost,0)*quantity) from cnpr_sales_details sd where sd.id_sale = s.id and sd.id_company = s.id_company and cancelled = 0 ),0) END) as costo, SUM(COALESCE(subtotal,0)) - SUM(COALESCE(discount,0)) - SUM(CASE WHEN (cost is not null) THEN cost ELSE COALESCE((SELECT SUM(COALESCE(cost,0)*quantity) from cnpr_sales_details sd where sd.id_sale = s.id and sd.id_company = s.id_company and cancelled = 0 ),0) END) as ganancia,COALESCE(SUM(subtotal),0) as subtotal, COALESCE(SUM(discount),0) as discount, COALESCE(SUM(taxes),0) as taxes from cnpr_sales s where done = 1 and id_company = ? " + other_filters + " group by DATE(datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime')) ORDER BY " + order_item_ + " DESC", query_args.toArray(new String[0]));
                        if (cursor.moveToFirst()) {
                            do {
                                // Cursor indexes are written in header order: 2 date, 1 total, 0
                                // count, 5 subtotal, 6 discount, 7 taxes, 3 cost, 4 profit.
                                fileWritter.append(cursor.getString(2));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(1));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(0));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(5));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(6));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(7));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(3));
                                fileWritter.append(',');
                                fileWritter.append(cursor.getString(4));
                                fileWritter.append(',');
                                fileWritter.append('\n');
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } catch (Exception e) {
                        Log.e("update error", e.getMessage());
                    }
                    DB.close();

                    fileWritter.flush();
                    fileWritter.close();
                    // The authority must match the FileProvider declared for the app. The content
                    // URI lets the receiving app read the file without access to its path.
                    Uri path = FileProvider.getUriForFile(getApplicationContext(), "mx.garnevan.pos.provider", f);

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/csv");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " | " + getString(R.string.menu_statistics));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getFileName().toUpperCase());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    // The chooser's return reaches onActivityResult with Share_intent, which
                    // deletes the file.
                    startActivityForResult(Intent.createChooser(emailIntent, "Share"), Share_intent);
                } catch (Exception e) {
                    // Failures in writing, the URI or the intent are logged here; the dialog is
                    // dismissed on the next line either way.
                    Log.e(TAG + "_ERR", e.getMessage());
                }
                progDailog.dismiss();
            }
        };
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG + "_RESULT", requestCode + " == " + Share_intent);
        if (requestCode == Share_intent) {
            // When the chooser returns, deletes the CSV written to the app's external Downloads
            // directory, if it exists.
            String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + getFileName() + ".csv";
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    Log.e(TAG, "file Deleted :" + path);
                } else {
                    Log.e(TAG, "file not Deleted :" + path);
                }
            }
        }
    }

    /**
     * Builds the name from the statistics_sales title, an underscore and the dates with their
     * dashes removed. Equal dates give "<title>_<d1>"; different dates give "<title>_<d1>-<d2>".
     * With both empty they are equal, so the result is "<title>_".
     */
    public String getFileName() {
        String file_name = getString(R.string.statistics_sales) + "_";
        String date_filter = filter_date_selected1.equals(filter_date_selected2) ? file_name + filter_date_selected1.replace("-", "") : file_name + filter_date_selected1.replace("-", "") + "-" + filter_date_selected2.replace("-", "");
        return date_filter;
    }

    /**
     * Called on the AsyncTask worker thread. The helper and cursor are left open for
     * displayTableData to close. If the query throws, the error is logged and reportCursor keeps
     * whatever it held before.
     */
    public void loadTableData() {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        String other_filters = "";
        List<String> query_args = new ArrayList<>();
        // The bounds are inclusive whole days: the first date from midnight, the second up to
        // 23:59:59, both compared with the sale's local time. That time is due_date unless
        // due_date is SQL null or the text 'null', in which case db_date is used.
        if (!filter_date_selected1.equals("")) {
            other_filters = other_filters + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') >= ? ";
            query_args.add(filter_date_selected1 + " 00:00:00");
        }
        if (!filter_date_selected2.equals("")) {
            other_filters = other_filters + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') <= ? ";
            query_args.add(filter_date_selected2 + " 23:59:59");
        }
        // The user filter applies to the table and to the export alike.
        if (!id_user_owner.equals("")) {
            other_filters = other_filters + " AND id_user = ? ";
            query_args.add(id_user_owner);
        }
        // The default sort is by the sale date expression, DESC, so the newest day comes first.
        String order_item_ = "IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date)";
        switch (order_item) {
            case 2:
                order_item_ = "COALESCE(SUM(total),0)";
                break;
            case 3:
                order_item_ = "count(id)";
                break;
            case 4:
                order_item_ = "COALESCE(SUM(subtotal),0)";
                break;
            case 5:
                order_item_ = "COALESCE(SUM(discount),0)";
                break;
            case 6:
                order_item_ = "COALESCE(SUM(taxes),0)";
                break;
            case 7:
                order_item_ = "costo";
                break;
            case 8:
                order_item_ = "ganancia";
                break;
            default:
        }
        Log.e(TAG, "ORDER:" + order_item_);
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db_ = DB.getWritableDatabase();
            query_args.add(0, String.valueOf(SessionManager.getValue(this, "cid")));
            // Only sales with done = 1 for the session company are counted, grouped by local
            // calendar day. Here the total is summed as subtotal minus discount plus taxes per
            // sale, and cost and profit use the same rules as the export query.
            reportCursor =
                    db_.rawQuery("SELECT count(*) as count, SUM(COALESCE(subtotal-discount+taxes,0)), " +
                            "strftime('%d/%m/%Y',datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime')), " +
                            "SUM(CASE WHEN (cost is not null) THEN cost ELSE COALESCE((SELECT SUM(COALESCE(cost,0)*quantity) from cnpr_sales_details sd where sd.id_sale = s.id and sd.id_company = s.id_company and cancelled = 0 ),0) END) as costo," +
                            "SUM(COALESCE(subtotal,0)) - SUM(COALESCE(discount,0)) - SUM(CASE WHEN (cost is not null) THEN cost ELSE COALESCE((SELECT SUM(COALESCE(cost,0)*quantity) from cnpr_sales_details sd where sd.id_sale = s.id and sd.id_company = s.id_company and cancelled = 0 ),0) END) as ganancia," +
                            "COALESCE(SUM(subtotal),0) as subtotal, COALESCE(SUM(discount),0) as discount, COALESCE(SUM(taxes),0) as taxes " +
                            "from cnpr_sales s where done = 1 and id_company = ? " + other_filters + " group by DATE(datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime')) ORDER BY " + order_item_ + " DESC ",
                            query_args.toArray(new String[0]));
            // getCount makes the cursor run its query now, on the worker thread, rather than later
            // on the UI thread.
            Log.e(TAG, "_COUNT:" + reportCursor.getCount());
        } catch (Exception e) {
            Log.e(TAG + "_ERRO", e.getMessage());
        }
    }

    /**
     * Builds a padded, centred data cell. It turns black only when order matches order_item, which
     * highlights the sorted column.
     */
    public TextView textViewContent(String text, int order) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(32, 12, 32, 12);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        if (order == order_item) {
            view.setTextColor(Color.BLACK);
        }
        view.setGravity(2);
        return view;
    }

    /**
     * Builds a bold white header cell. The cell whose order equals order_item is underlined and
     * gets a white arrow drawable at its end; the tap handler makes that column the new sort.
     */
    public TextView textViewHeader(String text, int order) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(32, 12, 32, 12);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        view.setGravity(2);
        view.setTypeface(null, Typeface.BOLD);
        if (order == order_item) {
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            Drawable drawable = getResources().getDrawable(R.drawable._ic_arrow_down);
            // setCompoundDrawablesWithIntrinsicBounds below sets the drawable's bounds to its
            // intrinsic size, so these zero bounds do not last.
            drawable.setBounds(0, 0, 0, 0);
            drawable.setTint(Color.WHITE);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting is always DESC. onResume rebuilds the header so the arrow moves, then
                // reloads the data. A tap while a load runs is ignored, as that load would be
                // shown under the new header.
                if (loading) return;
                order_item = order;
                onResume();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE, the first
                // entry in PERMISSIONS_STORAGE. A denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        exportEmailInCSV();
                    } catch (Exception e) {
                        Log.e(TAG + "_ERR2", e.getMessage());
                    }
                }
            }
        }

    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        loadingPanel.setVisibility(View.VISIBLE);
        tableLayout.removeAllViews();
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        TableRow tableRow = new TableRow(this);
        tableRow.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tableRow.setLayoutParams(params);
        tableRow.setWeightSum(1);
        // The header numbers 1 to 8 must match the column numbers used in displayTableData and in
        // both order_item switches.
        tableRow.addView(textViewHeader(getString(R.string.statistics_date), 1));
        tableRow.addView(textViewHeader(getString(R.string.sell_total), 2));
        tableRow.addView(textViewHeader(getString(R.string.statistics_sales), 3));
        tableRow.addView(textViewHeader(getString(R.string.sell_subtotal), 4));
        tableRow.addView(textViewHeader(getString(R.string.sell_discount), 5));
        tableRow.addView(textViewHeader(getString(R.string.action_taxes), 6));
        tableRow.addView(textViewHeader(getString(R.string.product_cost), 7));
        tableRow.addView(textViewHeader(getString(R.string.statistics_profit), 8));
        tableLayout.addView(tableRow);

        AsyncTask<String, Integer, String> thread = new AsyncTask<String, Integer, String>() {
            @Override
            public String doInBackground(String... params) {
                loadTableData();
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                displayTableData();
            }
        };
        // A newly created AsyncTask is always PENDING, so this check always passes and execute
        // runs once per onResume.
        if (thread.getStatus().equals(AsyncTask.Status.PENDING)) {
            thread.execute();
        }
        super.onResume();
    }

    /**
     * Only write permission is checked. When it is granted the export starts at once; otherwise
     * both permissions are requested and the export continues in onRequestPermissionsResult.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        } else {
            try {
                exportEmailInCSV();
            } catch (Exception e) {
                Log.e(TAG + "_ERR1", e.getMessage());
            }
        }
    }
}
