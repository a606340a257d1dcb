/*
 * Shows one stored sale as an on-screen receipt and lets the user share it as an image, print it
 * over Bluetooth, cancel it or delete it. onCreate reads ticket_id from the launching intent and
 * resolves it through the database helper. reloadTicket then reads the sale, its detail lines,
 * taxes and payments for the session's company, builds rows into the layout, and sets the
 * num_ticket and cancelled fields that later actions rely on. Printing goes through a
 * printer-choice dialog or the printer editor, whose result is printed directly by PrinterModel.
 * Cancelling opens a separate screen whose return reloads the receipt, while a sale that is
 * already cancelled can be deleted, which closes this screen with a result.
 */
package mx.garnevan.pos.Activities.Transactions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.PrinterAdapter2;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import app.models.Printer;

import app.printing.BluetoothPrinter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.R;

import androidx.core.content.ContextCompat;

public class Transactions_ticket extends AppCompatActivity {
    public String TAG = "Transactions_ticket";
    /**
     * Receipt container found in reloadTicket; shareButton renders exactly this view into the
     * shared image.
     */
    public LinearLayout ticket_content;
    /**
     * Sale id, first taken from the "ticket_id" intent extra and then replaced by the helper's
     * getCorrectId result; every sale query and the printer call use it.
     */
    public String ticket_id = "";
    public Button btn_ticket_cancel;
    /**
     * Reassigned and opened by execDelete, loadPrinterList and reloadTicket; getClientName,
     * getClientAddress and getSellerName use whatever instance is current, so they need it already
     * open.
     */
    private AppDatabaseHelper DB;
    public Context current_context;
    /**
     * Printer-choice dialog, kept in a field so PrinterModel can dismiss it once a print succeeds.
     */
    public AlertDialog dialog;
    public Menu top_menu;
    /**
     * Refilled from the database on every print click; an empty list sends the user straight to
     * the printer editor.
     */
    private List<Printer> printerList = new ArrayList<>();
    /**
     * Only ever set to true, by reloadTicket when the sale row has cancelled = 1, so it stays true
     * across later reloads and switches the cancel button into a delete button.
     */
    public Boolean cancelled = false;
    /**
     * "#" plus the sale's ticket number, set by reloadTicket and written into the note of the
     * payment rows that execDelete re-inserts.
     */
    public String num_ticket ="";

    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size, so the view must
     * already be laid out; Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        // With no background drawable the canvas is filled white first, giving an opaque base for
        // the JPEG it is later saved as, since JPEG has no transparency.
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Opens a Bluetooth connection to the given printer's address and UUID; on success it
     * configures brand and paper size and prints, otherwise it only shows a toast.
     */
    public void PrinterModel(Printer printer){
        Log.e("PrinterModel","TRUE");
        BluetoothPrinter mBtp = new BluetoothPrinter(this);

        if ( mBtp.connect(printer.getAddress(),printer.getUuid())) {
            mBtp.SetBrand(printer.getBrandId());
            mBtp.SetPaper(printer.getSizeId());
            // The printer receives the sale id, not the rendered view, so the printed output does
            // not depend on this screen's layout.
            mBtp.print(ticket_id);
            // Closes the printer-choice dialog only if one was created and is still on screen;
            // when printing comes from onActivityResult there may be none.
            if(dialog!=null&&dialog.isShowing())dialog.dismiss();
        } else {
           Toast.makeText(this, "No se pudo conectar a la impresora"  , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the printer editor with select = "1"; its result returns under request_printer_add and
     * is printed right away in onActivityResult.
     */
    public void addPrinter(){
        Log.e("ADDPRINTER","TRUE");
        Intent intent = new Intent(getApplicationContext(), Settings_printer_edit.class);
        intent.putExtra("select", "1");
        startActivityForResult(intent, AppUtils.request_printer_add.intValue());
    }

    /**
     * Deletes the sale after moving each of its payments off it, then leaves the screen with
     * RESULT_OK.
     */
    public void execDelete() {
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT id, id_cashclosing, total,type, db_date from cnpr_sales_payments where id_sale = ? and id_company = ?;",
                    new String[]{String.valueOf(ticket_id), String.valueOf(SessionManager.getValue(getApplicationContext(), "cid"))});
            // Each payment row of this sale and company is copied into a new row and the original
            // is removed by id, so with no payments only the sale row is deleted.
            if (c.moveToFirst()) {
                Double total = 0.0;
                do {
                    total = total + Double.valueOf(c.getString(2));
                    //APPEND MOVEMENT
                    ContentValues cv = new ContentValues();
                    // The copy keeps the cash closing, date, payment type and amount of the
                    // original but has an empty id_sale and a note naming the deleted ticket
                    // number.
                    cv.put("id_sale", "");
                    cv.put("id_cashclosing", c.getString(1));
                    cv.put("db_date", c.getString(4));
                    cv.put("type", c.getString(3));
                    cv.put("note", "Venta eliminada " + num_ticket);
                    cv.put("total", c.getString(2));
                    DB.insert("cnpr_sales_payments", cv, false);
                    DB.delete("cnpr_sales_payments", c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            // The sale row itself is deleted last, after its payments; any exception skips the
            // remaining steps and is only logged.
            Log.e("DELETE_RESULT", ":" + DB.delete("cnpr_sales", ticket_id));
        } catch (Exception ex) {
            Log.e("DELETE_ERR", ex.getMessage());
        }
        // onBackPressed finishes the activity with the "end" result before the helper is closed,
        // so the caller always gets RESULT_OK even when deletion failed.
        onBackPressed();
        DB.close();
    }

    /**
     * Returns the address label plus the client's address, or "" when no client row matches this
     * id and company or the query fails; reloadTicket hides the line on "". If several rows match,
     * the last one wins.
     */
    public String getClientAddress(String id_client) {
        String client_address = "";
        Log.e("getClientAdress_1", ":" + id_client + " = " + SessionManager.getValue(this, "cid"));
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT address from cnpr_clients where id = ? and id_company = ?",
                    new String[]{String.valueOf(id_client), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (c.moveToFirst()) {
                do {
                    client_address = getString(R.string.ticket_client_address_label) + " " + c.getString(0);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        return client_address;
    }

    /**
     * Same lookup as getClientAddress but for the client's name, with the client label prefix; ""
     * means no match or an error.
     */
    public String getClientName(String id_client) {
        String client_name = "";
        Log.e("getClientName_1", ":" + id_client + " = " + SessionManager.getValue(this, "cid"));
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT name from cnpr_clients where id = ? and id_company = ?",
                    new String[]{String.valueOf(id_client), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (c.moveToFirst()) {
                do {
                    client_name = getString(R.string.ticket_client_label) + " " + c.getString(0);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        return client_name;
    }

    /**
     * Saves the bitmap into the device's MediaStore image collection titled with the app name and
     * sale id, and returns the stored image's URI for sharing.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();  // Convert bitmap to byte array
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns the new image's URI as a string, which is parsed back into a Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, getString(R.string.app_name) + "_ticket_" + ticket_id, null);
        return Uri.parse(path);
    }

    /**
     * Returns the seller label, ": " and the user's name for this user id and company, or "" on no
     * match or error, which reloadTicket uses to hide the seller line.
     */
    public String getSellerName(String user_id) {
        String seller_name = "";
        Log.e("getSellerName_1", ":" + user_id + " = " + SessionManager.getValue(this, "cid"));
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT name from cnpr_users where id = ? and id_company = ?",
                    new String[]{String.valueOf(user_id), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (c.moveToFirst()) {
                do {
                    seller_name = getString(R.string.ticket_seller) + ": " + c.getString(0);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        return seller_name;
    }

    /**
     * Replaces printerList with the current session user's printers, sorted by name
     * case-insensitively; on a query error the list stays empty or partial and the error is only
     * logged.
     */
    public void loadPrinterList() {
        printerList.clear();
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Subqueries turn the brand and paper type ids into brand name, script, paper type and
            // size, so each Printer is built from eight columns in this exact order.
            Cursor c = db.rawQuery("SELECT id, name,(SELECT brand from sys_printer_brand where id = id_printer_brand) as brand, (SELECT paper_type from sys_paper_type where id = id_paper_type) as paper, address, uuid, (SELECT script from sys_printer_brand where id = id_printer_brand) as script, (SELECT size from sys_paper_type where id = id_paper_type) as size from cnpr_printers where id_user = ?  ORDER BY lower(name) ASC;",
                    new String[]{String.valueOf(SessionManager.getValue(this, "uid"))});
            if (c.moveToFirst()) {
                do {
                    Printer newprinter = new Printer(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7));
                    printerList.add(newprinter);
                } while (c.moveToNext());

            }
            c.close();
        } catch (Exception ex) {
            Log.e("update error", ex.getMessage());
        }
        DB.close();

    }

    /**
     * A full-width row 1 pixel high with the dark text colour as background, used as the separator
     * line above the payments.
     */
    public LinearLayout newLine() {
        LinearLayout.LayoutParams details_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout detail_layout = new LinearLayout(this);
        detail_layout.setOrientation(LinearLayout.HORIZONTAL);
        detail_layout.setLayoutParams(details_params);
        detail_layout.setBackgroundResource(R.color.textDark);
        return detail_layout;
    }

    /**
     * Builds one two-column row: title on the left, value right-aligned on the right, both 14sp
     * black, or red with strike-through when is_cancelled is 1.
     */
    public LinearLayout newTicketDetail(String title, String value, int is_cancelled) {
        LinearLayout.LayoutParams details_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout detail_layout = new LinearLayout(this);
        detail_layout.setOrientation(LinearLayout.HORIZONTAL);
        detail_layout.setWeightSum(2f);
        detail_layout.setLayoutParams(details_params);

        // Both cells and the row share this one params object, so each cell has weight 1 out of
        // the row's weight sum of 2 and takes half the width.
        details_params.weight = 1;
        TextView title_detail = new TextView(this);
        title_detail.setLayoutParams(details_params);
        title_detail.setText(title);
        title_detail.setTextColor(Color.BLACK);
        title_detail.setTextSize(14);
        // Only the value 1 marks a cancelled line; any other value, including the 0 that totals
        // rows pass, keeps normal styling.
        if (is_cancelled == 1) {
            title_detail.setTextColor(Color.RED);
            title_detail.setPaintFlags(title_detail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        detail_layout.addView(title_detail);

        TextView value_detail = new TextView(this);

        value_detail.setLayoutParams(details_params);
        value_detail.setText(value);
        value_detail.setGravity(Gravity.RIGHT);
        value_detail.setTextColor(Color.BLACK);

        if (is_cancelled == 1) {
            value_detail.setTextColor(Color.RED);
            value_detail.setPaintFlags(value_detail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        value_detail.setTextSize(14);
        detail_layout.addView(value_detail);

        return detail_layout;
    }

    /**
     * Handles two returns: the printer editor, whose extras describe a printer to print to at
     * once, and any other request, such as the cancel screen, which triggers a full reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // request_printer_add is an Integer, unboxed for this comparison; addPrinter passes its
        // intValue as the request code.
        if (requestCode == AppUtils.request_printer_add) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                        Log.e("OBTENER IMPRESORA", "+" + AppUtils.request_printer_add);
                        Printer new_printer = new Printer();

                        // Each printer field is set only when its extra is present; absent extras
                        // leave the field as the new Printer has it.
                        if (intent.hasExtra("address")) {
                            new_printer.setAddress(intent.getStringExtra("address"));
                        }
                        if (intent.hasExtra("uuid")) {
                            new_printer.setUuid(intent.getStringExtra("uuid"));
                        }
                        if (intent.hasExtra("id_printer_brand")) {
                            new_printer.setBrandId(intent.getStringExtra("id_printer_brand"));
                        }
                        if (intent.hasExtra("id_paper_type")) {
                            new_printer.setSizeId(intent.getStringExtra("id_paper_type"));
                        }
                        // A cancelled result or null intent from the editor skips printing
                        // entirely and does not reload the ticket.
                        PrinterModel(new_printer);
            }
        }else{
            // Any request code other than the printer one lands here, including 0 from the cancel
            // screen, so the receipt is rebuilt with fresh data.
            reloadTicket();
        }
    }

    /**
     * Always finishes with RESULT_OK and end = true, whether the user navigates back or execDelete
     * calls this after deleting.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("end", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Order matters: ticket_id must be read and resolved before reloadTicket runs, since every
     * query there uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftransactions_ticket);

        //REUSABLE VARIABLES
        current_context = this;

        //get id from previus activity
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Scans the extras for the "ticket_id" key and converts its value with toString, so
            // numeric and text extras both work; without it ticket_id stays "".
            for (String key : bundle.keySet()) {
                if (key.equals("ticket_id")) {
                    ticket_id = bundle.get(key).toString();
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }
        btn_ticket_cancel =  findViewById(R.id.btn_ticket_cancel);
        //resolve the stored id of the sale
        AppDatabaseHelper db_helper = new AppDatabaseHelper(this);
        db_helper.open();
        try{
            Log.e("Inserted_done_1", ":" + ticket_id);
            // If getCorrectId throws, ticket_id keeps the value from the intent and the error is
            // only logged.
            ticket_id = db_helper.getCorrectId("cnpr_sales", ticket_id);
            Log.e("Inserted_done_2", ":" + ticket_id);
        }catch (Exception ex){
            Log.e("ERROR",ex.getMessage());
        }
        db_helper.close();


        //Set Title Bar and back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The receipt is built before the buttons are wired; reloadTicket itself configures the
        // cancel/delete button.
        reloadTicket();

        Button btn_ticket_share = findViewById(R.id.btn_ticket_share);
        // Without the app permission "menu_transactions_share" the share button is hidden and gets
        // no listener.
        if (!AppUtils.hasPermission(this, "menu_transactions_share")) {
            btn_ticket_share.setVisibility(View.GONE);
        }else{
            btn_ticket_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writing the image to MediaStore is gated on WRITE_EXTERNAL_STORAGE; when it
                    // is granted, sharing starts at once.
                    if (ContextCompat.checkSelfPermission(Transactions_ticket.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The runtime request is only made on API 23 and later; request code
                            // 2011 is the one onRequestPermissionsResult checks before sharing.
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2011);
                        }
                    }else{
                        shareButton();
                    }
                }
            });
        }

        Button btn_ticket_print = findViewById(R.id.btn_ticket_print);
        if (!AppUtils.hasPermission(this, "menu_transactions_print")) {
            btn_ticket_print.setVisibility(View.GONE);
        }else{
            btn_ticket_print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reloads printers on every click so printers added through the editor appear
                    // in the next dialog.
                    loadPrinterList();
                    if (printerList.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Transactions_ticket.this);
                        builder.setTitle("Selecciona impresora");
                        // The dialog body is an inflated container holding a RecyclerView built in
                        // code that lists printerList through PrinterAdapter2.
                        LinearLayout container = (LinearLayout) LayoutInflater.from(Transactions_ticket.this).inflate(R.layout._layout_dialog_custom, null);
                        container.setPadding(38, 34, 38, 0);

                        final PrinterAdapter2 printerAdapter = new PrinterAdapter2(printerList, Transactions_ticket.this);
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Transactions_ticket.this);
                        RecyclerView recycler_view = new RecyclerView(Transactions_ticket.this);
                        recycler_view.setLayoutManager(mLayoutManager);
                        recycler_view.setItemAnimator(new DefaultItemAnimator());
                        recycler_view.setAdapter(printerAdapter);
                        recycler_view.setItemAnimator(new DefaultItemAnimator());
                        container.addView(recycler_view);
                        builder.setView(container);

                        // "Agregar" opens the printer editor instead of printing; the new printer
                        // is printed to when the editor returns.
                        builder.setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addPrinter();
                            }
                        });
                        builder.setNeutralButton("Cancelar ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        // Kept in the dialog field so PrinterModel can dismiss it after a
                        // successful print.
                        dialog = builder.create();
                        dialog.show();
                        // The neutral button only exists after show(), so it is recoloured red
                        // after the dialog is displayed.
                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        nbutton.setTextColor(Color.RED);
                    }else{
                        // With no saved printers the dialog is skipped and the editor opens
                        // directly.
                        addPrinter();
                    }
                }
            });
        }
    }

    /**
     * Shares only for request 2011 with the first permission granted; any other outcome, including
     * other request codes, shows the refusal toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareButton();
        }else{
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the whole receipt from the database, so it can run again after returning from the
     * cancel screen without duplicating rows.
     */
    public void reloadTicket() {
        ticket_content =  findViewById(R.id.ticket_content);
        TextView ticket_footer =  findViewById(R.id.ticket_footer);
        ticket_footer.setText(AppUtils.getTicketMessage(this));

        TextView ticket_client =  findViewById(R.id.ticket_client);
        TextView ticket_client_address =  findViewById(R.id.ticket_client_address);
        TextView ticket_seller =  findViewById(R.id.ticket_seller);

        ImageView ticket_logo =  findViewById(R.id.ticket_logo);
        TextView ticket_name =  findViewById(R.id.ticket_name);
        TextView ticket_address =  findViewById(R.id.ticket_address);
        TextView ticket_phone =  findViewById(R.id.ticket_phone);

        TextView ticket_date =  findViewById(R.id.ticket_date);
        TextView ticket_num =  findViewById(R.id.ticket_num);
        TextView ticket_total =  findViewById(R.id.ticket_total);
        TextView ticket_type =  findViewById(R.id.ticket_type);

        LinearLayout ticket_details =  findViewById(R.id.ticket_details);
        // Detail and payment rows are added dynamically, so both containers are emptied first on
        // every reload.
        ticket_details.removeAllViews();

        LinearLayout ticket_payments =  findViewById(R.id.ticket_payments);
        ticket_payments.removeAllViews();

        Bitmap default_icon;
        default_icon = AppUtils.getStoreLogo(this, 400);
        // The logo appears only with the "setting_store_ticket_full" permission and a non-null
        // logo of size 400.
        if (AppUtils.hasPermission(this, "setting_store_ticket_full") && default_icon != null) {
            ticket_logo.setImageBitmap(default_icon);
        } else {
            ticket_logo.setVisibility(View.GONE);
        }

        String store_name = AppUtils.getStoreName(this, true);
        String store_address = AppUtils.getStoreAddress(this);
        String store_phone = AppUtils.getStorePhone(this);



        Boolean has_store_data = false;

        if (store_name.equals("")) {
            ticket_name.setVisibility(View.GONE);
        } else {
            ticket_name.setText(store_name);
            has_store_data = true;
        }
        if (store_address.equals("")) {
            ticket_address.setVisibility(View.GONE);
        } else {
            ticket_address.setText(store_address);
            has_store_data = true;
        }
        if (store_phone.equals("")) {
            ticket_phone.setVisibility(View.GONE);
        } else {
            ticket_phone.setText(store_phone);
            has_store_data = true;
        }
        // When name, address and phone are all empty, the spacing block before the date is hidden
        // as well.
        if (!has_store_data) {
            RelativeLayout ticket_date_margin =  findViewById(R.id.ticket_date_margin);
            ticket_date_margin.setVisibility(View.GONE);
        }


        String ticket_date_loaded = "";
        String ticket_total_discount = "";
        String ticket_total_discount_pct = "";
        String ticket_total_total = "";
        // Computed total, kept as a number because it is reused later to compute change or amount
        // pending.
        Double ticket_total_taxed = 0.0;
        String ticket_total_subtotal = "";
        String ticket_done = "";
        Double ticket_payments_total = 0.0;


        DB = new AppDatabaseHelper(this);
        DB.open();

        SQLiteDatabase db;
        try {

            db = DB.getWritableDatabase();
            // A due_date stored as the text 'null' is treated as SQL NULL, so IFNULL falls back to
            // db_date; the chosen value is converted to local time before parsing.
            Cursor c = db.rawQuery("SELECT datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime'), total, subtotal, discount, discount_pct, num_ticket,taxes, id_client, cancelled, id_user, done from cnpr_sales where id = ? and id_company = ?",
                    new String[]{String.valueOf(ticket_id), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (c.moveToFirst()) {
                do {
                    // A timestamp that does not match yyyy-MM-dd HH:mm:ss throws here and the
                    // catch below skips the rest of the receipt.
                    Date tempdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(0));
                    String out = new SimpleDateFormat("dd-MMM-yyyy").format(tempdate);
                    // Periods are removed from the formatted month and the result uppercased; this
                    // form is also compared with each payment date below.
                    out = out.replace(".","");
                    out = out.toUpperCase();
                    ticket_date.setText(out + " " + new SimpleDateFormat("HH:mm").format(tempdate));
                    ticket_num.setText("#" + c.getString(5));


                    num_ticket = "#" + c.getString(5);
                    ticket_date_loaded = out;
                    ticket_total_subtotal = c.getString(2);
                    ticket_total_discount = c.getString(3);
                    ticket_total_discount_pct = c.getString(4);
                    Log.e("total_sale_1", c.getString(1));
                    Log.e("total_sale_3", c.getString(3));
                    Log.e("total_sale_6", c.getString(6));
                    // subtotal - discount + taxes
                    ticket_total_taxed = (c.getDouble(2) - c.getDouble(3)) + c.getDouble(6);
                    ticket_total_total = String.valueOf(ticket_total_taxed);
                    Log.e("taxes", ":" + c.getDouble(6));
                    ticket_client.setText(getClientName(c.getString(7)));
                    // The client line is visible only when the store setting allows it and a
                    // client name was found; the same rule applies to the address and seller.
                    if (AppUtils.displayClient(this) && !ticket_client.getText().equals("")) {
                        ticket_client.setVisibility(View.VISIBLE);
                    } else {
                        ticket_client.setVisibility(View.GONE);
                    }

                    ticket_client_address.setText(getClientAddress(c.getString(7)));
                    if (AppUtils.displayClientAddress(this) && !ticket_client_address.getText().equals("")) {
                        ticket_client_address.setVisibility(View.VISIBLE);
                    } else {
                        ticket_client_address.setVisibility(View.GONE);
                    }

                    // Only a cancelled value of 1 sets the flag; it is never cleared here.
                    if (c.getInt(8) == 1) {
                        cancelled = true;
                    }

                    ticket_seller.setText(getSellerName(c.getString(9)));
                    if (AppUtils.displaySeller(this) && !ticket_seller.getText().equals("")) {
                        ticket_seller.setVisibility(View.VISIBLE);
                    } else {
                        ticket_seller.setVisibility(View.GONE);
                    }

                    ticket_total.setText(AppUtils.getMoneyFormat(ticket_total_total, getApplicationContext()));
                    ticket_done = c.getString(10);
                    // done = "1" marks a completed sale; anything else is an open order, titled
                    // with its ticket number.
                    if (ticket_done.equals("1")) {
                        setTitle(getString(R.string.transaction_ticket));
                        ticket_type.setText("- TICKET DE COMPRA -");
                    } else {
                        setTitle("PEDIDO #" + c.getString(5));
                        ticket_type.setText("- PEDIDO ABIERTO -");

                        // Open orders hide the cancel button and set the button bar's weight sum
                        // to 2 for the two remaining buttons.
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_btn);
                        linearLayout.setWeightSum(2f);
                        btn_ticket_cancel.setVisibility(View.GONE);
                    }
                } while (c.moveToNext());
            }
            c.close();
            Cursor d = db.rawQuery("SELECT quantity, name, total, cancelled, price, discount from cnpr_sales_details where id_sale = ? and id_company = ? ORDER BY name ASC",
                    new String[]{String.valueOf(ticket_id), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (d.moveToFirst()) {
                do {
                    int discount_value = 0;
                    // An empty discount string leaves the line discount at 0 instead of reading it
                    // as an int.
                    if (!d.getString(5).equals(""))
                        discount_value = d.getInt(5);
                    Double price = (Double.parseDouble(d.getString(4)));
                    // Line discount is a whole percent: price 50 with discount 20 gives 50 - 50 ×
                    // 0.01 × 20 = 40.
                    Double discounted = price - price * 0.01 * discount_value;
                    // Each item gives two rows: name with line total, then an indented "quantity x
                    // discounted unit price" row, both struck through if the line is cancelled.
                    ticket_details.addView(newTicketDetail(d.getString(1), AppUtils.getMoneyFormat(d.getString(2), getApplicationContext()), d.getInt(3)));
                    ticket_details.addView(newTicketDetail("     " + d.getString(0) + " x " + AppUtils.getMoneyFormat(String.valueOf(discounted), getApplicationContext()), "", d.getInt(3)));
                } while (d.moveToNext());
            }
            d.close();
            Boolean has_discount = false;
            // The discount block appears only when the sale discount is non-empty and parses above
            // 0 via getDoubleFromMile; it starts with a blank spacer row and the subtotal.
            if (!ticket_total_discount.equals("")  && AppUtils.getDoubleFromMile(ticket_total_discount) > 0) {
                String discount_label = getString(R.string.sell_discount);
                has_discount = true;
                ticket_details.addView(newTicketDetail(" ", " ", 0));
                ticket_details.addView(newTicketDetail("Subtotal", AppUtils.getMoneyFormat(ticket_total_subtotal, getApplicationContext()), 0));

                // The percent is appended only when discount_pct is present, not the text "null"
                // and above 0, e.g. "10" adds "(10%)" to the label.
                if (ticket_total_discount_pct != null && !ticket_total_discount_pct.equals("") && !ticket_total_discount_pct.equals("null") && Double.valueOf(ticket_total_discount_pct) > 0) {
                    discount_label = discount_label + " " + "(" + ticket_total_discount_pct + "%)";
                }
                ticket_details.addView(newTicketDetail(discount_label, AppUtils.getMoneyFormat(ticket_total_discount, getApplicationContext()),0));
            }

            /// ADD TAXES TOTALS
            Cursor e = db.rawQuery("SELECT name, total, type, value from cnpr_sales_taxes where id_sale = ? and id_company = ? ORDER BY id ASC",
                    new String[]{String.valueOf(ticket_id), String.valueOf(SessionManager.getValue(this, "cid"))});
            if (e.moveToFirst()) {
                // Taxes need a subtotal above them; it is added here only if the discount block
                // did not already add it, so it appears at most once.
                if (!has_discount) {
                    ticket_details.addView(newTicketDetail(" ", " ", 0));
                    ticket_details.addView(newTicketDetail("Subtotal", AppUtils.getMoneyFormat(ticket_total_subtotal, getApplicationContext()), 0));
                }

                do {
                    String tax_name = e.getString(0);
                    int tax_type = e.getInt(2);
                    // Tax type 1 is a rate, so its value is appended as a percent, e.g. value 16
                    // gives "name (16.0%)"; other types show only the name.
                    if (tax_type == 1) {
                        tax_name = tax_name + " (" + e.getDouble(3) + "%)";
                    }
                    ticket_details.addView(newTicketDetail(tax_name, AppUtils.getMoneyFormat(e.getString(1), getApplicationContext()), 0));
                } while (e.moveToNext());
            }


            e.close();
            Cursor f = db.rawQuery("SELECT type, total, datetime(db_date,'localtime') FROM cnpr_sales_payments where id_sale = ? and id_company = ? ORDER BY db_date ASC",
                    new String[]{String.valueOf(ticket_id), String.valueOf(SessionManager.getValue(this, "cid"))});
            String label = "";
            // Payments are listed only when the store setting allows it and at least one payment
            // exists; the change/pending line is therefore also skipped otherwise.
            if (AppUtils.displayPayment(this) &&  f.moveToFirst()) {

                ticket_payments.addView(newLine());
                do {

                    if (f.getString(0).equals("payment_card")) {
                        label = getString(R.string.payment_card);
                    } else if (f.getString(0).equals("payment_credit")) {
                        label = getString(R.string.payment_credit);
                    } else if (f.getString(0).equals("payment_other")) {
                        label = getString(R.string.payment_other);
                    } else if (f.getString(0).equals("payment_cash")) {
                        label = getString(R.string.payment_cash);
                    } else {
                        // An unrecognized payment type gets an empty label and is left out of both
                        // the list and the paid total.
                        label = "";
                    }
                    Date tempdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.getString(2));

                    String out = new SimpleDateFormat("dd-MMM-yyyy").format(tempdate);
                    out = out.replace(".","");
                    out = out.toUpperCase();
                    // The date comparison uses the day string only, so a payment made later on the
                    // sale's day shows no date on a completed sale.
                    if (!label.equals("")) {
                        //SHOW THE PAYMENT DATE IF THE ORDER IS OPEN OR THE PAYMENT DATE DIFFERS FROM THE SALE DATE
                        if (!ticket_done.equals("1") || !out.equals(ticket_date_loaded)) {
                            label = label + " (" + out + ")";
                        }
                        ticket_payments_total = ticket_payments_total + f.getDouble(1);
                        ticket_payments.addView(newTicketDetail("- " + label, AppUtils.getMoneyFormat(f.getString(1), getApplicationContext()), 0));
                    }

                } while (f.moveToNext());
                // Paid minus total: paid 150 on 104.4 shows change 45.6; paid 50 shows "Pendiente"
                // 54.4 after the sign flip; exactly 0 adds no line.
                Double change = ticket_payments_total - ticket_total_taxed;
                label = "";
                if (change < 0) {
                    label = "Pendiente";
                    change = change * -1;
                } else if (change > 0) {
                    label = getString(R.string.sell_quantity_change);
                }

                if (!label.equals("")) {
                    ticket_payments.addView(newTicketDetail("= " + label, AppUtils.getMoneyFormat(String.valueOf(change), getApplicationContext()), 0));
                }

            }

            f.close();
        } catch (Exception ex) {
            // Any failure in loading stops the remaining sections; the helper is still closed and
            // the buttons still configured below.
            Log.e("discount_error", ex.getMessage());
        }

        DB.close();

        // An already cancelled sale turns the cancel button into a delete button.
        if (cancelled) {
            // Deleting needs "menu_transactions_delete_full"; without it the button is hidden,
            // though its text and listener are still set.
            if (!AppUtils.hasPermission(this, "menu_transactions_delete_full")) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_btn);
                linearLayout.setWeightSum(2f);

                btn_ticket_cancel.setVisibility(View.GONE);
            }

            btn_ticket_cancel.setText(getString(R.string.btn_delete));
            btn_ticket_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(Transactions_ticket.this)
                        .setMessage(getString(R.string.btn_delete_confirm))
                        .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs only after the user confirms; "no" just closes the
                                // dialog.
                                execDelete();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), null)
                        .show();
                }
            });
        } else {
            // Cancelling needs "menu_transactions_cancel"; without it the button is hidden and the
            // bar's weight sum set to 2.
            if (!AppUtils.hasPermission(this, "menu_transactions_cancel")) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_btn);
                linearLayout.setWeightSum(2f);
                btn_ticket_cancel.setVisibility(View.GONE);
            }
            btn_ticket_cancel.setText(getString(R.string.btn_cancel));
            btn_ticket_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Transactions_ticket.this, Transactions_ticket_cancel.class);
                    intent.putExtra("ticket_id",(Transactions_ticket.this).ticket_id);
                    // Request code 0 sends the cancel screen's return to onActivityResult's reload
                    // branch, so the receipt picks up the new cancelled state.
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * Shares the receipt as a JPEG with a subject built from the uppercased store name, when
     * present, and "TICKET DE COMPRA".
     */
    public void shareButton(){
        //share image file
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String subject = "";
        String store_name = AppUtils.getStoreName(this, true).toUpperCase();
        if (!store_name.equals("")) {
            subject += store_name + " | ";
        }
        subject += "Ticket de compra".toUpperCase();
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, "Gracias por tu compra");

        // Renders ticket_content as currently laid out, so the image matches what reloadTicket
        // last built on screen.
        Bitmap returnedBitmap = getBitmapFromView(ticket_content);
        // The image is saved to MediaStore first and its URI passed as the stream; the chooser
        // lets the user pick the receiving app.
        share.putExtra(Intent.EXTRA_STREAM, getImageUri(this, returnedBitmap));
        share.setType("image/jpeg");
        startActivity(Intent.createChooser(share, "Share"));
    }
}
