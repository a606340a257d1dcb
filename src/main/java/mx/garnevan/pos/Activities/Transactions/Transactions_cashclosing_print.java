/*
 * Shows the cash-closing ticket for one closing record and lets the user share it as a JPEG image
 * or print it on a saved printer. onCreate reads cashclosing_id from the intent, and reloadTicket
 * uses it to query the closing row and fill the ticket views. The share button checks storage
 * permission, then renders ticket_content to a bitmap, stores it in MediaStore and opens a send
 * chooser. The print button loads the user's printers into a selection dialog, or opens the
 * printer editor when there are none; a printer returned from the editor arrives in
 * onActivityResult and goes to PrinterModel. The DB field is replaced by each method that opens
 * it, and getSellerName reuses whichever instance is currently open.
 */
package mx.garnevan.pos.Activities.Transactions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PrinterAdapter;
import app.printing.CashClosingPrinter;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import base.BaseActivity;

import app.models.Printer;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.R;

public class Transactions_cashclosing_print extends BaseActivity {
    public String TAG = "Transactions_cashclosing_ticket";
    /**
     * Empty until onCreate finds the "cashclosing_id" extra; it is the query key in reloadTicket,
     * the delete key in execDelete, part of the stored image title and the argument passed to the
     * printer.
     */
    public String cashclosing_id = "";
    public Context current_context;
    public LinearLayout ticket_content;
    public Menu top_menu;
    /**
     * Holds the printer selection dialog so PrinterModel can dismiss it after a successful print.
     */
    public AlertDialog dialog;
    /**
     * Reassigned and reopened by execDelete, loadPrinterList and reloadTicket; getSellerName reads
     * it without opening it, so it only works while reloadTicket holds it open.
     */
    private AppDatabaseHelper DB;
    /**
     * Cleared and refilled by loadPrinterList on every print tap, then handed to the
     * PrinterAdapter shown in the dialog.
     */
    private List<Printer> printerList = new ArrayList<>();
    public Boolean cancelled = false;

    /**
     * The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
     * height. The background is painted first so the JPEG made later in getImageUri has an opaque
     * base instead of transparent pixels.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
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
     * Brand and paper size are set only after connect succeeds and before print runs, so the
     * printer is configured for the ticket before it is sent. If the connection fails, a toast is
     * shown and the selection dialog stays open so the user can pick another printer.
     */
    public void PrinterModel(Printer pr) {
        Log.e("PrinterModel", "TRUE");
        CashClosingPrinter prnt = new CashClosingPrinter(this);
        if (prnt.connect(pr.getAddress(), pr.getUuid())) {
            prnt.SetBrand(pr.getBrandId());
            prnt.SetPaper(pr.getSizeId());
            prnt.print(cashclosing_id);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            Toast.makeText(this, "No se pudo conectar a la impresora", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The "select" extra set to "1" is passed to the editor; whatever it returns comes back in
     * onActivityResult under request_printer_add, which prints immediately.
     */
    public void addPrinter() {
        Log.e("ADDPRINTER", "TRUE");
        Intent intent = new Intent(getApplicationContext(), Settings_printer_edit.class);
        intent.putExtra("select", "1");
        startActivityForResult(intent, AppUtils.request_printer_add);
    }

    /**
     * Deletes the cnpr_sales row keyed by cashclosing_id. If the delete throws, the error is
     * logged and del stays 0. In every case the activity then finishes through onBackPressed
     * before the database is closed.
     */
    public void execDelete() {
        DB = new AppDatabaseHelper(this);
        DB.open();
        int del = 0;
        try {
            del = DB.delete("cnpr_sales", cashclosing_id);
            Log.e("DELETE_RESULT", ":" + del);
        } catch (Exception e) {
            Log.e("DELETE_ERR", e.getMessage());
        }
        onBackPressed();
        DB.close();
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap into the shared image store under the title app_name +
        // "_ticket_" + cashclosing_id and returns a content URI string, which is parsed for the
        // share intent.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, getString(R.string.app_name) + "_ticket_" + cashclosing_id, null);
        return Uri.parse(path);
    }

    /**
     * Looks up a user's name within the current company ("cid" from the session). It returns an
     * empty string when no row matches or the query fails. If several rows matched, the last one
     * read would win.
     */
    public String getSellerName(String user_id) {
        Log.e("getSellerName_1", ":" + user_id + " = " + SessionManager.getValue(this, "cid"));
        String userName = "";
        try {
            SQLiteDatabase sqlDB = DB.getWritableDatabase();
            Cursor cursor = sqlDB.rawQuery("SELECT name from cnpr_users where id = ? and id_company = ?", new String[]{String.valueOf(user_id), String.valueOf(SessionManager.getValue(Transactions_cashclosing_print.this, "cid"))});
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(0);
                    userName = name;

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
        return userName;
    }

    /**
     * Each subquery resolves a lookup id on the printer row into the brand name, paper type, brand
     * script and paper size. Rows are limited to the session user ("uid") and sorted
     * case-insensitively by name. If the query throws, printerList keeps whatever rows were added
     * before the error.
     */
    public void loadPrinterList() {
        printerList.clear();
        DB = new AppDatabaseHelper(this);
        DB.open();
        SQLiteDatabase sqlDB;
        try {
            String sql = "SELECT " +
                    "id, name," +
                    "(SELECT brand from sys_printer_brand where id = id_printer_brand) as brand, " +
                    "(SELECT paper_type from sys_paper_type where id = id_paper_type) as paper, " +
                    "address, uuid, " +
                    "(SELECT script from sys_printer_brand where id = id_printer_brand) as script, " +
                    "(SELECT size from sys_paper_type where id = id_paper_type) as size " +
                    "from cnpr_printers where id_user = ? " +
                    " ORDER BY lower(name) ASC;";
            sqlDB = DB.getWritableDatabase();
            Cursor cursor = sqlDB.rawQuery(sql, new String[]{String.valueOf(SessionManager.getValue(this, "uid"))});
            if (cursor.moveToFirst()) {
                do {
                    // Printer's constructor takes the eight columns in the exact order of the
                    // SELECT list, so reordering the query changes which field receives which
                    // value.
                    Printer pr = new Printer(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                    printerList.add(pr);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();
    }

    /**
     * Builds a full-width separator one pixel high, filled with the textDark colour.
     */
    public LinearLayout newLine() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setLayoutParams(lp);
        item.setBackgroundResource(R.color.textDark);
        return item;
    }

    /**
     * Builds one row of the ticket: label on the left and value right-aligned. Each TextView has
     * weight 1 against a weight sum of 2, so each takes half the width. A type of 1 draws both
     * texts red with strikethrough; any other type leaves them plain black.
     */
    public LinearLayout newTicketDetail(String extra_label, String extra_val, int type) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setWeightSum(2f);
        item.setLayoutParams(lp);

        // The same LayoutParams object is shared by the row and both TextViews, so this weight
        // applies to all three.
        lp.weight = 1.0f;

        TextView label = new TextView(this);
        label.setLayoutParams(lp);
        label.setText(extra_label);
        label.setTextColor(Color.BLACK);
        label.setTextSize(14);
        if(type == 1){
            label.setTextColor(Color.RED);
            label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        item.addView(label);

        TextView val = new TextView(this);
        val.setLayoutParams(lp);
        val.setText(extra_val);
        val.setGravity(Gravity.RIGHT);
        val.setTextColor(Color.BLACK);
        if(type == 1){
            val.setTextColor(Color.RED);
            val.setPaintFlags(val.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        val.setTextSize(14);
        item.addView(val);
        return item;
    }

    /**
     * For the printer-add request, a Printer is built only from the extras that are present, and
     * missing ones leave their fields unset before printing. A cancelled or empty result does
     * nothing. Any other request code refreshes the ticket.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (requestCode == AppUtils.request_printer_add) {
            if (resultCode == RESULT_OK) {
                if (returnIntent != null) {
                    Log.e("OBTENER IMPRESORA", "+" + AppUtils.request_printer_add);
                    Printer pr = new Printer();
                    if (returnIntent.hasExtra("address")) {
                        pr.setAddress(returnIntent.getStringExtra("address"));
                    }
                    if (returnIntent.hasExtra("uuid")) {
                        pr.setUuid(returnIntent.getStringExtra("uuid"));
                    }
                    if (returnIntent.hasExtra("id_printer_brand")) {
                        pr.setBrandId(returnIntent.getStringExtra("id_printer_brand"));
                    }
                    if (returnIntent.hasExtra("id_paper_type")) {
                        pr.setSizeId(returnIntent.getStringExtra("id_paper_type"));
                    }
                    PrinterModel(pr);
                }
            }
        } else {
            reloadTicket();
        }
    }

    /**
     * Every exit, including the toolbar navigation arrow, finishes with RESULT_OK and "end" set to
     * true.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("end", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftransactions_cashclosing_print);

        current_context = this;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Accepts the id under any extra type, because toString is applied to whatever object
            // is stored under the key. If the key is absent, cashclosing_id stays empty.
            for (String key : extras.keySet()) {
                if (key.equals("cashclosing_id")) {
                    cashclosing_id = extras.get(key).toString();
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }

        setTitle(getString(R.string.transaction_cashclosing));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before the buttons are wired, so ticket_content is already set before the share
        // button can call shareButton.
        reloadTicket();

        Button share = (Button) findViewById(R.id.btn_ticket_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permissionCheck = ContextCompat.checkSelfPermission(Transactions_cashclosing_print.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 2011 is the code onRequestPermissionsResult checks before
                        // sharing. Below API 23 the permission is granted at install time, so the
                        // check above already passes and this branch is not needed.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2011);
                    }
                } else {
                    shareButton();
                }
            }
        });

        Button print = (Button) findViewById(R.id.btn_ticket_print);
        // Users without the "menu_transactions_print" permission never see the print button, so
        // nothing below it can run for them.
        if (!AppUtils.hasPermission(this, "menu_transactions_print")) {
            print.setVisibility(View.GONE);
        } else {
            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reloaded on each tap so printers added through the editor appear the next
                    // time the dialog opens.
                    loadPrinterList();
                    if (printerList.size() > 0) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Transactions_cashclosing_print.this);
                        builder1.setTitle("Selecciona impresora");

                        LayoutInflater factory = LayoutInflater.from(Transactions_cashclosing_print.this);
                        LinearLayout tv_exclude_details_holder = (LinearLayout) factory.inflate(R.layout._layout_dialog_custom, null);
                        tv_exclude_details_holder.setPadding(38, 34, 38, 0);

                        PrinterAdapter adapter = new PrinterAdapter(printerList, Transactions_cashclosing_print.this);
                        LinearLayoutManager linearLayout = new LinearLayoutManager(Transactions_cashclosing_print.this);
                        RecyclerView recyclerView = new RecyclerView(Transactions_cashclosing_print.this);
                        recyclerView.setLayoutManager(linearLayout);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapter);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        tv_exclude_details_holder.addView(recyclerView);
                        builder1.setView(tv_exclude_details_holder);

                        builder1.setPositiveButton(
                                "Agregar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        addPrinter();
                                    }
                                });

                        builder1.setNeutralButton(
                                "Cancelar ",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // Kept in the field so PrinterModel can dismiss it after printing.
                        // getButton returns the neutral button only after show, which is why the
                        // colour is set afterwards.
                        dialog = builder1.create();
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED);
                    } else {
                        addPrinter();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Shares only when this request code was granted. A denial, an empty result or any other
        // request code shows the cancellation toast.
        if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareButton();
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the ticket views from the closing row that matches both cashclosing_id and the session
     * company. ticket_details is emptied first so repeated calls, such as after returning from
     * another activity, do not stack duplicate rows.
     */
    public void reloadTicket() {
        ticket_content = (LinearLayout) findViewById(R.id.ticket_content);
        TextView ticket_footer = (TextView) findViewById(R.id.ticket_footer);
        ticket_footer.setText(getString(R.string.ticket_message_default).replace("<br>", "\n"));

        TextView ticket_auth = (TextView) findViewById(R.id.ticket_auth);
        TextView ticket_seller = (TextView) findViewById(R.id.ticket_seller);
        TextView ticket_name = (TextView) findViewById(R.id.ticket_name);
        TextView ticket_date = (TextView) findViewById(R.id.ticket_date);
        TextView ticket_total = (TextView) findViewById(R.id.ticket_total);
        LinearLayout ticket_details = (LinearLayout) findViewById(R.id.ticket_details);

        ticket_details.removeAllViews();

        String store_name = AppUtils.getStoreName(this, true);
        // An empty store name hides the name line instead of leaving a blank gap.
        if (store_name.equals("")) {
            ticket_name.setVisibility(View.GONE);
        } else {
            ticket_name.setText(store_name);
        }

        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase sqlDB = DB.getWritableDatabase();
            // Column order matters: indexes 2 to 5 are cash, card, credit and other payments, 6 is
            // the owner user id and 7 is the refund amount.
            Cursor cursor = sqlDB.rawQuery("SELECT db_date,id_user,payment_cash,payment_card,payment_credit,payment_other, id_user_owner, payment_refund from cnpr_sales_payments_cashclosings where id = ? and id_company = ?", new String[]{String.valueOf(cashclosing_id), String.valueOf(SessionManager.getValue(Transactions_cashclosing_print.this, "cid"))});
            if (cursor.moveToFirst()) {
                do {
                    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = inFormat.parse(cursor.getString(0));
                    SimpleDateFormat outFormat = new SimpleDateFormat("dd-MMM-yyyy");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    // The date is reformatted as day, abbreviated month and year in upper case,
                    // with any periods the locale adds to month abbreviations removed, followed by
                    // the 24-hour time.
                    String goal = outFormat.format(date).toUpperCase().replace(".", "") + " " + timeFormat.format(date);
                    ticket_date.setText(goal);
                    // An empty owner id clears the "Pertenece" line, so the line shows only when
                    // the closing has an owner.
                    if (!cursor.getString(6).equals("")) {
                        ticket_seller.setText("Pertenece: " + getSellerName(cursor.getString(6)));
                    } else {
                        ticket_seller.setText("");
                    }

                    ticket_auth.setText("Autoriza: " + getSellerName(cursor.getString(1)));
                    // The total is the sum of all five amount columns, and the refund is added
                    // like the others. For example, cash 100, card 50, credit 0, other 0 and
                    // refund 20 give 170.
                    ticket_total.setText(AppUtils.getMoneyFormat(String.valueOf(cursor.getDouble(2) + cursor.getDouble(3) + cursor.getDouble(4) + cursor.getDouble(5) + cursor.getDouble(7)), SessionManager.context));

                    // Each payment type gets its own row with type 0, so none of them uses the red
                    // strikethrough style.
                    ticket_details.addView(newTicketDetail(getString(R.string.payment_cash), AppUtils.getMoneyFormat(cursor.getString(2), SessionManager.context), 0));
                    ticket_details.addView(newTicketDetail(getString(R.string.payment_card), AppUtils.getMoneyFormat(cursor.getString(3), SessionManager.context), 0));
                    ticket_details.addView(newTicketDetail(getString(R.string.payment_credit), AppUtils.getMoneyFormat(cursor.getString(4), SessionManager.context), 0));
                    ticket_details.addView(newTicketDetail(getString(R.string.payment_other), AppUtils.getMoneyFormat(cursor.getString(5), SessionManager.context), 0));
                    ticket_details.addView(newTicketDetail(getString(R.string.payment_refund), AppUtils.getMoneyFormat(cursor.getString(7), SessionManager.context), 0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("discount_error", e.getMessage());
        }
        // Closed only after the loop, because the getSellerName calls above query through this
        // same open instance.
        DB.close();
    }

    /**
     * Requires reloadTicket to have set ticket_content. The subject is the upper-cased store name
     * followed by " | " when the name is non-empty, then the upper-cased ticket label. The ticket
     * view is attached as a JPEG stream through getImageUri.
     */
    public void shareButton() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        String store_name = AppUtils.getStoreName(this, true).toUpperCase();
        if (!store_name.equals("")) {
            store_name = store_name + " | ";
        }
        share.putExtra(Intent.EXTRA_SUBJECT, store_name + "Ticket de compra".toUpperCase());
        share.putExtra(Intent.EXTRA_TEXT, "Gracias por tu compra");
        share.putExtra(Intent.EXTRA_STREAM, getImageUri(this, getBitmapFromView(ticket_content)));
        share.setType("image/jpeg");
        startActivity(Intent.createChooser(share, "Share"));
    }
}
