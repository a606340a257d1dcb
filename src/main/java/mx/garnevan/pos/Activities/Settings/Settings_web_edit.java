/*
 * Lets the user claim a web catalog address for the store or, once one exists, edit how that
 * catalog looks and behaves and share it. onCreate picks one of two layouts from the stored web
 * name. In create mode the save button hands the typed name to CreateWebApi. A worker thread waits
 * for the reply, and createWebAction handles it on the UI thread and opens FullDownload. When
 * FullDownload returns, onActivityResult restarts the activity so the web name is read again. In
 * edit mode loadCurrentInfo fills the widgets from the cnpr_company_store row of the session
 * company, the save button writes those columns back, a QR code of the public address is drawn,
 * and a menu item shares a snapshot of the page.
 */
package mx.garnevan.pos.Activities.Settings;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.api.CreateWebApi;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import base.BaseActivity;
import base.SupportActionBar;

import com.skydoves.colorpickerview.ColorPickerView;

import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.R;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.json.JSONObject;

import com.google.zxing.qrcode.QRCodeWriter;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import androidx.core.content.ContextCompat;

import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;

import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class Settings_web_edit extends BaseActivity {

    public static String TAG = "Settings_web_edit";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private AppDatabaseHelper DB;
    /**
     * Built only in edit mode, from the fixed address plus store_name. It stays empty in create
     * mode, and that is how onCreateOptionsMenu knows to show no menu.
     */
    public String url = "";
    /**
     * Read once in onCreate before any layout is set. An empty value selects the create layout and
     * the create branch of the save button; any other value selects edit mode.
     */
    public String store_name;
    public Menu top_menu;
    /**
     * These widgets, spinners and adapters are bound only in the edit branch of onCreate and stay
     * null in create mode. loadCurrentInfo and the edit branch of the save button use them, so
     * both must only run when store_name is not empty.
     */
    public Switch deliver_taxes_apply;
    public Switch web_switch_active;
    public Switch web_switch_address;
    public Switch web_switch_phone;
    public Switch web_switch_email;
    public Switch web_switch_categories;
    public TextView web_color_primary;
    public TextView web_color_secundary;
    public Spinner deliver_type;
    public Spinner order_method;
    public Spinner order_active;
    public Spinner stock_display;
    public Spinner web_template;
    public Spinner workinghours;
    public EditText web_social_facebook;
    public EditText web_social_instagram;
    public EditText web_social_twitter;
    public EditText web_social_youtube;
    public EditText web_social_whatsapp;
    public EditText deliver_price;
    public EditText web_phone_area;
    /**
     * Kept as fields so that loadCurrentInfo can turn a stored label back into a spinner position
     * with getPosition.
     */
    public ArrayAdapter<String> deliver_type_adapter;
    public ArrayAdapter<String> order_method_adapter;
    public ArrayAdapter<String> order_active_adapter;
    public ArrayAdapter<String> stock_display_adapter;
    public ArrayAdapter<String> web_template_adapter;
    public ArrayAdapter<String> workinghours_adapter;
    /**
     * Set while the deliver_price watcher rewrites its own text. The afterTextChanged call caused
     * by that rewrite then does nothing.
     */
    public Boolean updating = false;
    /**
     * Created in the save click handler, which runs on the UI thread, so posting createWebAction
     * through it brings the API reply back to that thread.
     */
    public Handler updateHandler;
    /** Text returned by the last CreateWebApi task, read by createWebAction on the UI thread. */
    private volatile String createWebResponse = "";

    /**
     * Handles the answer to the creation request and enables btn_save again. Any failure here is
     * only logged by the catch below.
     */
    public Runnable createWebAction = new Runnable() {
        @Override
        public void run() {
            // Re-enabled before any parsing. The button therefore comes back even when the reply
            // is empty or not JSON and the constructor below throws into the catch.
            findViewById(R.id.btn_save).setEnabled(true);
            try{
                JSONObject obj = new JSONObject(createWebResponse);
                Log.e(TAG + " CREATE", obj.toString());

                if(obj.getBoolean("success")){
                    // On success FullDownload is opened with next set to false. Its result arrives
                    // in onActivityResult under the same request code, which restarts this screen.
                    Intent intent = new Intent(getApplicationContext(), FullDownload.class);
                    intent.putExtra("next", false);
                    startActivityForResult(intent, AppUtils.request_subscription_change_validate);
                }else{
                    if(!obj.getString("error").equals("")){
                        // The error code names a string resource
                        int error_id = getResources().getIdentifier(obj.getString("error"),"string", getPackageName());
                        // getIdentifier returns 0 when no string resource has that name. The
                        // message then stays empty, and the next line falls back to the raw error
                        // code, so the user still sees something.
                        String error_message = error_id != 0 ? getString(error_id) : "";
                        if(error_message.equals("")){ error_message = obj.getString("error"); }
                        if(!error_message.equals("")){
                            Toast.makeText(getBaseContext(), error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }catch (Exception e){ Log.e( TAG + " ERR", e.getMessage()); }
        }
    };


    /**
     * Paints the view onto a new bitmap of the view's own size. The view must already be laid out,
     * because createBitmap rejects a width or height of zero.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // Either the background or plain white gives the image an opaque base. This matters
        // because shareButton saves the result as JPEG, a format with no transparency.
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }   else{
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // The view's content is drawn over that base, so it ends up on top of the background.
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Encodes value as a 600 by 600 QR code and paints logoBitmap into a square at its centre.
     * Returns null only when encoding fails.
     */
    public Bitmap createQRCodeWithLogo(String value, Bitmap logoBitmap) {
        try {
            // Generar el QR Code sin el logo
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level Q lets a reader still decode the symbol with roughly a quarter of it
            // unreadable. That margin is what allows the centred logo to hide part of the code.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            // A one-module quiet zone keeps most of the 600 pixels for the code itself.
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            int size = 600;
            BitMatrix bitMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int logoSize = 60; // Mitad del tamaño del logo centrado
            int logoX = (width / 2);  // Centrado en X
            int logoY = (height / 2); // Centrado en Y

            // Escalar el logo a 2 * logoSize
            Matrix matrix = new Matrix();
            // These factors resize the logo to 120 by 120 whatever its source size. For example, a
            // 240 by 240 logo gets 0.5 on each axis.
            float scaleWidth = (float) (logoSize * 2) / logoBitmap.getWidth();
            float scaleHeight = (float) (logoSize * 2) / logoBitmap.getHeight();
            matrix.setScale(scaleWidth, scaleHeight);
            Bitmap resizedLogo = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);

            // Crear un array de píxeles del tamaño del QR
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Colocar el logo en el centro
                    if (x > logoX - logoSize && x < logoX + logoSize && y > logoY - logoSize && y < logoY + logoSize) {
                        // With a width of 600 the strict bounds admit x from 241 to 359. Then x -
                        // logoX + logoSize maps that range to logo columns 1 to 119, which lie
                        // inside the 120-wide resized logo; rows work the same way.
                        pixels[y * width + x] = resizedLogo.getPixel(x - logoX + logoSize, y - logoY + logoSize);
                    } else if (bitMatrix.get(x, y)) {
                        pixels[y * size + x] = Color.BLACK;
                    } else {
                        pixels[y * size + x] = Color.WHITE;
                    }
                }
            }

            // Crear el bitmap con los píxeles combinados
            Bitmap qrCodeWithLogo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // A stride of size copies the flat array row by row into the output bitmap.
            qrCodeWithLogo.setPixels(pixels, 0, size, 0, 0, size, size);

            return qrCodeWithLogo;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only after a WriterException; onCreate checks for this null before showing the
        // image.
        return null;
    }

    /**
     * Saves the bitmap into the shared image store through MediaStore.insertImage, titled with the
     * app name plus "_web". The returned content address is turned into a Uri for the share
     * intent.
     */
    public Uri getImageUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, getString(R.string.app_name) + "_web", null);
        return Uri.parse(path);
    }

    /**
     * Reads the store row for the company id held in the session and copies each column into its
     * widget. Column positions follow the SELECT list, so the indexes below must change together
     * with it.
     */
    public void loadCurrentInfo(){
        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();
        SQLiteDatabase db = DB.getWritableDatabase();
        String sqlCurrent = "SELECT active, display_phone, display_address, display_email, color_primary, color_secundary, template_web, social_facebook, social_instagram, social_twitter, social_youtube, social_whatsapp, display_categories, order_active, order_method, stock_display, deliver_type, deliver_price,deliver_taxes_apply, workinghours FROM cnpr_company_store where id_company = '"+SessionManager.getValue(getApplicationContext(),"cid")+"';";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sqlCurrent, null);
            // Each row returned overwrites the same widgets, so if several rows match, the last
            // one wins. If no row matches, the widgets keep their layout defaults.
            if(cursor.moveToFirst()){
                do{
                    // Integer flags: 0 turns the switch off and any other value turns it on.
                    if(cursor.getInt(0) == 0){ web_switch_active.setChecked(false); }else{ web_switch_active.setChecked(true); }
                    if(cursor.getInt(1) == 0){ web_switch_phone.setChecked(false); }else{ web_switch_phone.setChecked(true); }
                    if(cursor.getInt(2) == 0){ web_switch_address.setChecked(false); }else{ web_switch_address.setChecked(true); }
                    if(cursor.getInt(3) == 0){ web_switch_email.setChecked(false); }else{ web_switch_email.setChecked(true); }
                    // Colours are stored as text such as "#1A2B3C" and used both as the label and
                    // the background. parseColor throws on malformed text, and the catch below
                    // then skips every column after this one.
                    web_color_primary.setText(cursor.getString(4)); web_color_primary.setBackgroundColor(Color.parseColor(cursor.getString(4)));
                    web_color_secundary.setText(cursor.getString(5)); web_color_secundary.setBackgroundColor(Color.parseColor(cursor.getString(5)));
                    web_template.setSelection(web_template_adapter.getPosition(cursor.getString(6)));


                    // Stored codes are turned into localized labels and then into spinner
                    // positions: "" means no ordering, "whatsapp" and "app" mean their options.
                    // The save handler applies the reverse mapping. Any other code leaves the
                    // label empty.
                    String order_active_txt = "";
                    if(cursor.getString(13).equals("")){ order_active_txt = getString(R.string.order_active_no); }
                    else if(cursor.getString(13).equals("whatsapp")){ order_active_txt = getString(R.string.order_active_whatsapp); }
                    else if(cursor.getString(13).equals("app")){ order_active_txt = getString(R.string.order_active_app); }
                    order_active.setSelection(order_active_adapter.getPosition(order_active_txt));


                    String order_method_txt = "";
                    if(cursor.getString(14).equals("")){ order_method_txt = getString(R.string.order_method_all); }
                    else if(cursor.getString(14).equals("clients")){ order_method_txt = getString(R.string.order_method_clients); }
                    else if(cursor.getString(14).equals("general")){ order_method_txt = getString(R.string.order_method_gral); }
                    order_method.setSelection(order_method_adapter.getPosition(order_method_txt));


                    String stock_display_txt = "";
                    if(cursor.getString(15).equals("")){ stock_display_txt = getString(R.string.stock_display_yes); }
                    else if(cursor.getString(15).equals("no")){ stock_display_txt = getString(R.string.stock_display_no); }
                    else if(cursor.getString(15).equals("inactive")){ stock_display_txt = getString(R.string.stock_display_inactive); }
                    stock_display.setSelection(stock_display_adapter.getPosition(stock_display_txt));


                    String deliver_type_txt = "";
                    if(cursor.getString(16).equals("")){ deliver_type_txt = getString(R.string.deliver_type_store); }
                    else if(cursor.getString(16).equals("address")){ deliver_type_txt = getString(R.string.deliver_type_address); }
                    else if(cursor.getString(16).equals("both")){ deliver_type_txt = getString(R.string.deliver_type_both); }
                    deliver_type.setSelection(deliver_type_adapter.getPosition(deliver_type_txt));

                    web_social_facebook.setText(cursor.getString(7));
                    web_social_instagram.setText(cursor.getString(8));
                    web_social_twitter.setText(cursor.getString(9));
                    web_social_youtube.setText(cursor.getString(10));
                    web_social_whatsapp.setText(cursor.getString(11));


                    // The stored price is shown in the format produced by AppUtils.getMileFormat.
                    // The watcher set up in onCreate keeps that format while the user types.
                    deliver_price.setText(AppUtils.getMileFormat(cursor.getString(17)));

                    // Here only 1 counts as on, unlike the flags above, where any value other than
                    // 0 does.
                    if(cursor.getInt(18) == 1){ deliver_taxes_apply.setChecked(true); }else{ deliver_taxes_apply.setChecked(false); }
                    if(cursor.getInt(12) == 0){ web_switch_categories.setChecked(false); }else{ web_switch_categories.setChecked(true); }

                    // Matched by index, not label. A stored 1 selects the second option and
                    // anything else selects the first, while save writes "1" or "".
                    if(cursor.getInt(19) == 1){ workinghours.setSelection(1); }else{ workinghours.setSelection(0); }

                }while(cursor.moveToNext());
            }

        }catch (Exception e){ Log.e("QUERY_WEB_ERR", e.getMessage()); }
        finally{ if(cursor != null){ cursor.close(); } }
        // Closed only after the finally block has closed the cursor.
        DB.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Any return under this request code, whatever the resultCode, closes this screen and
        // starts it again with the same intent. onCreate then reads the web name afresh and can
        // switch to the edit layout.
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (requestCode == AppUtils.request_subscription_change_validate) {
            finish();
            startActivity(getIntent());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout choice below depends on this value, so it must be read before setContentView.
        store_name = AppUtils.getStoreWeb(Settings_web_edit.this);

        if(store_name.equals("")){
            setContentView(R.layout.fsettings_web_create);

            EditText web_url = findViewById(R.id.web_url);
            web_url.setError(null);
            web_url.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keep only lowercase letters and digits
                    String text = editable.toString().toLowerCase();
                    // Rewrites the text only when lowercasing changed something or a character
                    // outside a-z and 0-9 is present. For example, "Mi Tienda!" becomes "mi
                    // tienda!" and then "mitienda".
                    if (!text.equals(editable.toString()) || text.matches(".*[^a-z0-9].*")) {
                        String cleanText = text.replaceAll("[^a-z0-9]", "");
                        // clear and append fire this watcher again. The cleaned text passes the
                        // check above, so that second call returns without changes.
                        editable.clear();
                        editable.append(cleanText);
                    }
                }
            });

        }else{
            setContentView(R.layout.fsettings_web_edit);

            web_switch_active = (Switch) findViewById(R.id.web_switch_active);
            deliver_taxes_apply = (Switch) findViewById(R.id.deliver_taxes_apply);
            web_switch_phone = (Switch) findViewById(R.id.web_switch_phone);
            web_switch_address = (Switch) findViewById(R.id.web_switch_address);
            web_switch_email = (Switch) findViewById(R.id.web_switch_email);
            web_switch_categories = (Switch) findViewById(R.id.web_switch_categories);

            web_color_primary = (TextView) findViewById(R.id.web_color_primary);
            web_color_primary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stores the colour now shown under the key "web_color_primary", so the picker
                    // opens on the current colour instead of a previous choice.
                    ColorPickerPreferenceManager.getInstance(Settings_web_edit.this)
                            .setColor("web_color_primary", Color.parseColor(web_color_primary.getText().toString()));
                    ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(Settings_web_edit.this, 4);
                    builder.setTitle(getString(R.string.web_color_primary));
                    ColorPickerView colorPickerView = builder.getColorPickerView();
                    // The picker view restores its colour from the same preference key seeded
                    // above.
                    if(colorPickerView != null){ colorPickerView.setPreferenceName("web_color_primary"); }

                    String okay_text = getString(R.string.btn_okay);
                    ColorEnvelopeListener colorListener = new ColorEnvelopeListener() {
                        @Override
                        public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                            // getHexCode gives eight hex digits with alpha first, and
                            // substring(2,8) keeps only the RGB part. For example, "FF1A2B3C"
                            // becomes "1A2B3C" and is shown as "#1A2B3C".
                            String hex_color = envelope.getHexCode().substring(2,8);
                            web_color_primary.setText("#"+hex_color);
                            web_color_primary.setBackgroundColor(Color.parseColor("#"+hex_color));
                        }
                    };
                    builder.setPositiveButton(okay_text, colorListener);
                    builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // With no alpha bar the user cannot pick transparency, which fits dropping the
                    // alpha digits when a colour is selected.
                    builder.attachAlphaSlideBar(false);
                    builder.attachBrightnessSlideBar(true);
                    builder.create().show();

                }
            });

            web_color_secundary = (TextView) findViewById(R.id.web_color_secundary);
            web_color_secundary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same seeding as for the primary colour, under its own key, so the two
                    // pickers do not share a remembered colour.
                    ColorPickerPreferenceManager.getInstance(Settings_web_edit.this)
                            .setColor("web_color_secundary", Color.parseColor(web_color_secundary.getText().toString()));
                    ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(Settings_web_edit.this, 4);
                    builder.setTitle(getString(R.string.web_color_secundary));
                    ColorPickerView colorPickerView = builder.getColorPickerView();
                    if(colorPickerView != null){ colorPickerView.setPreferenceName("web_color_secundary"); }

                    String okay_text = getString(R.string.btn_okay);
                    ColorEnvelopeListener colorListener = new ColorEnvelopeListener() {
                        @Override
                        public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                            // Same alpha stripping as for the primary colour; the label keeps the
                            // "#RRGGBB" form that loadCurrentInfo and parseColor expect.
                            String hex_color = envelope.getHexCode().substring(2,8);
                            web_color_secundary.setText("#"+hex_color);
                            web_color_secundary.setBackgroundColor(Color.parseColor("#"+hex_color));
                        }
                    };
                    builder.setPositiveButton(okay_text, colorListener);
                    builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.attachAlphaSlideBar(false);
                    builder.attachBrightnessSlideBar(true);
                    builder.create().show();

                }
            });


            // Only "basic" exists. The save handler writes the selected label itself as
            // template_web, not a code.
            String[] web_templates = {"basic"};
            // These option arrays are matched by label both when loading and when saving, so their
            // order can change without affecting stored values.
            String[] order_active_options = {getString(R.string.order_active_no), getString(R.string.order_active_app), getString(R.string.order_active_whatsapp)};
            String[] order_method_options = {getString(R.string.order_method_all), getString(R.string.order_method_clients),  getString(R.string.order_method_gral)};
            String[] stock_display_options = {getString(R.string.stock_display_yes), getString(R.string.stock_display_inactive), getString(R.string.stock_display_no)};
            String[] deliver_type_options = {getString(R.string.deliver_type_store), getString(R.string.deliver_type_address), getString(R.string.deliver_type_both)};
            // These two options are matched by position in loadCurrentInfo and in the save
            // handler, so their order must stay. Position 0 is stored as "" and position 1 as "1".
            String[] workinghours_options = {"Todo el día", "Horario de servicio"};


            workinghours = (Spinner) findViewById(R.id.workinghours);
            workinghours_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, workinghours_options);
            workinghours_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            workinghours.setAdapter(workinghours_adapter);


            web_template = (Spinner) findViewById(R.id.web_template);
            web_template_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, web_templates);
            web_template_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            web_template.setAdapter(web_template_adapter);

            order_active = (Spinner) findViewById(R.id.order_active);
            order_active_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, order_active_options);
            order_active_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            order_active.setAdapter(order_active_adapter);

            order_method = (Spinner) findViewById(R.id.order_method);
            order_method_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, order_method_options);
            order_method_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            order_method.setAdapter(order_method_adapter);

            stock_display = (Spinner) findViewById(R.id.stock_display);
            stock_display_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, stock_display_options);
            stock_display_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            stock_display.setAdapter(stock_display_adapter);

            deliver_type = (Spinner) findViewById(R.id.deliver_type);
            deliver_type_adapter = new ArrayAdapter<String>(Settings_web_edit.this, R.layout.spinner_item_select, deliver_type_options);
            deliver_type_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            deliver_type.setAdapter(deliver_type_adapter);


            web_social_facebook = (EditText) findViewById(R.id.web_social_facebook);
            web_social_instagram = (EditText) findViewById(R.id.web_social_instagram);
            web_social_twitter = (EditText) findViewById(R.id.web_social_twitter);
            web_social_youtube = (EditText) findViewById(R.id.web_social_youtube);
            web_social_whatsapp = (EditText) findViewById(R.id.web_social_whatsapp);
            // WhatsApp takes only digits, so the number keyboard is forced.
            web_social_whatsapp.setInputType(InputType.TYPE_CLASS_NUMBER);


            web_phone_area = (EditText) findViewById(R.id.web_phone_area);
            // Filled from the country setting for display. The save handler does not write it
            // back.
            web_phone_area.setText(AppUtils.getCountryPhoneArea(getApplicationContext()));

            deliver_price = (EditText) findViewById(R.id.deliver_price);
            // Accepts digits, comma, dot and the app's own decimal separator, so the formatted
            // text stays typeable after the watcher below rewrites it.
            deliver_price.setKeyListener(DigitsKeyListener.getInstance("0123456789,." + AppUtils.decimal_separator));
            deliver_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Guard against re-entry caused by replacing the text below
                    if (!updating) {
                        updating = true;
                        // The whole text is replaced by its AppUtils.getMileFromDouble form. The
                        // flag around this call stops that replacement from being reformatted
                        // again.
                        s.replace(0, s.length(), AppUtils.getMileFromDouble(deliver_price.getText().toString()));
                        updating = false;
                    }
                }
            });
        }

        // Looked up after either setContentView, so both layouts must contain this toolbar and
        // btn_save.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        SupportActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if(store_name.equals("")){
            actionBar.setTitle(R.string.store_web_create);
        }else{
            actionBar.setTitle(R.string.store_web_edit);

            TextView store_web_name = (TextView) findViewById(R.id.store_web_name);
            // The public address is built from store_name. The link, the QR code and the share
            // text all use it.
            url = "https://webstore.example/" + store_name;
            store_web_name.setText(url);
            store_web_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });

            ImageView qr_image = findViewById(R.id.qr_image);
            // Needs the spinners and adapters bound earlier in onCreate, so it cannot run before
            // them.
            loadCurrentInfo();

            try {
                // QR failures are only logged, which leaves the image view empty.
                Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bpos_logo);
                Bitmap qrCodeBitmap = createQRCodeWithLogo(url, logoBitmap);
                if (qrCodeBitmap != null) {
                    qr_image.setImageBitmap(qrCodeBitmap);
                }
            }catch (Exception e2){ Log.e(TAG,"ERR QR "+e2.getMessage()); }

        }

        Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create mode: this branch only sends the requested name and never touches the
                // local database.
                if(store_name.equals("")) {
                    EditText web_url = findViewById(R.id.web_url);
                    web_url.setError(null);

                    // An empty name shows the required-field error and sends nothing.
                    if(web_url.getText().toString().equals("")){
                        Log.e(TAG, getString(R.string.error_field_required));
                        web_url.setError(getString(R.string.error_field_required));
                    }else{
                        // The API result is awaited on a worker thread, then createWebAction parses
                        // it on the UI thread. The button stays disabled until then, so a second
                        // tap cannot send a second request.
                        v.setEnabled(false);
                        // The cleaned name and "1" go to CreateWebApi. The task result is
                        // collected by the thread below, not by this click handler.
                        final AsyncTask<Object, Void, String> task = new CreateWebApi(getApplicationContext()).execute(web_url.getText().toString(), "1");
                        updateHandler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Stays "" if waiting on the task fails. createWebAction still
                                // runs, so the button is re-enabled even then.
                                String response = "";
                                try {
                                    response = task.get();
                                } catch (Exception e) {
                                    Log.e(TAG + " ERR", String.valueOf(e.getMessage()));
                                }
                                createWebResponse = response;
                                updateHandler.post(createWebAction);
                            }
                        }).start();
                    }

                }else {

                    // Edit mode: the current state of every widget is collected into one update of
                    // the company's row.
                    DB = new AppDatabaseHelper(getApplicationContext());
                    DB.open();

                    ContentValues values = new ContentValues();

                    // Switches are written as 1 or 0, which loadCurrentInfo reads back as flags.
                    if (web_switch_active.isChecked()) {
                        values.put("active", 1);
                    } else {
                        values.put("active", 0);
                    }

                    if (deliver_taxes_apply.isChecked()) {
                        values.put("deliver_taxes_apply", 1);
                    } else {
                        values.put("deliver_taxes_apply", 0);
                    }


                    if (web_switch_phone.isChecked()) {
                        values.put("display_phone", 1);
                    } else {
                        values.put("display_phone", 0);
                    }

                    if (web_switch_address.isChecked()) {
                        values.put("display_address", 1);
                    } else {
                        values.put("display_address", 0);
                    }

                    if (web_switch_email.isChecked()) {
                        values.put("display_email", 1);
                    } else {
                        values.put("display_email", 0);
                    }

                    if (web_switch_categories.isChecked()) {
                        values.put("display_categories", 1);
                    } else {
                        values.put("display_categories", 0);
                    }

                    values.put("template_web", ((TextView) web_template.getSelectedView()).getText().toString());


                    // Labels are mapped back to the codes that loadCurrentInfo understands. If a
                    // label matches none of them, the column is left out and keeps its stored
                    // value.
                    TextView order_active_selected = (TextView) order_active.getSelectedView();
                    if (order_active_selected.getText().toString().equals(getString(R.string.order_active_no))) {
                        values.put("order_active", "");
                    } else if (order_active_selected.getText().toString().equals(getString(R.string.order_active_whatsapp))) {
                        values.put("order_active", "whatsapp");
                    } else if (order_active_selected.getText().toString().equals(getString(R.string.order_active_app))) {
                        values.put("order_active", "app");
                    }

                    TextView order_method_selected = (TextView) order_method.getSelectedView();
                    if (order_method_selected.getText().toString().equals(getString(R.string.order_method_all))) {
                        values.put("order_method", "");
                    } else if (order_method_selected.getText().toString().equals(getString(R.string.order_method_clients))) {
                        values.put("order_method", "clients");
                    } else if (order_method_selected.getText().toString().equals(getString(R.string.order_method_gral))) {
                        values.put("order_method", "general");
                    }

                    TextView stock_display_selected = (TextView) stock_display.getSelectedView();
                    if (stock_display_selected.getText().toString().equals(getString(R.string.stock_display_yes))) {
                        values.put("stock_display", "");
                    } else if (stock_display_selected.getText().toString().equals(getString(R.string.stock_display_no))) {
                        values.put("stock_display", "no");
                    } else if (stock_display_selected.getText().toString().equals(getString(R.string.stock_display_inactive))) {
                        values.put("stock_display", "inactive");
                    }

                    TextView deliver_type_selected = (TextView) deliver_type.getSelectedView();
                    if (deliver_type_selected.getText().toString().equals(getString(R.string.deliver_type_store))) {
                        values.put("deliver_type", "");
                    } else if (deliver_type_selected.getText().toString().equals(getString(R.string.deliver_type_address))) {
                        values.put("deliver_type", "address");
                    } else if (deliver_type_selected.getText().toString().equals(getString(R.string.deliver_type_both))) {
                        values.put("deliver_type", "both");
                    }

                    // Position-based, matching loadCurrentInfo: the first option stores "" and the
                    // second stores "1".
                    if(workinghours.getSelectedItemPosition() == 0){
                        values.put("workinghours", "");
                    }else{
                        values.put("workinghours", "1");
                    }

                    values.put("color_primary", web_color_primary.getText().toString() ); //color_primary
                    values.put("color_secundary", web_color_secundary.getText().toString() );
                    values.put("social_facebook", web_social_facebook.getText().toString() );
                    values.put("social_instagram", web_social_instagram.getText().toString() );
                    values.put("social_twitter", web_social_twitter.getText().toString() );
                    values.put("social_youtube", web_social_youtube.getText().toString() );
                    values.put("social_whatsapp", web_social_whatsapp.getText().toString() );

                    // The formatted price text is turned back into a number by
                    // AppUtils.getDoubleFromMile before storing.
                    values.put("deliver_price", AppUtils.getDoubleFromMile(deliver_price.getText().toString()) );

                    // Targets the same company row that loadCurrentInfo reads, selected by the
                    // session's company id.
                    DB.update("cnpr_company_store", " id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' ", values, true);
                    DB.close();

                    // Leaves the screen once the update is done.
                    onBackPressed();
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, which is what happens in create mode, where url is empty.
        if(url.equals("")){ return false; }

        getMenuInflater().inflate(R.menu.share, menu);
        top_menu = menu;

        // For the default subscription the share item, item 0 of R.menu.share, is hidden.
        if(AppUtils.getSuscription(this).equals(AppUtils.default_suscription)){
            top_menu.getItem(0).setVisible(false);
        }

        top_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The shared snapshot is written to the media store in shareButton, so write
                // permission is checked first.
                int PermissionCheck_WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(Settings_web_edit.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (PermissionCheck_WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                    // Runtime requests only exist from Android M. Older versions grant the
                    // permission at install, so the check above already passes there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request code 2011 is matched in onRequestPermissionsResult, which
                        // calls shareButton once the permission is granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2011);
                    }
                } else {
                    shareButton();
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2011:
                if (2011 == requestCode) {
                    // Only one permission was requested, so only the first result is checked.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        shareButton();
                    } else {
                        Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    public void shareButton(){
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // This local copy holds the store's display name and hides the store_name field, which
        // holds the web name.
        String store_name = AppUtils.getStoreName(Settings_web_edit.this, true);
        store_name = store_name.toUpperCase();
        // For a store named "Casa" the subject becomes "CASA | CATÁLOGO WEB". An empty name gives
        // just "CATÁLOGO WEB".
        if(!store_name.equals("")){ store_name += " | ";}
        String subject = store_name+"Catálogo web";
        subject = subject.toUpperCase();

        // The page area with id web_content is captured as shown, including the QR code.
        View view = findViewById(R.id.web_content);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // Each share saves a new image to the media store and attaches it as the stream.
        intent.putExtra(Intent.EXTRA_STREAM, getImageUri(Settings_web_edit.this, getBitmapFromView(view)));
        // The MIME type matches the JPEG format used by getImageUri.
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "Share"));
    }


}
