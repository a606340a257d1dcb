/*
 * Lets the user edit the company record for the session value "cid" in table cnpr_company: name,
 * email, phone, address, a set of ticket print flags, the ticket message text and a logo image.
 * onCreate binds the views and then calls store_get, which fills the form from the row and locks
 * switches the user lacks permission for. Save runs store_exec_action, which validates the form
 * and posts store_edit_action through a Handler; that runnable writes the form back and leaves the
 * screen. The image goes from a picker to a crop screen via onActivityResult, and is scaled and
 * stored as a PNG blob on save.
 */
package mx.garnevan.pos.Activities.Settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import base.SupportActionBar;

import validation.FieldValidator;

import com.google.android.material.textfield.TextInputLayout;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.garnevan.cropper.CropHelper;
import mx.garnevan.cropper.CropImageView;
import mx.garnevan.cropper.CropOptions;
import mx.garnevan.pos.R;

public class Settings_store_edit  extends BaseActivity {
        /**
         * Used as the log tag in the save runnable.
         */
        public static String TAG = "Settings_store_edit";
        /**
         * Replaced with a new helper by both store_get and store_edit_action, and each of them
         * opens and closes it within the same call.
         */
        private AppDatabaseHelper DB;
        /**
         * Sets guidelines and multi-touch on the builder's options before start(this); the crop
         * result is handled under request code 203 in onActivityResult.
         */
        private void startCropImageActivity(Uri imageUri) {
                CropHelper.ActivityBuilder builder = CropHelper.activity(imageUri);
                CropOptions options = builder.options;
                options.guidelines = CropImageView.Guidelines.ON;
                options.multiTouchEnabled = true;
                builder.start(this);
        }
        public LinearLayout store_ImageView_layout;
        public ImageView store_ImageView;
        public EditText store_name;
        public EditText store_email ;
        public EditText store_address ;
        public EditText store_phone ;
        public TextInputLayout store_message;
        public Switch store_switch_img;
        public Switch store_switch_name;
        public Switch store_switch_address;
        public Switch store_switch_phone;
        public Switch store_switch_client;
        public Switch store_switch_client_address;
        public Switch store_switch_seller;
        public Switch store_switch_payment;
        public Switch store_switch_message;
        public Button btn_store_save;

        /**
         * Re-entry guard for saving: store_exec_action sets it and returns early while it is set,
         * and it is cleared on a validation failure or at the end of store_edit_action.
         */
        public boolean mAuthTask = false;
    // Handler
    public Handler updateHandler;
    /**
     * Runnable that store_exec_action posts; onCreate points it at store_edit_action before the
     * save button gets its listener, and it must be set before any save is posted.
     */
    public Runnable store_action;

    /**
     * Copies the form into ContentValues, updates the company row, then closes the helper, clears
     * mAuthTask, shows the save button again and calls onBackPressed; those last steps run whether
     * or not the update threw.
     */
    public Runnable store_edit_action = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"client_create_action");
            DB = new AppDatabaseHelper(Settings_store_edit.this);
            DB.open();
            try {
                ContentValues values = new ContentValues();
                values.put("name", String.valueOf(store_name.getText()));
                values.put("email", String.valueOf(store_email.getText()));
                values.put("phone", String.valueOf(store_phone.getText()));
                values.put("address", String.valueOf(store_address.getText()));
                // Add values
                if(store_switch_img.isChecked()){
                    values.put("ticket_img","1");
                }else {
                    values.put("ticket_img","0");
                }
                if(store_switch_name.isChecked()){
                    values.put("ticket_name","1");
                }else {
                    values.put("ticket_name","0");
                }
                if(store_switch_address.isChecked()){
                    values.put("ticket_address","1");
                }else {
                    values.put("ticket_address","0");
                }
                if(store_switch_phone.isChecked()){
                    values.put("ticket_phone","1");
                }else {
                    values.put("ticket_phone","0");
                }
                if(store_switch_client.isChecked()){
                    values.put("ticket_client","1");
                }else {
                    values.put("ticket_client","0");
                }
                if(store_switch_client_address.isChecked()){
                    values.put("ticket_client_address","1");
                }else {
                    values.put("ticket_client_address","0");
                }
                if(store_switch_seller.isChecked()){
                    values.put("ticket_seller","1");
                }else {
                    values.put("ticket_seller","0");
                }
                if(store_switch_payment.isChecked()){
                    values.put("ticket_payment","1");
                }else {
                    values.put("ticket_payment","0");
                }
                if(store_switch_message.isChecked()){
                    values.put("ticket_message","1");
                }else {
                    values.put("ticket_message","0");
                }

                // The message text is saved even when the message switch is off, so it comes back
                // if the switch is turned on again later.
                values.put("ticket_message_text", String.valueOf(store_message.getEditText().getText()));
                // Add Image
                if (store_ImageView.getDrawable() != null) {
                    Bitmap bitmap = ((BitmapDrawable) store_ImageView.getDrawable()).getBitmap();
                    // Resize Image so that the shorter side is 200 pixels
                    int h = 200; // height in pixels
                    int w = 200; // width in pixels
                    int original_img_width;
                    int original_img_height;
                    original_img_width = bitmap.getWidth();
                    original_img_height = bitmap.getHeight();
                    if (original_img_height > original_img_width) {
                        h = Math.round(original_img_height / Float.valueOf((Float.valueOf(original_img_width).floatValue() / Float.valueOf(w).floatValue())));
                    } else {
                        w = Math.round(original_img_width / Float.valueOf((Float.valueOf(original_img_height).floatValue() / Float.valueOf(h).floatValue())));
                    }
                    // filter=false asks for nearest-neighbour scaling.
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    values.put("img",byteArray);
                }else{
                    values.putNull("img");
                }

                // Updates only the row whose id matches the session's "cid" value, which is the
                // same row store_get loads.
                DB.update("cnpr_company", " id = '" + SessionManager.getValue(Settings_store_edit.this, "cid") + "' ", values);

            } catch (Exception e) {
                // A failed update is only logged, and the screen still closes afterwards.
                Log.e("update_error",e.getMessage() );
            }
            DB.close();
            mAuthTask = false;
            btn_store_save.setEnabled(true);
            btn_store_save.setVisibility(View.VISIBLE);
            onBackPressed();
        }
    };


    /**
     * Validates name and email, then either shows the errors and re-enables saving, or hides the
     * button and posts store_action after 200 ms.
     */
    private void store_exec_action() {
        Log.e("Client","create");
        // A second tap while a save is pending or running does nothing.
        if (mAuthTask) return;
        mAuthTask = true;
        //Button
        btn_store_save.setEnabled(false);
        // Reset errors.
        store_name.setError(null);
        store_email.setError(null);
        store_phone.setError(null);
        store_address.setError(null);

        // cancel is set only together with a non-null focusView, so focusView.requestFocus() below
        // always has a view.
        boolean cancel = false;
        View focusView = null;
        // Check for a non-empty name.
        if (TextUtils.isEmpty(store_name.getText().toString())) {
            store_name.setError(getString(R.string.error_field_required));
            focusView = store_name;
            cancel = true;
        }
        // Check for a valid email address, if one was entered.
        if (!FieldValidator.textEquals(store_email,"")) {
            if (!isEmailValid(store_email.getText().toString())) {
                store_email.setError(getString(R.string.error_email_format));
                if(focusView == null){
                    focusView = store_email;
                }
                cancel = true;
            }
        }
        if (cancel) {
            focusView.requestFocus();
            mAuthTask= false;
            btn_store_save.setEnabled(true);
        } else {
            // The button stays hidden until store_edit_action makes it visible again.
            btn_store_save.setVisibility(View.GONE);
            updateHandler = new Handler();
            // The delay is 200 ms on the same thread; the update itself then runs inside the
            // runnable.
            updateHandler.postDelayed(store_action, 200);
        }
    }
    /**
     * Reads the company row into the form, then disables controls the user's permissions do not
     * allow.
     */
    private void store_get() {
        //Obtener datos
        DB = new AppDatabaseHelper(this);
        DB.open();
        // sql statement
        Cursor cur;
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Cursor indexes follow this SELECT order: 0 name, 1 email, 2 phone, 3 address, 6 img,
            // 7 ticket_img, 8 ticket_name, 9 ticket_address, 10 ticket_phone, 11 id_subscription,
            // 12 ticket_client, 13 ticket_payment, 14 ticket_message, 15 ticket_message_text, 16
            // ticket_seller, 17 ticket_client_address. A column added to or moved in the query
            // shifts these numbers.
            cur = db.rawQuery("SELECT name, email, phone, address, legal_id, legal_name,img, ticket_img, ticket_name, ticket_address, ticket_phone, id_subscription, ticket_client, ticket_payment, ticket_message, ticket_message_text, ticket_seller, ticket_client_address from cnpr_company where id = ?;", new String[]{String.valueOf(SessionManager.getValue(Settings_store_edit.this, "cid"))});
            // If several rows matched, the form would end up showing the last one.
            if (cur.moveToFirst()) {
                do {
                    store_name.setText(cur.getString(0));
                    store_email.setText(cur.getString(1));
                    store_phone.setText(cur.getString(2));
                    store_address.setText(cur.getString(3));
                    // Ticket
                    if(cur.getString(7).equals("1")){
                        store_switch_img.setChecked(true);
                    }else {
                        store_switch_img.setChecked(false);
                    }
                    if(cur.getString(8).equals("1")){
                        store_switch_name.setChecked(true);
                    }else {
                        store_switch_name.setChecked(false);
                    }
                    if(cur.getString(9).equals("1")){
                        store_switch_address.setChecked(true);
                    }else {
                        store_switch_address.setChecked(false);
                    }
                    if(cur.getString(10).equals("1")){
                        store_switch_phone.setChecked(true);
                    }else {
                        store_switch_phone.setChecked(false);
                    }
                    if(cur.getString(12).equals("1")){
                        store_switch_client.setChecked(true);
                    }else {
                        store_switch_client.setChecked(false);
                    }
                    if(cur.getString(13).equals("1")){
                        store_switch_payment.setChecked(true);
                    }else {
                        store_switch_payment.setChecked(false);
                    }
                    // The message box is shown or hidden to match the stored flag, which is the
                    // same rule the message switch's click listener applies.
                    if(cur.getString(14).equals("1")){
                        store_switch_message.setChecked(true);
                        store_message.setVisibility(View.VISIBLE);
                    }else {
                        store_switch_message.setChecked(false);
                        store_message.setVisibility(View.GONE);
                    }
                    store_message.getEditText().setText(cur.getString(15));
                    if(cur.getString(16).equals("1")){
                        store_switch_seller.setChecked(true);
                    }else {
                        store_switch_seller.setChecked(false);
                    }
                    Log.e("getclient_info","store_switch_client_address:"+ cur.getString(17));
                    if(cur.getString(17).equals("1")){
                        store_switch_client_address.setChecked(true);
                    }else {
                        store_switch_client_address.setChecked(false);
                    }
                    Log.e("id_subscription",":"+ cur.getString(11));
                    // Image
                    byte[] image = cur.getBlob(6);
                    Bitmap bMap = image != null ? BitmapFactory.decodeStream(new ByteArrayInputStream(image)) : null;
                    store_ImageView.setImageBitmap(bMap);
                    if(bMap!=null){
                        // A white background is used when there is an image and colour 0
                        // (transparent) when there is none, the same as the crop and delete
                        // handlers.
                        store_ImageView_layout.setBackgroundColor(Color.WHITE);
                    }else{
                        store_ImageView_layout.setBackgroundColor(0);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            // An exception is only logged; the helper is still closed and the permission locks
            // below are still applied.
            Log.e("store_get_error", e.getMessage());
        }
        DB.close();
        /// Permiosos
        if(!AppUtils.hasPermission(this,"setting_store_ticket")){
            store_switch_name.setEnabled(false);
            store_switch_address.setEnabled(false);
            store_switch_phone.setEnabled(false);
        }
        // Without "setting_store_ticket_full", the message box and the other six switches are
        // locked.
        if(!AppUtils.hasPermission(this,"setting_store_ticket_full")){
            store_message.setEnabled(false);
            store_switch_img.setEnabled(false);
            store_switch_message.setEnabled(false);
            store_switch_payment.setEnabled(false);
            store_switch_client.setEnabled(false);
            store_switch_client_address.setEnabled(false);
            store_switch_seller.setEnabled(false);
        }
    }

    /**
     * Matches the whole text against Android's Patterns.EMAIL_ADDRESS.
     */
    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    //CropImageActivity
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 200 carries the picker result. When read permission is still needed on
            // API 23 and later, the URI is kept in mCropImageUri and cropping resumes in
            // onRequestPermissionsResult.
            if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropHelper.getPickImageResultUri(this, data);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropHelper.isReadPermissionRequired(this, imageUri)) {
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
                } else {
                    startCropImageActivity(imageUri);
                }
            }
            // After a successful crop, the image view shows the cropped file. It is stored only
            // when the user presses Save.
            if (requestCode == 203) {
                CropImageView.CropResult result = CropHelper.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    store_ImageView.setImageURI(result.uri);
                    store_ImageView_layout.setBackgroundColor(Color.WHITE);
                }
            }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every view has to be bound before store_get at the end of this method writes into
            // it.
            setContentView(R.layout.fsettings_store_edit);
            // Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // Navigation up finishes the activity without saving.
                   Settings_store_edit.this.finish();
                }
            });
            SupportActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.action_company);
            actionBar.setDisplayHomeAsUpEnabled(true);
            store_ImageView_layout = findViewById(R.id.store_ImageView_layout);
            store_ImageView= findViewById(R.id.store_ImageView);
            //Change Picture
            AppCompatImageButton delete = findViewById(R.id.store_action_picture_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the image only on screen; the next save then writes NULL to img.
                    store_ImageView.setImageDrawable(null);
                    store_ImageView_layout.setBackgroundColor(0);
                }
            });
            AppCompatImageButton change = findViewById(R.id.store_action_picture_change);
            change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The camera permission is requested under code 2011;
                    // onRequestPermissionsResult opens the picker when that permission is granted.
                    if (CropHelper.isCameraPermissionRequired(Settings_store_edit.this)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                    } else {
                        CropHelper.startPickImageActivity(Settings_store_edit.this);
                    }
                }
            });
             store_name = findViewById(R.id.store_name);
             store_email = findViewById(R.id.store_email);
             store_phone = findViewById(R.id.store_phone);
             store_address= findViewById(R.id.store_address);
             store_message= findViewById(R.id.store_message);
            // Swicth
            store_switch_img = findViewById(R.id.store_switch_img);
            store_switch_name = findViewById(R.id.store_switch_name);
            store_switch_address = findViewById(R.id.store_switch_address);
            store_switch_phone = findViewById(R.id.store_switch_phone);
            store_switch_client = findViewById(R.id.store_switch_client);
            store_switch_client_address = findViewById(R.id.store_switch_client_address);
            store_switch_seller = findViewById(R.id.store_switch_seller);
            store_switch_payment = findViewById(R.id.store_switch_payment);
            store_switch_message = findViewById(R.id.store_switch_message);
            // Button
            btn_store_save = findViewById(R.id.btn_store_save);
            //Action
            store_switch_message.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (store_switch_message.isChecked()) {
                         store_message.setVisibility(View.VISIBLE);
                    } else {
                         store_message.setVisibility(View.GONE);
                    }
                }
            });
            // Must be assigned before any save can post store_action.
            store_action = store_edit_action;
            btn_store_save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    store_exec_action();
                }
            });
            // Runs last because it fills the views bound above.
            store_get();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropHelper.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Set only when reading a picked image needs permission; it holds the URI until the permission
     * result arrives.
     */
    private Uri mCropImageUri;

}
