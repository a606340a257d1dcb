/*
 * Drives a client form screen that either creates a new row in the local cnpr_clients table or
 * edits an existing one, depending on whether client_id is empty when onCreateView runs.
 * onCreateView binds the views, chooses client_action, and for an existing client calls
 * client_get, which fills the form and then calls web_get to show the store link and QR panel.
 * Saving goes through client_exec_action, which validates and posts client_action on a Handler;
 * that runnable writes the row and leaves the screen. Generating a new client code runs
 * updateClientCode, then clientCodeAction starts a full download, and its result reloads the form
 * through onActivityResult. The photo is picked and cropped through CropHelper, and the phone
 * fields feed dial and messaging intents.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import app.api.ClientCodeUpdateApi;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import validation.FieldValidator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import mx.garnevan.cropper.CropHelper;
import mx.garnevan.cropper.CropImageView;
import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

import org.json.JSONObject;

public class ClientEditInfoFragment extends Fragment {

    /**
     * Log tag shared by the runnables and the web-code handlers.
     */
    public String TAG = "fclients_edit_info";

    /**
     * Set while a save is pending, so repeated taps on the save button are ignored.
     */
    public boolean mAuthTask = false;

    /**
     * Empty means a new client. It is read in onCreateView, so it must be set before the view is
     * created.
     */
    public String client_id = "";

    private AppDatabaseHelper DB;

    public EditText client_name, client_email, client_phone1, client_phone2, client_address, client_legal_id,
            client_legal_name, client_credit_max, client_number;

    public Switch client_credit_has;

    public Button btn_client_save;

    public ImageButton btn_client_wp, btn_client_call2, btn_client_call;

    public CircleImageView client_ImageView;

    public Boolean client_select = false;

    /**
     * When non-null, the create action passes the new client's id and name to selectClient before
     * leaving.
     */
    public Clients_EditActivity activity = null;

    /**
     * Reentrancy guard for the credit_max TextWatcher, because replacing the text fires
     * afterTextChanged again.
     */
    public Boolean updating = false;

    /**
     * Either client_create_action or client_edit_action, chosen in onCreateView. It stays null
     * without edit permission, but the save button is hidden in that case.
     */
    public Runnable client_action;

    public View rootView;

    /**
     * Created on the UI thread, so runnables posted to it run on the main thread even when posted
     * from the worker in updateClientCode.
     */
    public Handler updateHandler;

    /**
     * Set by web_get when an active store row was found, and read by client_get and share_action
     * to gate sharing.
     */
    public Boolean web_content_display = false;

    public TextView store_web_name, client_code_web;

    public LinearLayout web_content, rl_client_number;

    public ImageButton btn_web_generate;
    public Button btn_web_share;

    /**
     * Public store link built by web_get and sent as the share text.
     */
    public String url = "";

    public ImageView qr_image;

    /**
     * Clears old errors, then checks that name is non-empty and that email is well formed. Both
     * errors can show at once, but focus goes to the first failing field, with name before email.
     */
    private void client_exec_action() {

        Log.e("Client", "create");

        // Guards against a second tap while a save is pending. The flag is reset when validation
        // or an edit's update fails. Otherwise the posted action closes the screen, so it stays set.
        if (mAuthTask) return;

        mAuthTask = true;
        // Disabled before validation so a double tap cannot start two checks.
        btn_client_save.setEnabled(false);

        // Reset errors.
        client_name.setError(null);
        client_email.setError(null);
        client_phone1.setError(null);
        client_phone2.setError(null);
        client_address.setError(null);
        client_legal_id.setError(null);
        client_legal_name.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(client_name.getText().toString())) {
            client_name.setError(getString(R.string.error_field_required));
            focusView = client_name;
            cancel = true;
        }

        // The address pattern is only applied when FieldValidator.isValidOptional rejects the
        // field. The ternary keeps focus on client_name if that already failed.
        if (!FieldValidator.isValidOptional(client_email, "")) {
            if (!isEmailValid(client_email.getText().toString())) {
                client_email.setError(getString(R.string.error_email_format));
                focusView = (focusView == null) ? client_email : focusView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();

            // Validation failed: release the guard so the user can correct and retry.
            mAuthTask = false;
            btn_client_save.setEnabled(true);

        } else {
            // The button is hidden rather than only disabled. Only the edit action's error path
            // makes it visible again.
            btn_client_save.setVisibility(View.GONE);
            updateHandler = new Handler();
            // Runs the chosen action about 200 ms later on the main thread.
            updateHandler.postDelayed(client_action, 200);
        }
    }

    /**
     * Writes every form field to the row whose id is client_id. address_lat and address_lng are
     * always reset to empty. If the update throws, the user is told and the screen stays open.
     */
    public Runnable client_edit_action = new Runnable() {
        // Opens a fresh helper on each run and keeps it in the shared DB field, closing it on both
        // the success and failure paths.
        public void run() {

            Log.e(TAG, "client_create_action");

            DB = new AppDatabaseHelper(rootView.getContext());
            DB.open();


            try {
                ContentValues client_content = new ContentValues();

                client_content.put("name", String.valueOf(client_name.getText()));
                client_content.put("email", String.valueOf(client_email.getText()));
                client_content.put("phone1", String.valueOf(client_phone1.getText()));
                client_content.put("phone2", String.valueOf(client_phone2.getText()));
                client_content.put("address", String.valueOf(client_address.getText()));
                client_content.put("address_lat", "");
                client_content.put("address_lng", "");
                client_content.put("legal_id", String.valueOf(client_legal_id.getText()));
                client_content.put("legal_name", String.valueOf(client_legal_name.getText()));
                if (client_credit_has.isChecked()) {
                    client_content.put("credit_has", 1);
                } else {
                    client_content.put("credit_has", 0);
                }
                // Converts the displayed, formatted amount back to a number before storing.
                client_content.put("credit_max", AppUtils.getDoubleFromMile(client_credit_max.getText().toString()));

                // The delete button sets the drawable to null, which stores NULL in img. Otherwise
                // the drawable is cast to BitmapDrawable and stored as a 200×200 PNG, whatever the
                // source aspect ratio.
                if (client_ImageView.getDrawable() != null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) client_ImageView.getDrawable()).getBitmap(), 200, 200, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] client_img = stream.toByteArray();

                    client_content.put("img", client_img);
                } else {
                    client_content.putNull("img");
                }

                // client_id is quoted through sqlEscapeString, so the where clause compares id
                // against a string literal.
                DB.update("cnpr_clients", " id = " + DatabaseUtils.sqlEscapeString(client_id) + " ", client_content);

            } catch (Exception e) {

                Toast.makeText(rootView.getContext(), "Ocurrio un error al guardar el cliente.", Toast.LENGTH_SHORT).show();
                DB.close();
                mAuthTask = false;
                btn_client_save.setVisibility(View.VISIBLE);
                btn_client_save.setEnabled(true);
                Log.e("update_error", e.getMessage());
                return;
            }

            DB.close();

            // Leaving the screen on success is why mAuthTask is not reset here.
            getActivity().onBackPressed();
        }
    };


    /**
     * Inserts the form as a new active client, resolves its id, and, if an activity is attached,
     * selects it there. The column mapping matches client_edit_action apart from active = 1.
     */
    public Runnable client_create_action = new Runnable() {
        public void run() {

            Log.e(TAG, "client_create_action");

            DB = new AppDatabaseHelper(rootView.getContext());
            DB.open();


            try {
                ContentValues client_content = new ContentValues();

                client_content.put("name", String.valueOf(client_name.getText()));
                client_content.put("email", String.valueOf(client_email.getText()));
                client_content.put("phone1", String.valueOf(client_phone1.getText()));
                client_content.put("phone2", String.valueOf(client_phone2.getText()));
                client_content.put("address", String.valueOf(client_address.getText()));
                client_content.put("address_lat", "");
                client_content.put("address_lng", "");
                client_content.put("legal_id", String.valueOf(client_legal_id.getText()));
                client_content.put("legal_name", String.valueOf(client_legal_name.getText()));
                if (client_credit_has.isChecked()) {
                    client_content.put("credit_has", 1);
                } else {
                    client_content.put("credit_has", 0);
                }
                client_content.put("credit_max", AppUtils.getDoubleFromMile(client_credit_max.getText().toString()));
                if (client_ImageView.getDrawable() != null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) client_ImageView.getDrawable()).getBitmap(), 200, 200, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] client_img = stream.toByteArray();
                    client_content.put("img", client_img);

                } else {

                    client_content.putNull("img");

                }
                client_content.put("active", 1);

                Log.e("insert_client", "1");
                // The value returned by insert is used as id_locale in the lookup below. It is
                // kept as the id if that lookup finds no row.
                String client_idlocale = DB.insert("cnpr_clients", client_content);

                // Finds the row with this id_locale for the session user "uid", newest DB_DATE
                // first. LIMIT 1 means the loop reads at most one id.
                Cursor cur = DB.getWritableDatabase().rawQuery("SELECT id from cnpr_clients where id_locale = ?  and id_user = ? ORDER by DB_DATE DESC LIMIT 1",
                        new String[]{String.valueOf(client_idlocale), String.valueOf(SessionManager.getValue(rootView.getContext(), "uid"))});

                if (cur.moveToFirst()) {
                    do {
                        client_idlocale = cur.getString(0);
                    } while (cur.moveToNext());
                }
                cur.close();

                Log.e("activity_null", ":" + (activity != null));

                if (activity != null) {
                    activity.selectClient(String.valueOf(client_idlocale), String.valueOf(client_name.getText()));
                }


            } catch (Exception e) {

                // Failures are only logged, and the screen still closes below, so no error reaches
                // the user.
                Log.e("create_error", e.getMessage());
            }

            DB.close();

            getActivity().onBackPressed();
        }
    };

    private Uri mCropImageUri;

    /**
     * Fills the form from the row with id client_id. Indices follow the SELECT list (0 name
     * through 12 client_number), so changing the list means changing them. credit_has is
     * compared with equals, so a NULL there throws, and the catch leaves the
     * remaining fields unfilled.
     */
    private void client_get() {

        // Uses the shared DB field and opens its own helper, which is closed after the cursor
        // regardless of query errors.
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        Cursor cursor_p = null;
        try {
            cursor_p = DB.getWritableDatabase().rawQuery("SELECT name, email, phone1, phone2, address, address_lat, address_lng, legal_id, legal_name,img, credit_has, credit_max, client_number from cnpr_clients where id = ?;", new String[]{String.valueOf(client_id)});

            if (cursor_p.moveToFirst()) {
                do {
                    client_name.setText(cursor_p.getString(0));
                    client_email.setText(cursor_p.getString(1));
                    client_phone1.setText(cursor_p.getString(2));
                    client_phone2.setText(cursor_p.getString(3));
                    client_address.setText(cursor_p.getString(4));
                    client_legal_id.setText(cursor_p.getString(7));
                    client_legal_name.setText(cursor_p.getString(8));

                    // credit_max is stored as a number and shown in the formatted form from
                    // getMileFromDouble.
                    client_credit_max.setText(AppUtils.getMileFromDouble(cursor_p.getString(11)));
                    // setChecked calls the change listener only when the state changes. Checking
                    // enables credit_max through that listener, while the else branch disables it
                    // directly in case the switch was already off.
                    if (cursor_p.getString(10).equals("1")) {
                        client_credit_has.setChecked(true);
                    } else {
                        client_credit_has.setChecked(false);
                        client_credit_max.setEnabled(false);
                    }

                    String client_number_local = cursor_p.getString(12);
                    // A missing number shows a placeholder and leaves client_code_web as it was.
                    // web_get needs that text non-empty, so the web panel stays hidden for clients
                    // without a number.
                    if (client_number_local == null || client_number_local.equals("")) {
                        client_number.setText("- Sin asignar -");
                    } else {
                        client_number.setText(client_number_local);
                        client_code_web.setText(client_number_local);
                    }

                    // Read last, so if img is NULL and the stream constructor throws, the catch is
                    // reached only after the other fields are filled.
                    InputStream img_bts = new ByteArrayInputStream(cursor_p.getBlob(9));
                    Bitmap bitmap = BitmapFactory.decodeStream(img_bts);
                    client_ImageView.setImageBitmap(bitmap);

                } while (cursor_p.moveToNext());
            }
            cursor_p.close();

        } catch (Exception e) {

            Log.e("clients_get_error", e.getMessage());
        } finally {
            if (cursor_p != null) cursor_p.close();
        }

        DB.close();

        // Runs after client_code_web has been filled, because web_get decides from that text.
        web_get();

        // Share is dimmed to 20% alpha and made unclickable unless web_get found an active store.
        if (web_content_display) {
            btn_web_share.setEnabled(true);
            btn_web_share.setClickable(true);
            btn_web_share.setAlpha(1f);

        } else {
            btn_web_share.setEnabled(false);
            btn_web_share.setClickable(false);
            btn_web_share.setAlpha(.2f);

        }

    }

    /**
     * Renders the view at its current laid-out size, so it must be called after layout. A zero
     * width or height makes createBitmap throw.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }


    /**
     * Shares the web panel as an image, with the store link as text. It does nothing unless
     * web_get enabled the panel.
     */
    private void share_action() {
        if (web_content_display) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String store_info = AppUtils.getStoreName(getContext(), true).toUpperCase();

            // The store name gets a " | " separator only when it is non-empty. For example, "mi
            // tienda" gives "MI TIENDA | HAZ TU PEDIDO EN LÍNEA", and an empty name gives just the
            // second part.
            store_info = new StringBuilder().append(store_info.equals("") ? store_info : store_info + " | ")
                    .append("Haz tu pedido en línea".toUpperCase())
                    .toString();

            View v1 = rootView.findViewById(R.id.web_content);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, store_info);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            // The panel is saved to the gallery through getImageUri. If that insert fails, the
            // stream extra is null.
            shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(getContext(), getBitmapFromView(v1)));
            shareIntent.setType("image/jpeg");

            startActivity(Intent.createChooser(shareIntent, "Share"));


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e("fclients_edit", "info");

        rootView = inflater.inflate(R.layout.fclients_edit_info, container, false);

        client_ImageView = rootView.findViewById(R.id.client_ImageView);

        AppCompatImageButton del_image = rootView.findViewById(R.id.client_action_picture_delete);
        Button sel_image = rootView.findViewById(R.id.client_action_picture_change);

        client_credit_max = rootView.findViewById(R.id.client_credit_max);
        // Accepts digits, comma and period, plus the app's decimal separator.
        client_credit_max.setKeyListener(
                DigitsKeyListener.getInstance(new StringBuilder().append("0123456789,.")
                        .append(AppUtils.decimal_separator)
                        .toString())
        );
        client_credit_has = rootView.findViewById(R.id.client_credit_has);

        // Turning credit off also resets the limit to a formatted zero, so a disabled limit is
        // saved as 0.
        client_credit_has.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    client_credit_max.setEnabled(true);
                } else {
                    client_credit_max.setEnabled(false);
                    client_credit_max.setText(AppUtils.getMileFromDouble("0"));
                }
            }
        });

        // Reformats the whole text through getMileFromDouble after every edit. The updating flag
        // stops the replace call from re-entering this method.
        client_credit_max.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    updating = true;
                    s.replace(0, s.length(), AppUtils.getMileFromDouble(client_credit_max.getText().toString()));
                    updating = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        client_name = rootView.findViewById(R.id.client_name);
        client_email = rootView.findViewById(R.id.client_email);
        client_phone1 = rootView.findViewById(R.id.client_phone1);
        client_phone2 = rootView.findViewById(R.id.client_phone2);
        client_address = rootView.findViewById(R.id.client_address);
        client_legal_id = rootView.findViewById(R.id.client_legal_id);
        client_legal_name = rootView.findViewById(R.id.client_legal_name);

        btn_client_save = rootView.findViewById(R.id.btn_client_save);

        Log.e("clients_get_id", new StringBuilder().append("-").append(client_id).append("-").toString());

        // Without the menu_clients_edit permission, the form is read-only, the photo and save
        // buttons are hidden, and no client_action is assigned.
        if (!AppUtils.hasPermission(getContext(), "menu_clients_edit")) {

            client_name.setEnabled(false);
            client_email.setEnabled(false);
            client_phone1.setEnabled(false);
            client_phone2.setEnabled(false);
            client_address.setEnabled(false);
            client_legal_id.setEnabled(false);
            client_legal_name.setEnabled(false);
            client_credit_has.setEnabled(false);
            client_credit_max.setEnabled(false);

            del_image.setVisibility(View.GONE);
            sel_image.setVisibility(View.GONE);

            btn_client_save.setVisibility(View.GONE);
        } else {

            del_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    client_ImageView.setImageDrawable(null);

                }
            });

            sel_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CropHelper.isCameraPermissionRequired(getActivity())) {
                        // Request code 2011 is matched in onRequestPermissionsResult, which opens
                        // the camera once permission is granted.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                    } else {
                        CropHelper.startCameraIntent(getActivity());
                    }

                }
            });

            // An empty id selects creation, and any other value selects editing the row with that
            // id.
            if (client_id.equals("")) {
                client_action = client_create_action;
            } else {
                client_action = client_edit_action;
            }

            btn_client_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    client_exec_action();
                }
            });


        }

        btn_web_generate = rootView.findViewById(R.id.btn_web_generate);

        btn_web_generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation first because a new code cannot be undone.
                new AlertDialog.Builder(getContext())
                        .setTitle("Generar código")
                        .setMessage("¿Estas seguro de generar nuevo código de cliente? Esta actividad no se puede revertir.")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                updateClientCode();
                            }
                        })
                        .setNegativeButton("No", null).show();


            }
        });

        store_web_name = rootView.findViewById(R.id.store_web_name);
        client_code_web = rootView.findViewById(R.id.client_code_web);
        qr_image = rootView.findViewById(R.id.qr_image);
        web_content = rootView.findViewById(R.id.web_content);
        client_number = rootView.findViewById(R.id.client_number);
        rl_client_number = rootView.findViewById(R.id.rl_client_number);
        // The number row is shown only for existing clients, further below.
        rl_client_number.setVisibility(View.GONE);

        // Stays hidden until web_get finds an active store. web_get only ever makes it visible.
        web_content.setVisibility(View.GONE);

        btn_web_share = rootView.findViewById(R.id.btn_web_share);

        btn_web_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_action();
            }
        });

        if (!client_id.equals("")) {
            client_get();
            rl_client_number.setVisibility(View.VISIBLE);
        } else {
            // For a new client the switch may already be off, so the listener would not fire. The
            // disabled state and zero limit are therefore set here directly.
            client_credit_has.setChecked(false);
            client_credit_max.setEnabled(false);
            client_credit_max.setText(AppUtils.getMileFromDouble("0"));
        }


        btn_client_wp = rootView.findViewById(R.id.btn_client_wp);
        btn_client_call = rootView.findViewById(R.id.btn_client_call);
        btn_client_call2 = rootView.findViewById(R.id.btn_client_call2);

        btn_client_wp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The messaging button and the second call button both use phone2, while the first
                // call button uses phone1.
                sendWP(client_phone2.getText().toString());
            }
        });

        btn_client_call2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendCall(client_phone2.getText().toString());
            }
        });

        btn_client_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCall(client_phone1.getText().toString());
            }
        });


        return rootView;
    }

    /** Text returned by the last ClientCodeUpdateApi task, read by clientCodeAction on the UI thread. */
    private volatile String clientCodeResponse = "";

    /**
     * The answer is awaited on a worker thread, then clientCodeAction reads it on the UI thread.
     * btn_web_generate stays disabled until then, so a second code cannot be asked for meanwhile.
     */
    private void updateClientCode() {
        btn_web_generate.setEnabled(false);
        final ClientCodeUpdateApi spAPI = new ClientCodeUpdateApi(rootView.getContext());
        // The task is started here and then waited on with get() from the worker thread below, so
        // the UI thread does not block.
        spAPI.execute(client_id);
        updateHandler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                String response_API = "";
                try {
                    // On any failure the response stays empty. clientCodeAction then fails to
                    // parse it and shows its default message.
                    response_API = spAPI.get();
                } catch (Exception e) {
                    Log.e(TAG + " Exception", String.valueOf(e.getMessage()));
                }
                clientCodeResponse = response_API;
                updateHandler.post(clientCodeAction);
            }
        }).start();
    }

    /**
     * Re-enables the generate button and parses the saved response. If "success" is true, it
     * starts FullDownload for the request_sync result, and onActivityResult then reloads the form.
     * Otherwise it shows the response's "error" text, or the default message when parsing fails.
     */
    public Runnable clientCodeAction = new Runnable() {
        public void run() {
            // The screen may have been left while the request was pending; startActivityForResult
            // needs the fragment attached.
            if (!isAdded()) return;
            btn_web_generate.setEnabled(true);
            String msg = "Ocurrio un error al actualizar código de cliente.";
            Boolean response = false;
            try {


                JSONObject json = new JSONObject(clientCodeResponse);
                Log.e(TAG + " API", json.toString());
                if (json.getBoolean("success")) {
                    response = true;
                } else {
                    msg = json.getString("error");
                }

            } catch (Exception e) {
                Log.e(TAG + " Exception", e.getMessage());
                e.getStackTrace();

            }

            if (response) {
                Intent intent = new Intent(rootView.getContext(), FullDownload.class);
                // next=false is passed to FullDownload. Its result comes back under
                // AppUtils.request_sync and triggers client_get.
                intent.putExtra("next", false);

                startActivityForResult(intent, AppUtils.request_sync);
            } else {
                Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the store link and QR only when the client has a code, the store has a web name, and
     * the subscription is not the default. It then requires a cnpr_company_store row for the
     * session "cid" with a non-zero active flag.
     */
    private void web_get() {
        web_content_display = false;
        String store_web = AppUtils.getStoreWeb(getContext());
        if (
                !client_code_web.getText().toString().equals("")
                        &&
                        !store_web.equals("")
                        &&
                        !AppUtils.getSuscription(getContext()).equals(AppUtils.default_suscription)
        ) {


            DB = new AppDatabaseHelper(getContext());
            DB.open();

            SQLiteDatabase sdb = DB.getWritableDatabase();

            String query = "SELECT active FROM cnpr_company_store where id_company = ?;";
            try {
                Cursor cursor = sdb.rawQuery(query, new String[]{String.valueOf(SessionManager.getValue(getContext(), "cid"))});
                if (cursor.moveToFirst()) {
                    do {
                        // url is reset for each row and rebuilt only for active rows, while
                        // web_content_display stays true once any row is active.
                        url = "";
                        if (cursor.getInt(0) != 0) {
                            url = "https://storefront.example/" + store_web;
                            store_web_name.setText(url);
                            web_content.setVisibility(View.VISIBLE);

                            try {
                                // The app logo is drawn over the centre of the code, and a null
                                // result from createQRCodeWithLogo leaves the previous image.
                                Bitmap qr_big_logo = BitmapFactory.decodeResource(getResources(), R.drawable.bpos_logo);
                                Bitmap qrcode_with_logo = createQRCodeWithLogo(url, qr_big_logo);
                                if (qrcode_with_logo != null) {

                                    qr_image.setImageBitmap(qrcode_with_logo);
                                }

                            } catch (Exception e) {

                                Log.e(TAG, "ERR QR " + e.getMessage());
                            }

                            web_content_display = true;
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e) {
                Log.e("QUERY_WEB_ERR", e.getMessage());
            }

            DB.close();
        }
    }

    /**
     * Encodes text as a 600×600 QR code and paints the logo over the central area. It returns null
     * when encoding throws WriterException.
     */
    public Bitmap createQRCodeWithLogo(String text, Bitmap logo) {



        int width = 600;
        int height = 600;
        int logoWidth = 60;
        int logoHeight = 60;

        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level Q keeps enough redundancy for the code to decode with the centre covered by
            // the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int matrixWidth = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();
            int centerX = matrixWidth/2;
            int centerY = matrixHeight/2;
            Matrix matrix = new Matrix();
            // Scales the logo to twice logoWidth by twice logoHeight, 120×120 px, to fill the
            // central square.
            matrix.setScale(logoWidth * 2f / logo.getWidth(), logoHeight * 2f / logo.getHeight());

            Bitmap newlogo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, false);

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // the logo covers the centre of the code
                    if (
                            x > (centerX-logoWidth) && x < (centerX+logoWidth) &&
                                    y > (centerY-logoHeight) && y < (centerY+logoHeight)) {

                        int logoX = x - centerX + logoWidth;
                        int logoY = y - centerY + logoHeight;
                        int logoColor = newlogo.getPixel(logoX, logoY);
                        pixels[y * matrixWidth + x] = logoColor;
                    } else {
                        boolean value = bitMatrix.get(x, y);
                        if (value) {
                            // Dark modules are opaque black and light ones opaque white, so the
                            // image has no transparency outside the logo.
                            pixels[y * width + x] = 0xFF000000;
                        } else {
                            pixels[y * width + x] = 0xFFFFFFFF;
                        }
                    }

                }
            }
            Bitmap qrCodeWithLogo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the pixels are stored row by row, at index y *
            // width + x.
            qrCodeWithLogo.setPixels(pixels, 0, width, 0, 0, width, height);

            return qrCodeWithLogo;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds a new gallery entry on every share, titled with the app name plus "_web". insertImage
     * returns null when the insert fails, and then null is returned.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, getString(R.string.app_name)+"_web", null);
        if (path == null) return null;
        return Uri.parse(path);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // handle result of pick image chooser
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropHelper.getPickImageResultUri(getActivity(), data);

            // Reading the picked image may need the storage permission first.
            if (CropHelper.isReadPermissionRequired(getActivity(), imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                startCropImageActivity(imageUri);
            }

        } else if (requestCode == 203) {
            CropImageView.CropResult result = CropHelper.getCropResult(data);
            if (resultCode == Activity.RESULT_OK) {

                client_ImageView.setImageURI(result.uri);
            }

        } else if (requestCode == AppUtils.request_sync) {
            // Returning from FullDownload reloads the row, so the new client number and web panel
            // appear.
            client_get();

        }

    }

    /**
     * Start crop image activity for the given image.
     */

    private void startCropImageActivity(Uri imageUri) {
        // The 1:1 aspect ratio matches the square 200×200 image stored on save.
        CropHelper.CropRequestBuilder cropRequest = CropHelper.createRequest(imageUri);
        cropRequest.options.guidelines = CropImageView.Guidelines.ON;
        cropRequest.options.optionEnabled = true;
        cropRequest.setAspectRatio(1, 1);
        cropRequest.start(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mCropImageUri != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CropHelper.startCameraIntent(getActivity());
        } else {
            Toast.makeText(getActivity(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();


        }
    }

    public void sendCall(String phone_number) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone_number, null));
        startActivity(intent);
    }

    public void sendWP(String phone_number) {
        Log.e("SENDWP", ":" + phone_number);

        String uri = "smsto:" + phone_number;
        // Builds an smsto: conversation intent limited to the package set on it, and wraps it in a
        // chooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        intent.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(intent, ""));
    }

    public boolean isEmailValid(CharSequence email) {
        // Uses the platform EMAIL_ADDRESS pattern, which must match the whole string.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
