/*
 * Keeps the signed-in user's session in the private "sesion" SharedPreferences and mirrors the
 * user and company into the local database. start stores the login response and inserts any
 * missing user and company rows. end calls the logout task, signs out of Firebase and Google, and
 * clears all of "sesion"; isActive reports a session while "sid" is non-empty. validateSession
 * schedules a delayed server check. When the reply is unsuccessful, that check ends the session on
 * the main thread and shows a dialog leading to LogInActivity. The static context field is shared
 * between validateSession and that delayed check.
 */
package app.util;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import app.api.LogoutTask;
import app.api.ValidateSessionTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.LogInActivity;
import mx.garnevan.pos.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Holds the last context handed to validateSession. The pending check reads it only when it
     * runs, so a second call within the delay changes which context the earlier check uses.
     */
    public static Context context;
    public static String viewMode_default = "grid";

    public static void validateSession(Context _context) {
        context = _context;
        Log.e("validateSession", "TURE");
        int delay = 500; // 1000 milliseconds == 1 second, 10000 = 10 seconds
        // new Handler() binds to the calling thread's Looper, so validateSession must be called
        // from a thread that has one; the check runs on that thread after 500 ms.
        validateHandler = new Handler();
        validateHandler.postDelayed(validateSessionAction, delay);
    }

    public static Runnable validateSessionAction=new Runnable(){
        @Override
        public void run() {
            // Captures the shared context once, so the worker thread and the posted closedSession
            // use the same one even if validateSession is called again meanwhile.
            final Context ctx = context;
            final ValidateSessionTask task = new ValidateSessionTask(ctx);
            // uid and sid come from the "sesion" prefs and read as "" when absent.
            task.execute(SessionManager.getValue(ctx, "uid"), SessionManager.getValue(ctx, "sid"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result;
                    try {
                        // get() waits on this worker thread for the task's result.
                        result = task.get();
                        final JSONObject json_resp = new JSONObject(result);
                        Log.e("VALIDATE",json_resp.toString());
                        // result now serves as a flag: it is "0" only when the reply's success is
                        // false and "" otherwise, so a successful reply leaves the session alone.
                        result = "";
                        if(!json_resp.getBoolean("success")){
                            result="0";
                        }
                    }
                    catch (final Exception e) {
                        Log.e("Exception", e.getMessage());
                        e.getStackTrace();
                        return;
                    }
                    if(result.equals("0")){
                        // closedSession builds a dialog, so it is posted to the main Looper rather
                        // than run on the worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                closedSession(ctx);
                            }
                        });
                    }
                }
            }).start();
        }
    };
    /**
     * Ends the session before showing anything, so the user is already signed out whatever happens
     * with the dialog. The context must be an Activity, because it hosts the dialog and is cast in
     * order to finish it.
     */
    public static void closedSession(final Context context){
        end(context);
        // The dialog is not cancelable, so its only way out is the button that opens LogInActivity
        // and finishes this Activity.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(context.getString(R.string.session_error_closed))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        final Intent intent = new Intent(context, LogInActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
    /**
     * Any stored value other than "grid" switches to "grid", including an unset key read as "",
     * which the screens show as a list. For example, "" gives "grid" and "grid" gives "list".
     */
    public static String changeViewType(Context context){
        String view=getValue(context,"view_mode");
        if(!view.equals("grid")){
            view = "grid";
        }
        else{
            view = "list";
        }
        setValue(context,"view_mode",view);
        return view;
    }
    /**
     * Runs the logout task and waits on the calling thread for its result. The reply is only
     * logged and any failure is swallowed, so sign-out carries on regardless. end calls this
     * before clearing the preferences because uid and sid are read from them here.
     */
    public static void closeSessionAction(Context context){
        try {
            String result = new LogoutTask(context).execute(SessionManager.getValue(context, "uid"), SessionManager.getValue(context, "sid")).get();
            final JSONObject json_resp = new JSONObject(result);
            Log.e("CLOSE",json_resp.toString());
        }
        catch (final Exception e) {
            Log.e("Exception", e.getMessage());
            e.getStackTrace();
        }
    }

    /**
     * Returns true once the session preferences are saved, even if the database steps below fail,
     * since those exceptions are caught and only logged. It returns false, with a toast, when a
     * required key is missing or role or company cannot be parsed as JSON. In that case nothing is
     * committed, because every getString before commit must succeed first.
     */
    public static final Boolean start(final Context contxt, final JSONObject data){
        AppDatabaseHelper database=null;
        new SellCart(contxt).clear_session_var();
        boolean data_ = false;
        final SharedPreferences sesion = contxt.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        try {
            final JSONObject role=new JSONObject(data.getString("role"));
            final JSONObject company=new JSONObject(data.getString("company"));
            final SharedPreferences.Editor editor = sesion.edit();
            editor.putString("sid", data.getString("sid"));
            editor.putString("uid", data.getString("uid"));
            editor.putString("cid", data.getString("cid"));
            editor.putString("id_role", role.getString("id"));
            editor.putString("name", data.getString("name"));
            editor.putString("email", data.getString("email"));
            editor.putString("phone", data.getString("phone"));
            editor.putString("address", data.getString("address"));
            editor.putString("img", data.getString("img"));
            editor.putString("verified", data.getString("verified"));
            editor.putString("role", data.getString("role"));
            editor.putString("company",company.toString());

            // commit writes synchronously, so the session values can be read as soon as start
            // continues.
            editor.commit();
            database=new AppDatabaseHelper(contxt);
            database.open();

            try {
                int count = 0;
                // The count query yields one row; a non-zero count means the user already has a
                // local row.
                Cursor cursor = database.getWritableDatabase().rawQuery("SELECT count(id) as count from cnpr_users where id = ? ", new String[]{data.getString("uid")});
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // An existing user row only has its lang refreshed from the current app language;
                // its other columns keep their stored values.
                if (count != 0) {
                    final ContentValues values = new ContentValues();
                    values.put("lang", AppUtils.getSelectedLang(contxt));
                    long result_update = database.getWritableDatabase().update("cnpr_users", values, "id = ?", new String[]{data.getString("uid")});
                    Log.e("result_update", ":" + result_update);
                } else {
                    Log.e("insert_user_C", ":" + data.optString("uid"));
                    final ContentValues values = new ContentValues();
                    values.put("id", data.getString("uid"));
                    values.put("id_role", role.getString("id"));
                    values.put("id_company", data.getString("cid"));
                    values.put("name", data.getString("name"));
                    values.put("email", data.getString("email"));
                    values.put("lang", AppUtils.getSelectedLang(contxt));
                    try {
                        // Optional fields are set only when the key is present and not JSON null;
                        // otherwise the column is left out of the insert.
                        if (!data.isNull("phone")) {
                            values.put("phone", data.getString("phone"));
                        }
                        if (!data.isNull("address")) {
                            values.put("address", data.getString("address"));
                        }
                        if (!data.isNull("img")) {
                            // Backslashes and line breaks are stripped before Base64 decoding. The
                            // picture is stored only when the decoded bytes form a Bitmap. A
                            // Base64 error instead throws into the catch below, and the user row
                            // is not inserted.
                            String img_data=data.get("img").toString().replace("\\", "")
                                    .replace("\n", "");

                            byte[] decodedString = Base64.decode(img_data, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            Log.e("version_b64",decodedString.length+" = "+decodedString+"");
                            if (decodedByte != null) {
                                values.put("img", AppUtils.getPictureByteOfArray(decodedByte));
                            }
                        }
                        values.put("active", 1);
                        String rr=database.insert("cnpr_users", values);
                        Log.e("insert_user", "cnpr_users:" +rr+" = "+ values.toString());
                    }catch (Exception e){
                        Log.e("update error", e.getMessage());
                    }
                }
            }catch (Exception e){
                Log.e("update error", e.getMessage());
            }
            Log.e("COMPANY",data.getString("company"));
            try {
                int ccount = 0;
                // Company rows are only inserted here and never updated, so a company that is
                // already stored keeps its old settings.
                Cursor ccursor = database.getWritableDatabase().rawQuery("SELECT count(id) as count from cnpr_company where id = ? ", new String[]{data.getString("cid")});
                if (ccursor.moveToFirst()) {
                    do {
                        ccount = ccursor.getInt(0);
                    } while (ccursor.moveToNext());
                }
                ccursor.close();
                Log.e("insert_company", ":" + ccount);
                if (ccount == 0) {
                    final ContentValues values = new ContentValues();
                    values.put("id", company.getString("id"));
                    values.put("db_date", company.getString("db_date"));
                    values.put("db_update", company.getString("db_update"));
                    values.put("name", company.getString("name"));
                    values.put("email", company.getString("email"));
                    values.put("timezone", company.getString("timezone"));
                    values.put("id_currency", company.getString("id_currency"));
                    Log.e("obj_company",company.toString());

                    values.put("currency_orientation", company.getString("currency_orientation"));
                    values.put("currency_separator", company.getString("currency_separator"));
                    values.put("currency_decimal", company.getString("currency_decimal"));

                    if (!company.isNull("legal_name")) {
                        values.put("legal_name", company.getString("legal_name"));
                    }
                    if (!company.isNull("legal_nit")) {
                        values.put("legal_nit", company.getString("legal_nit"));
                    }
                    if (!company.isNull("phone")) {
                        values.put("phone", company.getString("phone"));
                    }
                    if (!company.isNull("address")) {
                        values.put("address", company.getString("address"));
                    }

                    if (!company.isNull("img")) {
                        String img_data=company.get("img").toString().replace("\\", "")
                                .replace("\n", "");
                        byte[] decodedString = Base64.decode(img_data, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        Log.e("version_b64",decodedString.length+" = "+decodedString+"");
                        if (decodedByte != null) {
                            values.put("img", AppUtils.getPictureByteOfArray(decodedByte));
                        }
                    }
                    // Each ticket_* column gets 1 only when its value is the string "true"; any
                    // other value leaves it out of the insert. A missing ticket key throws, and
                    // the catch below skips the whole company insert.
                    if (company.getString("ticket_img").equals("true")) {
                        values.put("ticket_img", 1);
                    }

                    if (company.getString("ticket_name").equals("true")) {
                        values.put("ticket_name", 1);
                    }
                    if (company.getString("ticket_address").equals("true")) {
                        values.put("ticket_address", 1);
                    }
                    if (company.getString("ticket_phone").equals("true")) {
                        values.put("ticket_phone", 1);
                    }
                    values.put("active", 1);
                    String rr=database.insert("cnpr_company", values);

                    Log.e("result_insert_c", ":" + rr);
                }
            }catch (Exception e){
                Log.e("update error", e.getMessage());
            }
            // This line is reached even when a lookup or an insert failed, because both blocks
            // catch their own exceptions.
            database.close();
            data_ = true;
        }catch(JSONException e) {
            Toast.makeText(contxt, contxt.getString(R.string.signin_error_uknown), Toast.LENGTH_SHORT).show();
            Log.e("error",e.getMessage()+" = "+e.getLocalizedMessage());
            e.printStackTrace();
        }

        final Intent pos_i=new Intent(contxt, Settings_printer_edit.class);

        Log.e("Session iniciada",data_+" : "+sesion.toString());
        return data_;
    }
    public static final void end(Context context){
        // The logout call reads uid and sid, so it has to run before the preferences are cleared
        // below.
        closeSessionAction(context);

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth != null) {
            auth.signOut();
            // Build sign-in options from the defaults and sign the Google client out
            final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestProfile().build();
            GoogleSignIn.getClient(context, options).signOut();
            Log.e("FirebaseAuth", "signOut");
        }

        // Clearing the whole file also removes view_mode, so after a logout changeViewType starts
        // from the unset case.
        final SharedPreferences sesion = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        sesion.edit().clear().commit();
        Log.e("CLOSE SESSION","END");
    }
    /**
     * Uses commit, so the value is written before this returns. Every key lives in the "sesion"
     * file, which end erases.
     */
    public static final void setValue(Context contxt, String key, String value){
        final SharedPreferences sesion = contxt.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sesion.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Missing keys read as "", so callers cannot tell an unset value from an empty one.
     */
    public static final String getValue(Context contxt, String key){
        final SharedPreferences sesion = contxt.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        final String sid = sesion.getString(key, "");
        return sid.toString();
    }
    /**
     * start sets sid and end clears it, so this is true from a successful start until the next
     * end.
     */
    public static final boolean isActive(Context context){
        final SharedPreferences sesion = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        final String sid = sesion.getString("sid", "");
        return (sid.equals(""))?false:true;
    }
    /**
     * validateSession sets this to the handler that carries the delayed check, and each call
     * replaces it.
     */
    public static Handler validateHandler;
}
