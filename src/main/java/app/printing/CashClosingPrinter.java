/*
 * Prints a cash-closing receipt over a Bluetooth RFCOMM socket using ESC/POS-style byte commands.
 * A caller builds it with a Context, sets brand and paper, calls connect, then print(id). print
 * loads the closing row from the local database into a date, a total and four payment-method
 * lines. print_action then runs printBill, which writes through printCustom, printLeftRight and
 * printNewLine. The socket and output stream are static, so all instances share one connection.
 * The write helpers use outputStream with no null check, so they need printBill to have assigned
 * it first.
 */
package app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import base.BaseActivity;

import app.models.Product2;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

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

public class CashClosingPrinter extends BaseActivity {
	public String TAG = "CashClosingPrinter";
	public Context context;
	private static OutputStream outputStream;
	/**
	 * Shared by all instances; null means not connected, which printBill checks before writing
	 * anything.
	 */
	private static BluetoothSocket btsocket;
	public String cashclosing_id = "";
	public String id_seller = "";
	public String id_seller_owner = "";
	public String ticket_total ="";
	public String ticket_date ="";
	/**
	 * Rebuilt on each loadDefaultInfo call, with one entry per payment method of the loaded
	 * closing row.
	 */
	private List<Product2> ticket_details = new ArrayList<Product2>();
	public String id_printer_brand = "";
	public String id_paper_type = "";
	/**
	 * Chooses the handler in print_action; only "print_default" leads to printing.
	 */
	public String brand = "";
	/**
	 * Expected to be "58" or "80"; it sets the character widths used by every layout method.
	 */
	public String paper = "";

	private static AppDatabaseHelper DB;

	/**
	 * The Context supplies string resources, toasts, the session company id and database access.
	 */
	public CashClosingPrinter(Context c){
		context = c;
	}

	public void SetBrand(String b){
		brand = b;
	}

	public void SetPaper(String p){
		paper = p;
	}

	/**
	 * Closes any previous socket and stream first; close errors are only logged, so the new
	 * attempt still runs. Returns true only when connectDevice returned a connected socket.
	 */
	public boolean connect(String address, String uuid) {
		try
		{
			if (btsocket != null)
			{
				btsocket.close();
				btsocket = null;
			}

			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		btsocket = connectDevice(address, uuid);

		if(btsocket != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * An empty uuid uses the standard serial port profile UUID on an insecure socket; otherwise a
	 * secure socket uses the given UUID. Any exception closes the partial socket and returns null.
	 * This covers a malformed address or UUID, a null adapter and a failed connect.
	 */
	private static BluetoothSocket connectDevice(String address, String uuid) {
		BluetoothSocket bluetoothSocket	= null;
		try
		{
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (!bt.isEnabled()) {
				bt.enable();
			}
			BluetoothDevice bluetoothDevice = bt.getRemoteDevice(address);
			Log.e("BLUETOOTHSOCKET", ":" + BluetoothDevice.EXTRA_UUID);
			if(!uuid.equals("")){
				bluetoothSocket = (BluetoothSocket) bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
			}else{
				// Default serial port profile UUID
				bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			}

			bluetoothSocket.connect();

		}
		catch (Exception eConnectionFailed)
		{
			Log.e("connectDevice_Error", ":" + eConnectionFailed.getMessage());
			if (bluetoothSocket != null) {
				try {
					bluetoothSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bluetoothSocket = null;
			}
		}

		return bluetoothSocket;
	}

	/**
	 * The stream is closed but its reference is kept; the next connect nulls it and the next
	 * printBill replaces it.
	 */
	public void disconnect() {
		try
		{
			if (btsocket != null)
			{
				if (outputStream != null) {
					outputStream.close();
				}
				btsocket.close();
				btsocket = null;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Queries cnpr_users scoped to the session "cid" company with its own helper. If several rows
	 * match, the last one wins. No row or any error yields "".
	 */
	public String getSellerName(String id_seller){
		String name = "";
		Log.e("getSellerName_1", ":"+id_seller);
		AppDatabaseHelper DB = new AppDatabaseHelper(context);
		DB.open();
		try {
			String sql = "SELECT " +
					"name "+
					"from cnpr_users " +
					"where id = ? and id_company = ?";
			Cursor c = DB.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(id_seller), String.valueOf(SessionManager.getValue(context, "cid"))});
			if (c.moveToFirst()) {
				do {
					name = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e("getClientName_2error", ":"+e.getMessage());
		}

		DB.close();
		return name;
	}


	/**
	 * The no-argument print at the end reuses the cashclosing_id set here.
	 */
	public void print(String id){
		cashclosing_id = id;
		Log.e(TAG+" id", ":"+id);
		loadDefaultInfo();
		print_action();
	}

	/**
	 * The details and a "0.00" total are reset first, so a missing row prints no payment lines.
	 * ticket_date and the seller ids keep earlier values. The total is the raw double sum turned
	 * into a string. For example, cash 100, card 50.5, credit 0 and other 0 give "150.5", which
	 * printBill formats as money later. A parse failure or a null amount stops the loop and is
	 * only logged.
	 */
	private void loadDefaultInfo(){
		ticket_details = new ArrayList<Product2>();
		ticket_total = "0.00";
		AppDatabaseHelper DB = new AppDatabaseHelper(context);
		DB.open();
		try {
			String sql = "SELECT " +
					"db_date," +
					"id_user,"+
					"payment_cash,"+
					"payment_card,"+
					"payment_credit,"+
					"payment_other, "+
					"id_user_owner "+
					"from cnpr_sales_payments_cashclosings " +
					"where id = ? and id_company = ?";
			Cursor c = DB.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(cashclosing_id), String.valueOf(SessionManager.getValue(context, "cid"))});
			if (c.moveToFirst()) {
				do {
					String inputPattern = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
					Date date = inputFormat.parse(c.getString(0));
					Product2 detail;
					String outputPattern = "dd-MMM-yyyy";
					SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
					String pre = outputFormat.format(date).toUpperCase();
					// The month is uppercased and dots are removed before the HH:mm time is
					// appended.
					ticket_date = pre.replace(".","")+" "+new SimpleDateFormat("HH:mm").format(date);
					ticket_total =  c.getDouble(2)+c.getDouble(3)+c.getDouble(4)+c.getDouble(5)+"";
					id_seller = c.getString(1);
					id_seller_owner = c.getString(6);
					detail = new Product2();
					detail.setName(context.getString(R.string.payment_cash));
					detail.setprice(Double.parseDouble(c.getString(2)));
					ticket_details.add(detail);
					detail = new Product2();
					detail.setName(context.getString(R.string.payment_card));
					detail.setprice(Double.parseDouble(c.getString(3)));
					ticket_details.add(detail);
					detail = new Product2();
					detail.setName(context.getString(R.string.payment_credit));
					detail.setprice(Double.parseDouble(c.getString(4)));
					ticket_details.add(detail);
					detail = new Product2();
					detail.setName(context.getString(R.string.payment_other));
					detail.setprice(Double.parseDouble(c.getString(5)));
					ticket_details.add(detail);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e("getcashcl_perror", e.getMessage());
		}

		DB.close();
	}

	/**
	 * Only brand "print_default" with paper "58" or "80" prints; every other combination shows the
	 * not-configured toast.
	 */
	private void print_action(){
		Boolean enc = false;

		Log.e("BRAND", ":"+brand+":");
		Log.e("PAPER", ":"+paper+":");
		switch (brand){
			case "print_default":
				if(paper.equals("58") || paper.equals("80")){
					enc = true;
					printBill();
				}
				break;
		}

		if(!enc){
			Toast.makeText(context, "No se encontro configuraci\u00f3n para la impresora", Toast.LENGTH_SHORT).show();
		}
	}

	private String leftRightAlign(String str1, String str2) {
		String newString = str1 + str2;
		int len = 31;
		if(paper.equals("80")){
			len = 64;
		}
		if(newString.length() < len)
		{
			int n = (len - str1.length()) + str2.length() -1 ;
			newString = str1 +  new String(new char[n]).replace("\0", " ") + str2;
		}

		return newString;
	}

	/**
	 * Writes the receipt top to bottom on the shared socket. The order is a centered header,
	 * dotted separators, one two-column line per payment, a large right-aligned total, a footer,
	 * then feed and cut. Separators are 31 dots on 58 paper and 64 on 80. An IOException stops the
	 * receipt where it happened and is only logged.
	 */
	@SuppressWarnings("deprecation")
	public void printBill() {
		if(btsocket==null){
			Toast.makeText(context, "Seleccione impresora", Toast.LENGTH_SHORT).show();
		}
		else {
			OutputStream opstream = null;
			try {
				opstream = btsocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("ERROR 1", ":"+e.getMessage());
			}
			outputStream = opstream;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("ERROR 2", ":"+e.getMessage());
			}



			try {
				outputStream = btsocket.getOutputStream();
				String normal = "";
				int len = 31;
				// Same mode bytes as printCustom's size 0, so text before the first printCustom
				// call is normal size.
				byte[] efg = {27, 33, 3};
				outputStream.write(efg);

				boolean hay = false;

				String ch = context.getString(R.string.transaction_cashclosing);
				printCustom(ch, 2, 1);
				ch = AppUtils.getStoreName(context, true);
				// A blank line follows the store name only when one was printed.
				if(!ch.equals("")){
					printCustom(ch, 1, 1);
					hay = true;
				}
				if(hay){
					printNewLine();
				}
				// The owner line is skipped when the closing has no owner id. Each name costs its
				// own database query.
				if(!id_seller_owner.equals("")){
					printCustom("Pertenece: "+getSellerName(id_seller_owner), 1, 1);
				}
				printCustom("Autoriza: "+getSellerName(id_seller), 1, 1);
				printCustom(ticket_date, 1, 1);
				if(paper.equals("80")){
					len = 64;
				}
				normal = new String(new char[len]).replace("\0", ".");
				printCustom(normal, 0, 1);

				String columnLeft = "";
				String columnRight = "";

				for(int i = 0; i < ticket_details.size(); i++){
					columnLeft = "";
					columnRight = "";

					if(ticket_details.get(i).getPrice() != null){
						columnRight = AppUtils.getMoneyFormat(ticket_details.get(i).getPrice()+"", context);
					}

					// A missing price prints the name alone, left-aligned; otherwise the name and
					// the formatted amount share one line.
					if(columnRight.equals("")){
						columnLeft = ticket_details.get(i).getName();
						printCustom(columnLeft, 0, 0);
					}else{
						columnLeft = ticket_details.get(i).getName();
						printLeftRight(columnLeft, columnRight);
					}
				}

				normal = new String(new char[len]).replace("\0", ".");
				printCustom(normal, 0, 1);

				ch = "Total "+AppUtils.getMoneyFormat(ticket_total, context);

				printCustom(ch, 3, 2);

				printNewLine();
				ch = context.getString(R.string.ticket_message_default);
				// Each "<br>" marks a line break; empty segments become blank feeds. For example,
				// "A<br><br>B" prints A, a blank line, then B.
				String[] parts = ch.split("<br>");
				for (int i=0; i < parts.length; i++)
				{
					if(!parts[i].equals("")){
						printCustom(parts[i], 0, 1);
					}else{
						printNewLine();
					}
				}
				printNewLine();
				printNewLine();
				// Two feeds come before the cut, and flush pushes everything buffered to the
				// printer.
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
	 * Splits both texts into chunks of len characters (15, or 19 on 80 paper) and prints each pair
	 * side by side. The left chunk is padded on the right, then a space, then the right chunk
	 * padded on the left. For "Efectivo" and "$150.50" on 58 paper, the single line is 8 letters
	 * plus 7 spaces, a space, 8 spaces and "$150.50". That is 31 characters, exactly printCustom's
	 * size-0 width, so it is written verbatim. On 80 paper the 39-character line goes through
	 * printCustom's word wrap.
	 */
	public void printLeftRight(String textLeft, String textRight) {
		textLeft = AppUtils.replaceSpecialChar(textLeft);
		textRight = AppUtils.replaceSpecialChar(textRight);

		Log.e("LEFT", ":"+textLeft.length());
		Log.e("RIGHT", ":"+textRight.length());
		String partLeft = "";
		String partRight = "";
		String toPrint = "";
		int len = 15;

		if(paper.equals("80")){
			len = 19;
		}

		for(int i = 0; i < textLeft.length() || i < textRight.length(); i++){

			// Before a new chunk starts, the completed pair is printed centered, but only when the
			// left chunk has text.
			if((i%len) == 0){
				if(!partLeft.equals("")){
					toPrint = String.format("%-"+len+"s", partLeft)+" "+String.format("%"+len+"s", partRight);
					Log.e("generated", "'"+toPrint+"'");
					printCustom(toPrint, 0,1);
					partLeft = "";
					partRight = "";
				}
			}

			if(textLeft.length() > i){
				partLeft += textLeft.charAt(i) ;
			}
			if(textRight.length() > i){
				partRight += textRight.charAt(i) ;
			}
		}

		if(!partLeft.equals("") || !partRight.equals("")){

			int p;
			// The last pair is centered when there is right-hand text and left-aligned otherwise.
			if(textRight.equals("")){
				p = 0;
			}else{
				p = 1;
			}
			toPrint = String.format("%-"+len+"s", partLeft)+" "+String.format("%"+len+"s", partRight);
			Log.e("generated", "'"+toPrint+"'");

			printCustom(toPrint, 0, p);
		}
	}

	/**
	 * size picks the mode bytes and the wrap width. Size 0 and 3 use 31, or 64 on 80 paper; size 1
	 * uses 31 or 48; size 2 uses 16 or 24. An unknown size or align writes no command, so the
	 * printer keeps its previous mode. A message exactly len long is sent as one line.
	 */
	private void printCustom(String msg, int size, int align) {
		//Print config "mode"
		msg = AppUtils.replaceSpecialChar(msg);
		byte[] cc = new byte[] { 0x1B, 0x21, 0x03 };  // 0- normal size text
		byte[] bb = new byte[] { 0x1B, 0x21, 0x08 };  // 1- only bold text
		byte[] bb2 = new byte[] { 0x1B, 0x21, 0x20 }; // 2- bold with medium text
		byte[] bb3 = new byte[] { 0x1B, 0x21, 0x10 }; // 3- bold with large text
		int len = 31;
		if(paper.equals("80")){
			len = 64;
		}
		try {
			switch (size){
				case 0:
					outputStream.write(cc);
					break;
				case 1:
					outputStream.write(bb);
					if(paper.equals("80")){
						len = 48;
					}
					break;
				case 2:
					outputStream.write(bb2);
					len = 16;
					if(paper.equals("80")){
						len = 24;
					}
					break;
				case 3:
					outputStream.write(bb3);
					break;
			}

			switch (align){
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
			}

			if(msg.length() == len){
				outputStream.write(AppUtils.stringABytes(msg));
				outputStream.write(10);
			}else{
				// Wrap words so each printed line fits the paper width
				String[] p = msg.split(" ");
				String t = "";
				for(int i = 0; i < p.length; i++){
					// Empty tokens from runs of spaces become one space, and each word after the
					// first gets a trailing space. For "Total $150.50" at width 31, t becomes
					// "Total " and then "Total $150.50 ".
					if(p[i].equals("") || !t.equals("")){
						p[i] += " ";
					}
					if((t+p[i]).length() <= len) {
						t += p[i].endsWith(" ") ? p[i] : p[i] + " ";
					}else{
						// When the next word would pass len, the current line is sent with a line
						// feed and the word starts the next line.
						outputStream.write(AppUtils.stringABytes(t));
						outputStream.write(10);
						t = p[i];
					}
				}

				if(!t.equals("")) {
					outputStream.write(AppUtils.stringABytes(t));
					outputStream.write(10);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String[] getDateTime() {
		Calendar c = Calendar.getInstance();
		String dateTime[] = new String[2];
		dateTime[0] = c.get(Calendar.DAY_OF_MONTH) + "/"
				+ c.get(Calendar.MONTH) + "/" + c.get(Calendar.YEAR);
		dateTime[1] = c.get(Calendar.HOUR_OF_DAY) + ":"
				+ c.get(Calendar.MINUTE);
		return dateTime;
	}


	/**
	 * The bitmap is encoded by ImageEncoder and sent centered; the byte overload of printText adds
	 * a line feed. Any exception is only logged.
	 */
	public void printPhoto(Bitmap bitmap) {
		try
		{
			byte[] bitmapdata = ImageEncoder.decodeBitmap(bitmap);
			outputStream.write(EscPosCommands.ESC_ALIGN_CENTER);
			printText(bitmapdata);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("PrintTools", ":" + e);
		}
	}

	public void printUnicode() {
		try
		{
			outputStream.write(EscPosCommands.ESC_ALIGN_CENTER);
			printText(ImageEncoder.UNICODE_TEXT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the FEED_LINE command; like the other helpers it needs outputStream to be set.
	 */
	private void printNewLine(){
		try {
			outputStream.write(EscPosCommands.FEED_LINE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the platform default charset, unlike printCustom, which converts through
	 * AppUtils.stringABytes.
	 */
	private void printText(String msg) {
		try
		{
			outputStream.write(msg.getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static because it only touches the shared stream. It restores the default color, font, left
	 * alignment and non-bold, then ends the line.
	 */
	public static void resetPrint() {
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

	private void printText(byte[] msg) {
		try
		{
			outputStream.write(msg);
			printNewLine();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Without an earlier print(id), the query runs with the field's initial id.
	 */
	public void print(){
		loadDefaultInfo();
		print_action();
	}
}
