/*
 * Prints a sale receipt on a Bluetooth receipt printer by writing ESC/POS command bytes and text
 * over an RFCOMM socket. A caller first opens the link with connect(mac, uuid), which keeps the
 * socket in a static field that every instance shares. The caller then sets the brand and paper
 * width and calls print. print loads the sale header, line items, taxes and payments from the
 * local SQLite tables into instance fields, and print_action hands off to printBill, which writes
 * the ticket from top to bottom and cuts the paper. Text width depends on the paper: "58" gives 31
 * columns and "80" gives 45, and printLeftRight pads its rows to exactly that width so printCustom
 * writes each one as a single line.
 */
package app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import base.BaseActivity;

import app.models.Payment;
import app.models.Product2;
import app.models.Tax;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mx.garnevan.pos.R;

/**
 * Holds one ticket's loaded data in instance fields, while the socket and stream are static, so an
 * instance prints through whatever connection the last connect call on any instance opened.
 */
public class BluetoothPrinter extends BaseActivity {

    /**
     * Shared by all instances; connect replaces it, disconnect closes it and sets it to null, and
     * printBill checks it for null before writing anything.
     */
    private static BluetoothSocket btsocket;
    /**
     * Assigned by printBill from btsocket before any write; every print helper writes to it, so
     * the helpers need printBill to have set it first.
     */
    private static OutputStream outputStream;
    /**
     * These command arrays are written to the stream as they are; printBill sends SELECT_FONT_A,
     * and printCustom picks one of the FONT_ arrays for its size code.
     */
    public static final byte[] INIT = {27, 64};
    public static byte[] FEED_LINE = {10};
    public static byte[] SELECT_FONT_A = {27, 33, 0};
    public static byte[] FONT_NORMAL = {27, 33, 0};
    public static byte[] FONT_BOLD = {27, 33, 8};
    public static byte[] FONT_MEDIUM = {27, 33, 32};
    public static byte[] FONT_LARGE = {27, 33, 16};
    public static byte[] SET_BAR_CODE_HEIGHT = {29, 104, 100};
    public static byte[] PRINT_BAR_CODE_1 = {29, 107, 2};
    public static byte[] SEND_NULL_BYTE = {0x00};
    public static byte[] SELECT_PRINT_SHEET = {0x1B, 0x63, 0x30, 0x02};
    public static byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 66, 0x00};
    public static byte[] SELECT_CYRILLIC_CHARACTER_CODE_TABLE = {0x1B, 0x74, 0x11};
    public static byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33, -128, 0};
    public static byte[] SET_LINE_SPACING_24 = {0x1B, 0x33, 24};
    public static byte[] SET_LINE_SPACING_30 = {0x1B, 0x33, 30};
    public static byte[] TRANSMIT_DLE_PRINTER_STATUS = {0x10, 0x04, 0x01};
    public static byte[] TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = {0x10, 0x04, 0x02};
    public static byte[] TRANSMIT_DLE_ERROR_STATUS = {0x10, 0x04, 0x03};
    public static byte[] TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = {0x10, 0x04, 0x04};

    public String TAG          = "POSPrinter";
    /**
     * Sale id that keys every query; when it is empty, loadDefaultInfo fills fixed ticket content
     * instead of reading the database.
     */
    public String id_sale      = "";
    public String id_client    = "";
    public String id_seller    = "";
    /**
     * Sale state read from the done column; "1" prints the purchase heading and any other value
     * prints the open-order heading.
     */
    public String done         = "0";
    /**
     * Header amounts are kept as text as read from the cursor; ticket_total is computed in
     * loadDefaultInfo instead, and printBill overwrites ticket_discount_pct with its printed
     * suffix.
     */
    public String ticket_subtotal     = "";
    public String ticket_discount     = "";
    public String ticket_discount_pct = "";
    public String ticket_total        = "";
    public String ticket_date         = "";
    public String num_ticket          = "";
    /**
     * Running sum of the listed payments, reset on each load and used to compute the change row.
     */
    public Double total_payment       = 0.00;

    public Context context;

    //Load Product details
    private List<Product2> ticket_details           = new ArrayList<>();
    /**
     * Filled by loadDefaultInfo and read by printBill; each load builds new lists, so one ticket's
     * rows never carry into the next.
     */
    private List<Tax> ticket_taxes                  = new ArrayList<>();
    private List<Payment> ticket_payments           = new ArrayList<>();
    private static AppDatabaseHelper DB;

    public String id_printer_brand = "";
    public String id_paper_type = "";
    /**
     * brand selects the layout in print_action, and paper ("58" or "80") sets every column width;
     * both must be set through SetBrand and SetPaper before print, because the empty defaults
     * match no case.
     */
    public String brand = "";
    public String paper = "";

    /**
     * Stores the context used for database helpers, session values, string resources and toasts.
     */
    public BluetoothPrinter(Context context){
        this.context = context;
    }

    /**
     * Opens a blocking RFCOMM connection to the device with the given MAC address and returns the
     * connected socket. Any exception, such as a malformed address or a refused connection, is
     * logged and the method returns null.
     */
    private static BluetoothSocket connectDevice(String mac, String uuid){
        BluetoothAdapter bluetoothAdapter;
        BluetoothDevice device;
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Asks for the adapter to be enabled when it is off; the connection attempt below
            // still runs straight away.
            if(!bluetoothAdapter.isEnabled()){
                bluetoothAdapter.enable();
            }

            device = bluetoothAdapter.getRemoteDevice(mac);

            BluetoothSocket temp;

            // An empty uuid falls back to a fixed default service UUID; a non-empty one must parse
            // with UUID.fromString, or the catch returns null.
            if(!uuid.equals("")){
                temp = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            }
            else{
                temp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }

            // Blocks until the link is up or throws; a thrown IOException lands in the catch, and
            // the method returns null.
            temp.connect();

            return  temp;
        }
        catch (Exception e){
            Log.e("connectDevice_Error", ":"+e.getMessage());
        }
        return null;
    }

    /**
     * Returns the current date as day/month/year and the time as hour:minute, with no zero
     * padding, so 9 hours 5 minutes gives "9:5".
     */
    private String[] getDateTime() {
        String[] item = new String[2];
        Calendar c = Calendar.getInstance();

        // Calendar.MONTH is zero-based
        item[0] = c.get(Calendar.DAY_OF_MONTH)+"/"+(c.get(Calendar.MONTH) + 1)+"/"+c.get(Calendar.YEAR);
        item[1] = c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);

        return item;
    }

    /**
     * Resets the ticket lists and the payment sum, then fills the ticket fields. When id_sale is
     * empty it uses fixed content; otherwise it reads the sales tables for the current session's
     * company id.
     */
    private void loadDefaultInfo(){

        ticket_details = new ArrayList<>();
        ticket_payments = new ArrayList<>();
        ticket_taxes = new ArrayList<>();
        total_payment = 0.00;



        // With no sale id the ticket gets a fixed total and two priced items dated now, and the
        // discount fields are cleared so printBill skips the discount block.
        if(id_sale.equals("")){
            String[] date =  getDateTime();
            ticket_total = "3490.00";
            ticket_date = date[0]+" "+date[1];
            this.id_client    = "";
            this.id_seller    = "";
            ticket_subtotal     = "";
            ticket_discount     = "";
            ticket_discount_pct = "";
            Product2 prod = new Product2();
            prod.setName("20 Producto A");
            prod.setprice(1200.00);
            ticket_details.add(prod);
            Product2 prod2 = new Product2();
            prod2.setName("4.3 Producto B");
            prod2.setprice(2390.00);
            ticket_details.add(prod2);
        }
        else {
            // Starts at "0.00" so that, when no sale row matches, the total is still a number that
            // the change row can parse.
            ticket_total = "0.00";
            AppDatabaseHelper db = new AppDatabaseHelper(context);
            db.open();

            try {
                SQLiteDatabase mydatabase = db.getWritableDatabase();
                // Takes due_date unless it is NULL or the text 'null', otherwise db_date, and
                // SQLite converts it to local time; the id plus the company id limit the result to
                // one row.
                Cursor sel_c = mydatabase.rawQuery("SELECT datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime'), total, subtotal, discount, discount_pct, id_client, taxes, id_user,num_ticket, done from cnpr_sales where id = ? and id_company = ? LIMIT 1", new String[]{id_sale, String.valueOf(SessionManager.getValue(context, "cid"))});
                if (sel_c.moveToFirst()) {
                    do {
                        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // SQLite datetime() yields yyyy-MM-dd HH:mm:ss, which this pattern parses;
                        // a NULL date makes getString return null and parse throw, which ends the
                        // whole load in the catch.
                        Date newDate = spf.parse(sel_c.getString(0));

                        spf = new SimpleDateFormat("dd-MMM-yyyy");
                        String date = spf.format(newDate);
                        // Upper-cases the day-month-year text and strips any periods from it
                        // before the HH:mm time is appended.
                        date = date.toUpperCase();
                        date = date.replace(".", "");

                        SimpleDateFormat timefor = new SimpleDateFormat("HH:mm");
                        String time = timefor.format(newDate);

                        ticket_date = date + " " + time;
                        num_ticket = sel_c.getString(8);
                        // The total is computed here as subtotal minus discount plus taxes, so 150
                        // - 10 + 10.5 gives "150.5".
                        ticket_total = String.valueOf( sel_c.getDouble(2) - sel_c.getDouble(3) + sel_c.getDouble(6));
                        ticket_subtotal     = sel_c.getString(2);
                        ticket_discount     = sel_c.getString(3);
                        ticket_discount_pct = sel_c.getString(4);
                        this.id_client         = sel_c.getString(5);
                        Log.e("display_clien_id", ":"+this.id_client);
                        this.id_seller         = sel_c.getString(7);
                        Log.e("display_seller_id", ":"+this.id_seller);

                        this.done         = sel_c.getString(9);

                    } while (sel_c.moveToNext());
                }
                sel_c.close();

                // Reads only non-cancelled lines, sorted by name; each line adds two entries to
                // ticket_details.
                Cursor sel_details = mydatabase.rawQuery("SELECT quantity, name, total, price, discount from cnpr_sales_details where id_sale = ? and cancelled <> 1 and id_company = ? ORDER BY name ASC", new String[]{id_sale, String.valueOf(SessionManager.getValue(context, "cid"))});
                if (sel_details.moveToFirst()) {
                    do {

                        // First entry: the item name with the line total, which printBill prints
                        // as a left/right row.
                        Product2 prod = new Product2();
                        prod.setName(sel_details.getString(1));
                        prod.setprice(sel_details.getDouble(2));
                        ticket_details.add(prod);

                        // Line discount as an integer percent, 0 when the column is empty; getInt
                        // drops any fraction.
                        int disc                = (sel_details.getString(4).equals("") ?0:sel_details.getInt(4));
                        Double total_disc_line  = Double.parseDouble(sel_details.getString(3));
                        // Unit price after the discount: a price of 50 with a discount of 10 gives
                        // 50 - 50*0.01*10 = 45.0.
                        total_disc_line         = total_disc_line - total_disc_line*0.01*disc;

                        // Second entry: " qty x unit price" with a null price, which printBill
                        // prints as a plain left-aligned line under the item.
                        if(paper.equals("80")){
                            prod = new Product2();
                            prod.setName(" "+sel_details.getString(0) + " x " + AppUtils.getMoneyFormat(String.valueOf(total_disc_line), context));
                            prod.setprice(null);
                            ticket_details.add(prod);
                        }
                        else{
                            prod = new Product2();
                            prod.setName(" "+sel_details.getString(0) + " x " + AppUtils.getMoneyFormat(String.valueOf(total_disc_line), context));
                            prod.setprice(null);
                            ticket_details.add(prod);
                        }

                    } while (sel_details.moveToNext());
                }
                sel_details.close();

                // Taxes come in insertion order; type 1 marks a percentage tax whose rate is
                // appended, so a value of 16.0 gives the name plus " (16.0%)".
                Cursor sel_taxes = mydatabase.rawQuery("SELECT name, total, type, value from cnpr_sales_taxes where id_sale = ? and id_company = ? ORDER BY id ASC", new String[]{id_sale, String.valueOf(SessionManager.getValue(context, "cid"))});
                if (sel_taxes.moveToFirst()) {
                    do {

                        String value = sel_taxes.getString(0);
                        if(sel_taxes.getInt(2) == 1){
                            value += " (" + sel_taxes.getDouble(3) + "%)";
                        }
                        Tax tax = new Tax();
                        tax.setName(value);
                        tax.setTotal(sel_taxes.getDouble(1));
                        ticket_taxes.add(tax);

                    } while (sel_taxes.moveToNext());
                }
                sel_taxes.close();

                // Payments come in time order and are listed only when AppUtils.displayPayment
                // allows it; otherwise ticket_payments stays empty and printBill prints no payment
                // block.
                Cursor sel_payments = mydatabase.rawQuery("SELECT type, total FROM cnpr_sales_payments where id_sale = ? and id_company = ? ORDER BY db_date ASC", new String[]{id_sale, String.valueOf(SessionManager.getValue(context, "cid"))});
                if (AppUtils.displayPayment(context)) {
                    if (sel_payments.moveToFirst()) {
                        do {
                            // A type not listed here (such as the "payment_back" change row a
                            // sale saves) is left out, as on the screen.
                            String type = "";
                            if (sel_payments.getString(0).equals("payment_card")) {
                                type = context.getString(R.string.payment_card);
                            } else if (sel_payments.getString(0).equals("payment_credit")) {
                                type = context.getString(R.string.payment_credit);
                            } else if (sel_payments.getString(0).equals("payment_other")) {
                                type = context.getString(R.string.payment_other);
                            } else if (sel_payments.getString(0).equals("payment_cash")) {
                                type = context.getString(R.string.payment_cash);
                            } else {
                                // Inside a do-while, continue jumps to the moveToNext check, so a
                                // skipped row adds nothing to total_payment.
                                continue;
                            }

                            total_payment += sel_payments.getDouble(1);
                            Payment pay = new Payment();
                            pay.setType("- " + type, context);
                            pay.setTotal(sel_payments.getDouble(1));
                            ticket_payments.add(pay);

                        } while (sel_payments.moveToNext());

                        // The change row is appended once after the loop whenever the cursor had
                        // any row. It is the sum of the listed payments minus ticket_total, so
                        // cash of 200 against 150.5 gives 49.5, and the value is negative when the
                        // ticket is underpaid.
                        Payment pay = new Payment();
                        pay.setType("= " + context.getString(R.string.sell_quantity_change), context);
                        pay.setTotal(total_payment - Double.parseDouble(this.ticket_total));
                        ticket_payments.add(pay);
                    }
                }
                sel_payments.close();

            } catch (Exception e) {
                // Any failure stops the load here, whether it comes from parsing, a null column or
                // the database, and the ticket prints with whatever fields and lists were filled
                // before it.
                Log.e("getclient_perror", e.getMessage());
            }

            db.close();
        }

    }

    public void SetBrand(String p){
        brand = p;
    }
    public void SetPaper(String p){
        paper = p;
    }

    /**
     * Closes any earlier socket and stream first, ignoring close errors, then opens a new socket
     * and returns whether it connected. The output stream is not opened here; printBill obtains
     * it.
     */
    public boolean  connect(String mac, String uuid){

        try {

            if (btsocket != null) {
                btsocket.close();
                btsocket = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        btsocket = connectDevice(mac, uuid);
        return (btsocket != null);
    }

    /**
     * Closes the stream and the socket when a socket exists, then clears the socket; until connect
     * is called again, printBill shows the select-printer message.
     */
    public void disconnect(){
        try
        {
            if (btsocket != null) {
                if (outputStream != null) {
                    outputStream.close();
                }
                btsocket.close();
                btsocket = null;
            }

        }
        catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes msg in a font style and alignment, word-wrapped to the paper's column count, with a
     * line feed after each line. Size 0–3 picks normal, bold, medium or large, and align 0–3 picks
     * left, center, right or the multi-line centering command; any other value writes no command
     * and keeps the printer's current setting.
     */
    private void printCustom(String msg, int size, int align) {

        msg = AppUtils.replaceSpecialChar(msg);
        int letters;
        // Columns per line are 31 on 58 paper and 45 on 80; bold on 80 allows 48, medium allows 16
        // or 24, and large keeps the normal count.
        if (paper.equals("80")) {
            letters = 45;
        } else {
            letters = 31;
        }

        try {
            switch(size){
                case 0:
                    outputStream.write(FONT_NORMAL);
                    break;
                case 1:
                    outputStream.write(FONT_BOLD);
                    if (paper.equals("80")) {
                        letters = 48;
                    }
                    break;
                case 2:
                    outputStream.write(FONT_MEDIUM);
                    letters = 16;
                    if (paper.equals("80")) {
                        letters = 24;
                    }
                    break;
                case 3:
                    outputStream.write(FONT_LARGE);
                    break;
            }
            //Print config "mode"
            switch(align){
                case 0:
                    //left align
                    outputStream.write(EscPosCommands.ESC_ALIGN_LEFT);
                    break;
                case 1:
                    //center align
                    outputStream.write(EscPosCommands.ESC_ALIGN_CENTER);
                    break;
                case 2:
                    //right align
                    outputStream.write(EscPosCommands.ESC_ALIGN_RIGHT);
                    break;
                case 3:
                    //center multiple lines
                    outputStream.write(EscPosCommands.ESC_HORIZONTAL_CENTERS);
                    break;
            }
            //Print Data

            if (msg.length() == letters) {
                outputStream.write(AppUtils.stringABytes(msg));
                outputStream.write(10);
            } else {
                String text = msg;
                // Greedy wrap on single spaces: each word after the first gets its space back, and
                // an empty piece from repeated spaces becomes one space, so the spacing survives.
                String[] split_data = text.split(" ");
                int index = 0;
                String print_data = "";
                while (index < split_data.length) {
                    if (split_data[index].equals("") || !print_data.equals("")) {
                        split_data[index] = " " + split_data[index];
                    }
                    int temp_letters = print_data.length() + split_data[index].length();

                    // With 31 columns, "Gracias por su compra vuelva pronto" builds "Gracias por
                    // su compra vuelva" (28 characters). Adding " pronto" would make 35, so that
                    // line is written and "pronto" starts the next one.
                    if (temp_letters <= letters) {
                        print_data += split_data[index];
                    } else {
                        // A word longer than the width is never split; it becomes all of
                        // print_data and is written as it is.
                        outputStream.write(AppUtils.stringABytes(print_data));
                        outputStream.write(10);
                        print_data = split_data[index].trim();
                    }

                    index++;
                }
                // Flushes the last partial line.
                if (!print_data.equals("")) {
                    outputStream.write(AppUtils.stringABytes(print_data));
                    outputStream.write(10);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes EscPosCommands.FEED_LINE, not this class's FEED_LINE array.
     */
    private void printNewLine(){
        try {
            outputStream.write(EscPosCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the string in the platform default charset with no line feed, and without
     * printCustom's special-character replacement.
     */
    private void printText(String msg){
        try {

            outputStream.write(msg.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by brand: only "print_default" with paper "58" or "80" reaches printBill, and
     * every other combination shows a toast instead of printing.
     */
    private void print_action(){

        Boolean brand_found = false;
        Log.e("BRAND", ":"+brand+":");
        Log.e("PAPER", ":"+paper+":");

        //PRINT NORMAL
        switch (brand){

            case "print_default":

                if(paper.equals("58") || paper.equals("80")){
                    brand_found = true;
                    printBill();
                }
                break;
        }

        if(!brand_found){
            Toast.makeText(context, "No se encontro configuración para la impresora", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Writes the default color, font, left alignment and bold-off commands plus a line feed. It
     * needs outputStream to be set already, and only IOException is caught.
     */
    public static void resetPrint()

    {

        try

        {

            outputStream.write(EscPosCommands.ESC_FONT_COLOR_DEFAULT);

            outputStream.write(EscPosCommands.FS_FONT_ALIGN);

            outputStream.write(EscPosCommands.ESC_ALIGN_LEFT);

            outputStream.write(EscPosCommands.ESC_CANCEL_BOLD);

            outputStream.write(10);

        }

        catch (IOException e)

        {

            e.printStackTrace();

        }

    }

    /**
     * Looks up the client's address for the current company and returns it after the address
     * label. It returns an empty string when there is no row or the query fails, and each call
     * opens and closes its own database helper.
     */
    public String getClientAddress(){

        Log.e("getClientAddress_2", ":"+this.id_client+" = "+SessionManager.getValue(context, "cid"));
        String temp_text = "";
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();

        try {
            SQLiteDatabase mydatabase = db.getWritableDatabase();

            Cursor sel_c = mydatabase.rawQuery("SELECT address from cnpr_clients where id = ? and id_company = ?", new String[]{String.valueOf(this.id_client), String.valueOf(SessionManager.getValue(context, "cid"))});
            if (sel_c.moveToFirst()) {
                do {
                    temp_text = context.getString(R.string.ticket_client_address_label) + " " + sel_c.getString(0);
                    Log.e("display_client_det", temp_text);
                } while (sel_c.moveToNext());
            }
            sel_c.close();

        } catch (Exception e) {
            Log.e("getClientAddress_2error", ":"+e.getMessage());
        }

        Log.e("getClientAddress_2res", ":"+temp_text);
        db.close();
        return temp_text;
    }


    /**
     * Same lookup as getClientAddress, but returns the client's name after the client label.
     */
    public String getClientName(){

        Log.e("getClientName_2", ":"+this.id_client+" = "+SessionManager.getValue(context, "cid"));
        String temp_text = "";
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();

        try {
            SQLiteDatabase mydatabase = db.getWritableDatabase();

            Cursor sel_c = mydatabase.rawQuery("SELECT name from cnpr_clients where id = ? and id_company = ?", new String[]{String.valueOf(this.id_client), String.valueOf(SessionManager.getValue(context, "cid"))});
            if (sel_c.moveToFirst()) {
                do {
                    temp_text = context.getString(R.string.ticket_client_label) + " " + sel_c.getString(0);
                    Log.e("display_client_det", temp_text);
                } while (sel_c.moveToNext());
            }
            sel_c.close();

        } catch (Exception e) {
            Log.e("getClientName_2error", ":"+e.getMessage());
        }
        Log.e("getClientName_2result", ":"+temp_text);
        db.close();
        return temp_text;
    }

    /**
     * Looks up the seller in cnpr_users for the current company and returns "label: name", or an
     * empty string when nothing matches.
     */
    public String getSellerName(){

        String temp_text = "";
        Log.e("getSellerName_1", ":"+this.id_seller+" = "+SessionManager.getValue(context, "cid"));

        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.open();

        try {
            SQLiteDatabase mydatabase = db.getWritableDatabase();

            Cursor sel_c = mydatabase.rawQuery("SELECT name from cnpr_users where id = ? and id_company = ?", new String[]{String.valueOf(this.id_seller), String.valueOf(SessionManager.getValue(context, "cid"))});
            if (sel_c.moveToFirst()) {
                do {
                    temp_text = context.getString(R.string.ticket_seller) + ": " + sel_c.getString(0);
                } while (sel_c.moveToNext());
            }
            sel_c.close();

        } catch (Exception e) {
            Log.e("getClientName_2error", ":"+e.getMessage());
        }

        db.close();

        return temp_text;
    }

    /**
     * Loads the given sale, then prints it; the load must come first because print_action and
     * printBill read only the fields it sets.
     */
    public void print(String id) {

        this.id_sale = id;
        Log.e(TAG+ " id", ":"+id);
        loadDefaultInfo();
        //Print Ticket
        print_action();
    }

    /**
     * Writes the full ticket in order: heading, store data, date and number, optional client and
     * seller, items, discount and tax subtotals, total, payments, closing message, then the cut.
     * It needs a successful connect and a prior loadDefaultInfo.
     */
    public void printBill() {

        if (btsocket == null) {
            Toast.makeText(context, "Seleccione impresora", Toast.LENGTH_SHORT).show();

        } else {

            OutputStream opstream = null;
            try {
                opstream = btsocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ERROR 1", ":"+e.getMessage());
            }

            outputStream = opstream;

            try {
                try {
                    // One-second pause before the first write on the connection.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("ERROR 2", ":"+e.getMessage());
                }
                // The stream is fetched again after the pause, and this second result is the one
                // all writes use.
                opstream = btsocket.getOutputStream();

                outputStream = opstream;
                outputStream.write(EscPosCommands.INIT);
                resetPrint();
                outputStream.write(SELECT_FONT_A);
                //Print photo
                Bitmap foto = AppUtils.getStoreLogo(context, 200);
                // The logo prints only when the store ticket setting allows it and a logo bitmap
                // at size 200 exists.
                if (AppUtils.hasPermission(context, "setting_store_ticket_full") && (foto != null)) {
                    printPhoto(foto);
                    printNewLine();
                }

                String ticket_msg = "";
                if(this.done.equals("1")){
                    ticket_msg = "- TICKET DE COMPRA -";
                } else{
                    ticket_msg = "- PEDIDO ABIERTO -";
                }
                printCustom(ticket_msg, 0, 1);
                printNewLine();

                // Tracks whether any store line printed, so the spacer line appears only after a
                // non-empty store block.
                Boolean store_name = false;
                String store_name_text = AppUtils.getStoreName(context, true);
                if (!store_name_text.equals("")) {
                    printCustom(store_name_text, 2, 1);
                    store_name = true;
                }
                String store_address = AppUtils.getStoreAddress(context);
                if (!store_address.equals("")) {
                    printCustom(store_address, 0, 1);
                    store_name = true;
                }
                String store_phone = AppUtils.getStorePhone(context);
                if (!store_phone.equals("")) {
                    printCustom("Tel. " + store_phone, 0, 1);
                    store_name = true;
                }
                if (store_name) {
                    printNewLine();
                }

                // Puts the date on the left and the ticket number on the right of one row.
                printLeftRight(ticket_date, "#" + num_ticket);

                //CLIENT NAME
                if (AppUtils.displayClient(context) && !getClientName().equals("")) {
                    printCustom(getClientName(), 0, 1);
                }

                //CLIENT ADDRESS
                if (AppUtils.displayClientAddress(context) && !getClientAddress().equals("")) {
                    printCustom(getClientAddress(), 0, 1);
                }

                //SELLER NAME
                if (AppUtils.displaySeller(context) && !getSellerName().equals("")) {
                    printCustom(getSellerName(), 0, 1);
                }
                int  max_col = 31;
                if (paper.equals("80")) {
                    max_col = 45;
                }
                // Prints a separator of max_col dots: new char[n] holds n NUL characters, each
                // replaced by '.', which gives 31 dots on 58 paper.
                printCustom(new String(new char[max_col]).replace("\0", "."), 0, 1);
                for (int i = 0; i < ticket_details.size(); i++) {

                    String temp_price = "";

                    // A null price marks the quantity-by-price sub-line from loadDefaultInfo,
                    // which prints alone and left-aligned; priced entries go through
                    // printLeftRight.
                    if(ticket_details.get(i).getPrice() != null){
                        temp_price = AppUtils.getMoneyFormat(ticket_details.get(i).getPrice().toString(), context);
                    }

                    if (temp_price.equals("")) {
                        printCustom(ticket_details.get(i).getName(), 0, 0);
                    } else {
                        printLeftRight(ticket_details.get(i).getName(), temp_price);
                    }
                }

                // The subtotal prints at most once: in the discount block when there is a
                // discount, otherwise in the tax block when there are taxes.
                Boolean add_subtotal = true;
                //DISCOUNT AND SUBTOTAL
                if (!ticket_discount.equals("") && AppUtils.getDoubleFromMile(ticket_discount.toString()) > 0) {
                    printNewLine();
                    add_subtotal = false;

                    printLeftRight("Subtotal", AppUtils.getMoneyFormat(ticket_subtotal, context));

                    // The percent suffix is added only for a positive value, so "10" becomes "
                    // (10%)"; this rewrites the field, and print and print(id) reload it before
                    // each ticket.
                    if(this.ticket_discount_pct == null || this.ticket_discount_pct.equals("") || AppUtils.getDoubleFromMile(ticket_discount_pct.toString()) <= 0) {
                        ticket_discount_pct = "";
                    }
                    else{
                        ticket_discount_pct = " ("+ticket_discount_pct+"%)";
                    }
                    printLeftRight(context.getString(R.string.sell_discount) + ticket_discount_pct, AppUtils.getMoneyFormat(ticket_discount, context));
                }

                //TAXES AND SUBTOTAL
                if (ticket_taxes.size() > 0) {

                    if (add_subtotal) {
                        printNewLine();
                        printLeftRight("Subtotal", AppUtils.getMoneyFormat(ticket_subtotal, context));
                    }
                    for (int i = 0; i < ticket_taxes.size(); i++) {
                        printLeftRight(ticket_taxes.get(i).getName(), AppUtils.getMoneyFormat(String.valueOf(ticket_taxes.get(i).getTotal()), context));
                    }
                }

                //TOTAL
                printCustom(new String(new char[max_col]).replace("\0", "."), 0, 1);
                // The total prints large and right-aligned; the large size keeps the normal column
                // count for wrapping.
                String print_text_total = "Total " + AppUtils.getMoneyFormat(ticket_total, context);
                printCustom(print_text_total, 3, 2);

                Log.e("getclient_payments", ":"+ticket_payments.size());

                if (ticket_payments.size() > 0) {

                    printCustom(new String(new char[max_col]).replace("\0", "."), 0, 1);

                    for (int i = 0; i < ticket_payments.size(); i++) {

                        String get_payment_item = ticket_payments.get(i).getType();
                        String get_payment_price = AppUtils.getMoneyFormat(String.valueOf(ticket_payments.get(i).getTotal()), context);

                        printLeftRight(get_payment_item, get_payment_price);

                    }
                }
                printNewLine();

                // The ticket message prints line by line, and empty lines become plain line feeds
                // so the message's blank lines survive.
                String[] msg = AppUtils.getTicketMessage(context).split("\n");
                for (int i = 0; i < msg.length; i++) {
                    if (msg[i].equals("")) {
                        printNewLine();
                    } else {
                        printCustom(msg[i], 0, 1);
                    }
                }

                printNewLine();
                printNewLine();

                // After the final feeds comes the cut, and the flush pushes buffered bytes to the
                // socket before the method returns.
                outputStream.write(EscPosCommands.FEED_PAPER_AND_CUT);
                Log.e("print", "cut papper");

                outputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ERROR 3", ":"+e.getMessage());
            }
        }
    }

    /**
     * Prints two texts side by side, cutting both into chunks of 15 characters (22 on 80 paper).
     * Each row is the left chunk padded on the right to that width, a space, then the right chunk
     * padded on the left. That makes 15 + 1 + 15 = 31 or 22 + 1 + 22 = 45, exactly printCustom's
     * normal width, so it writes the row as one line.
     */
    public void printLeftRight(String left, String right) {

        left = AppUtils.replaceSpecialChar(left);
        right = AppUtils.replaceSpecialChar(right);

        Log.e("LEFT", ":"+left.length());
        Log.e("RIGHT", ":"+right.length());

        String left_row = "";
        String right_row = "";
        int wrap_length = 15;
        if (paper.equals("80")) {
            wrap_length = 22;
        }

        // Walks up to the length of the longer text and flushes a full row every wrap_length
        // characters. On 58 paper, a 20-character left text with a 7-character right text gives a
        // first row of 15 left characters plus the whole right text, then a row with the last 5
        // left characters.
        for (int i = 0; i < left.length() || i < right.length(); i++) {

            // The non-empty check skips the flush at i = 0.
            if ((i % wrap_length) == 0 && !left_row.equals("")) {

                Log.e("generated", "'" + String.format("%-" + wrap_length + "s", left_row) + " " + String.format("%" + wrap_length + "s", right_row) + "'");
                printCustom(String.format("%-" + wrap_length + "s", left_row) + " " + String.format("%" + wrap_length + "s", right_row), 0, 1);

                left_row = "";
                right_row = "";
            }
            if (left.length() > i) {
                left_row += left.charAt(i);
            }
            if (right.length() > i) {
                right_row += right.charAt(i);
            }

        }
        if (!left_row.equals("") || !right_row.equals("")) {

            int align;
            // The last row aligns left when the right text is empty and otherwise uses the
            // multi-line centering mode; earlier rows use center alignment.
            if(right.equals("")){
                align = 0;
            }
            else{
                align = 3;
            }
            Log.e("generated", "'" + String.format("%-" + wrap_length + "s", left_row) + " " + String.format("%" + wrap_length + "s", right_row) + "'");
            printCustom(String.format("%-" + wrap_length + "s", left_row) + " " + String.format("%" + wrap_length + "s", right_row), 0, align);

        }
    }

    /**
     * Encodes the bitmap with BitmapEncoder.decodeBitmap and writes the bytes centered, followed
     * by a line feed. Any exception is logged and the ticket carries on.
     */
    public void printPhoto(Bitmap bmp)
    {
        try {
            byte[] command = BitmapEncoder.decodeBitmap(bmp);
            outputStream.write(EscPosCommands.ESC_ALIGN_CENTER);
            printText(command);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", ":"+e);
        }
    }

    /**
     * Writes BitmapEncoder.UNICODE_TEXT centered, followed by a line feed.
     */
    public void printUnicode(){
        try {
            outputStream.write(EscPosCommands.ESC_ALIGN_CENTER);
            printText(BitmapEncoder.UNICODE_TEXT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes raw bytes, then a line feed; printPhoto and printUnicode send their bytes through it.
     */
    private void printText(byte[] msg) {
        try {
            // Print normal text
            outputStream.write(msg);
            printNewLine();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints with the current id_sale, which is empty by default and gives the fixed ticket, or is
     * the id from the last print(id).
     */
    public void print(){

        loadDefaultInfo();
        //Print Ticket
        print_action();

    }

}
