/*
 * Lets the signed-in user edit their name, phone and photo, which are stored in the cnpr_users row
 * whose id is the session "uid". onCreate wires the views, and account_get then fills the fields
 * from that row. Tapping save runs account_exec_action, which checks the name, blocks repeat taps
 * with mAuthTask, hides the button and posts account_action (set to account_edit_action) to run
 * 200 ms later. That runnable writes the row and returns to the previous screen on success. The
 * photo path goes from camera (permission code 2011) to a picked image (result 200, possibly
 * asking for storage permission with code 0) to a square crop (result 203), whose output becomes
 * the image.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.garnevan.cropper.CropHelper;
import mx.garnevan.cropper.CropHelper.CropRequestBuilder;
import mx.garnevan.cropper.CropImageView;
import mx.garnevan.cropper.CropImageView.CropResult;
import mx.garnevan.cropper.CropOptions;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

public class Settings_account_edit extends AppCompatActivity {
    public static String TAG = "Settings_account_edit";
    private AppDatabaseHelper DB;
    public EditText account_name;
    public EditText account_email;
    public EditText account_phone;
    public CircleImageView account_ImageView;
    private Uri mCropImageUri;
    public Button btn_account_save;
    /**
     * True while a save is being validated or is pending. account_exec_action ignores taps until
     * the flag is reset, either on failed validation or at the end of account_edit_action.
     */
    public boolean mAuthTask = false;
    public Handler updateHandler;
    public Runnable account_action;
    /**
     * Runs on the main thread through updateHandler. It saves name, phone and the current image or
     * NULL, then copies the name into the session. Whatever happens, the button and mAuthTask are
     * restored, but onBackPressed runs only when no exception was thrown, so a failed save leaves
     * the user on this screen with a toast.
     */
    public Runnable account_edit_action = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"client_create_action");
            DB = new AppDatabaseHelper(Settings_account_edit.this);
            DB.open();
            boolean saved = false;
            try {
                ContentValues values = new ContentValues();
                values.put("name",String.valueOf(account_name.getText()));
                values.put("phone",String.valueOf(account_phone.getText()));
                // A photo is rescaled to 200x200 pixels regardless of its original size and stored
                // as PNG bytes; PNG is lossless, so the quality argument of 100 has no effect. The
                // cast needs a BitmapDrawable, and any other drawable throws into the catch below.
                if(account_ImageView.getDrawable() != null) {
                    Bitmap bitmap_resize = Bitmap.createScaledBitmap(((BitmapDrawable) account_ImageView.getDrawable()).getBitmap(), 200, 200, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap_resize.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    values.put("img", stream.toByteArray());
                }
                else{
                    // The delete button clears the drawable, and that state reaches the database
                    // as NULL in the img column.
                    values.putNull("img");
                }
                // Only name, phone and img are written; the email stays as stored.
                DB.update("cnpr_users"," id = '"+SessionManager.getValue(Settings_account_edit.this, "uid") +"' ",values);
                SessionManager.setValue(Settings_account_edit.this, "name",String.valueOf(account_name.getText()));
                saved = true;
            }
            catch(Exception e){
                Log.e("update_error", e.getMessage());
                Toast.makeText(Settings_account_edit.this, "Changes could not be saved", Toast.LENGTH_LONG).show();
            }
            DB.close();
            mAuthTask = false;
            btn_account_save.setEnabled(true);
            btn_account_save.setVisibility(View.VISIBLE);
            if (saved) {
                onBackPressed();
            }

        }
    };
    /**
     * Validates the form and schedules the save; the database work itself happens in
     * account_action.
     */
    private void account_exec_action(){
        boolean cancel = false;
        View focusView = null;
        Log.e("Client","create");
        if (mAuthTask) {
            return;
        }
        mAuthTask = true;
        btn_account_save.setEnabled(false);
        // Reset errors.
        account_name.setError(null);
        account_phone.setError(null);

        // Only an empty name blocks saving; the phone is not checked.
        if (TextUtils.isEmpty(account_name.getText().toString()) ) {
            account_name.setError(getString(R.string.error_field_required));
            focusView = account_name;
            cancel = true;
        }

        if (cancel) {
            // The name is required; focus it and re-enable saving.
            focusView.requestFocus();
            mAuthTask = false;
            btn_account_save.setEnabled(true);
        }
        else {
            // Hide the button and save after a short delay.
            btn_account_save.setVisibility(View.GONE);
            updateHandler = new Handler();
            // account_action runs on this thread's looper after 200 ms. It has to be assigned
            // first, which onCreate does before the click listener exists.
            updateHandler.postDelayed(account_action, 200);
        }
    }
    /**
     * Fills the form from the user's row. With no row, the fields stay as inflated, and errors are
     * only logged. A NULL or undecodable img blob gives a null bitmap and makes the image view
     * INVISIBLE, so it keeps its space in the layout.
     */
    private void account_get(){
        DB = new AppDatabaseHelper(this);
        DB.open();
        try
        {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor mCursor = db.rawQuery("SELECT name, email, phone, address, img from cnpr_users where id = ?;", new String[]{String.valueOf(SessionManager.getValue(this,"uid"))});
            if (mCursor.moveToFirst()) {
                do {
                    account_name.setText(mCursor.getString(0));
                    account_email.setText(mCursor.getString(1));
                    account_phone.setText(mCursor.getString(2));
                    byte[] blob = mCursor.getBlob(4);
                    Bitmap bitmap = blob == null ? null : BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
                    account_ImageView.setImageBitmap(bitmap);
                    if(bitmap == null){
                        account_ImageView.setVisibility(View.INVISIBLE);
                    }
                    else{
                        account_ImageView.setVisibility(View.VISIBLE);
                    }
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        catch(Exception e){
            Log.e("account_get_error", e.getMessage());
        }
        DB.close();
    }

    /**
     * Starts the cropper on the given image with guidelines shown and a locked 1:1 aspect ratio,
     * so the photo is square before it is scaled to 200x200 on save.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropRequestBuilder builder = CropHelper.newRequest(imageUri);
        CropOptions options = builder.options;
        options.guidelines = CropImageView.Guidelines.ON;
        options.fixAspectRatio = true;
        builder.setAspectRatio(1, 1);
        builder.start(this);
    }
    // method for check email validation
    public boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 200 delivers a picked image. If reading its URI needs storage permission on
        // Android 6 or later, the URI is kept in mCropImageUri and the crop waits for
        // onRequestPermissionsResult with code 0.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Process the result
            Uri imageUri = CropHelper.getPickImageResultUri(this, intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropHelper.requiresPermission(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
            } else {
                // no permissions required or already grated, can start crop image activity
                startCropImageActivity(imageUri);
            }

        }
        // Request 203 carries the cropper's output. Only RESULT_OK shows the cropped image; any
        // other result leaves the current image in place.
        if (requestCode == 203) {
            CropResult result = CropHelper.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                account_ImageView.setImageURI(result.uri);
                account_ImageView.setVisibility(View.VISIBLE);
            }
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_account_edit);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.action_account);
        actionBar.setDisplayHomeAsUpEnabled(true);
        account_ImageView =  (CircleImageView) findViewById(R.id.account_ImageView);
        AppCompatImageButton btn_delete = (AppCompatImageButton) findViewById(R.id.account_action_picture_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account_ImageView.setImageDrawable(null);
                account_ImageView.setVisibility(View.INVISIBLE);
            }
        });
        AppCompatImageButton btn_upd = (AppCompatImageButton) findViewById(R.id.account_action_picture_change);
        btn_upd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CropHelper.needsCameraPermission(Settings_account_edit.this)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                }
                else {
                    CropHelper.startCameraIntent(Settings_account_edit.this);
                }
            }
        });

        account_name = (EditText) findViewById(R.id.account_name);
        account_email = (EditText) findViewById(R.id.account_email);
        account_phone = (EditText) findViewById(R.id.account_phone);
        // The email is shown but can't be edited, and account_edit_action never writes it.
        account_email.setEnabled(false);
        btn_account_save = (Button) findViewById(R.id.btn_account_save);
        // This must be set before the save button can be tapped, because account_exec_action posts
        // this field.
        account_action = account_edit_action;
        btn_account_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account_exec_action();
            }
        });
        // Runs last so that every view it fills has already been found.
        account_get();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted storage request (code 0) with a kept mCropImageUri starts the crop once and
        // clears the URI.
        if (requestCode == 0 && mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
            mCropImageUri = null;
        } else if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CropHelper.startCameraIntent(this);
        } else {
            // Any other outcome, including a denied request or an unknown request code, only shows
            // this toast.
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }


    }
}
