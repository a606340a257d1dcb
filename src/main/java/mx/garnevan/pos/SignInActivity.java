/*
 * Account sign-up screen with two modes, chosen by the "method" extra. "gmail" hides the form and
 * makes the button launch the Google sign-in intent. Any other value checks name, e-mail, the
 * password pair and country, then submits them through SignUpTask. Countries come from the local
 * sys_country table, both to fill the spinner and to turn the chosen name back into an id. A
 * worker thread waits on the task, stores the reply in signUpResponse and posts attemptLoginAction
 * to updateHandler. On success that runnable starts a session from the reply's "customer" object
 * and moves to FullDownload, while mAuthTask blocks a second submit in the meantime.
 */
package mx.garnevan.pos;

import android.accounts.Account;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.api.SignUpTask;

import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;


import org.json.JSONObject;

import app.util.AppUtils;

public class SignInActivity extends BaseActivity {
    public String TAG = "SignInActivity";

    public TextView signin_name;
    public TextView signin_email;
    public TextView signin_password;
    public TextView signin_password_repeat;
    public Spinner dropdown_country;
    public TextView signin_country;
    public ImageView loading_gif;
    public TextView btn_account_signin;

    public boolean mAuthTask = false;

    public Handler updateHandler;

    /**
     * The worker thread writes this field and attemptLoginAction reads it on the UI thread.
     * volatile makes the written value visible across the two threads.
     */
    private volatile String signUpResponse = "";

    /**
     * Set from the "method" extra. "" when the extra is absent, which selects the form path.
     */
    public String method = "";
    /**
     * Set from the "country" extra, 1 by default.
     */
    public int country = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        Bundle intent_params = getIntent().getExtras();
        if(intent_params != null) {
            // Only the "method" and "country" keys are read. method goes through toString, so any
            // value type works. getInt returns 0 when "country" is stored as some other type.
            for (String key : intent_params.keySet()) {
                if(key.equals("method")){
                    method = intent_params.get(key).toString();
                } else if(key.equals("country")){
                    country = intent_params.getInt(key);
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }


        // Entry 0 of getCountries is a prompt. Unless a sys_country row has the same text, an
        // unchanged spinner fails the country check in attemptSignin.
        dropdown_country = (Spinner) findViewById(R.id.account_country);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item_country, getCountries());
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        dropdown_country.setAdapter(adapter);

        signin_name = (TextView) findViewById(R.id.signin_name);
        signin_email = (TextView) findViewById(R.id.signin_email);
        signin_password = (TextView) findViewById(R.id.signin_password);
        signin_password_repeat = (TextView) findViewById(R.id.signin_password_repeat);

        loading_gif = (ImageView) findViewById(R.id.loading);
        loading_gif.setVisibility(View.GONE);

        btn_account_signin = (TextView) findViewById(R.id.account_signin);

        // In gmail mode the form fields are hidden, and the same button starts Google sign-in
        // instead of attemptSignin.
        if(method.equals("gmail")) {
            signin_name.setVisibility(View.GONE);
            signin_email.setVisibility(View.GONE);
            signin_password.setVisibility(View.GONE);
            signin_password_repeat.setVisibility(View.GONE);

            btn_account_signin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Default options with the e-mail and profile scopes
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail().requestProfile().build();
                    GoogleSignInClient client_ = GoogleSignIn.getClient(SignInActivity.this, gso);
                    Intent intent_signin = client_.getSignInIntent();

                    // The result of the sign-in activity comes back to onActivityResult under this
                    // request code.
                    startActivityForResult(intent_signin, AppUtils.request_login_google.intValue());
                }
            });
        } else {
            btn_account_signin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptSignin();
                }
            });
        }

        TextView go_login = (TextView) findViewById(R.id.btn_action_login);
        go_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(SignInActivity.this, LogInActivity.class);

                SignInActivity.this.startActivity(mainIntent);
                SignInActivity.this.finish();
            }
        });
    }

    /**
     * Hands every result, including the Google sign-in one, to BaseActivity unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks every field, marks each one that fails and focuses the first failure, then either
     * submits or re-enables the button.
     */
    public void attemptSignin(){
        if (mAuthTask) {
            return;
        }
        mAuthTask = true;
        btn_account_signin.setEnabled(false);

        // The view of the selected row, built from spinner_item_country, is cast to a TextView.
        // Its text is the country name looked up below.
        signin_country = (TextView) dropdown_country.getSelectedView();


        signin_name.setError(null);
        signin_email.setError(null);
        signin_password.setError(null);
        signin_password_repeat.setError(null);
        signin_country.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(signin_name.getText().toString())) {
            signin_name.setError(getString(R.string.error_field_required));
            focusView = signin_name;
            cancel = true;
        }

        if (TextUtils.isEmpty(signin_email.getText().toString())) {
            signin_email.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = signin_email;
            }
            cancel = true;
        }

        if (!isEmailValid(signin_email.getText().toString())) {
            signin_email.setError(getString(R.string.error_email_format));
            if (focusView == null) {
                focusView = signin_email;
            }
            cancel = true;
        }

        if (TextUtils.isEmpty(signin_password.getText().toString())) {
            signin_password.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = signin_password;
            }
            cancel = true;
        }

        if (TextUtils.isEmpty(signin_password_repeat.getText().toString())) {
            signin_password_repeat.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = signin_password_repeat;
            }
            cancel = true;
        }

        // A mismatch marks both password fields. Example: an empty name with passwords "abc" and
        // "abd" puts errors on the name and on both password fields, and focus goes to the name
        // because it failed first.
        if (!signin_password.getText().toString().equals(signin_password_repeat.getText().toString())){
            signin_password.setError(getString(R.string.error_password_repeat));
            signin_password_repeat.setError(getString(R.string.error_password_repeat));
            if (focusView == null) {
                focusView = signin_password_repeat;
            }
            cancel = true;
        }

        // getCountryId returns "" when no sys_country row has exactly this name, so the country
        // counts as not chosen.
        if (getCountryId(signin_country.getText().toString()).equals("")) {
            signin_country.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = signin_country;
            }
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            mAuthTask = false;
            btn_account_signin.setEnabled(true);
        } else {
            btn_account_signin.setVisibility(View.GONE);
            loading_gif.setVisibility(View.VISIBLE);

            updateHandler = new Handler();
            // Parameters are passed in this order: name, e-mail, password, country id. The id is
            // looked up a second time here.
            final AsyncTask<?, ?, String> task = new SignUpTask(getBaseContext()).execute(
                    signin_name.getText().toString(),
                    signin_email.getText().toString(),
                    signin_password.getText().toString(),
                    getCountryId(signin_country.getText().toString())
            );
            // The response is awaited off the main thread, then run() handles it on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = "";
                    try {
                        // Only this thread blocks. On failure the empty default is stored, which
                        // later fails JSON parsing and shows the server-connection toast.
                        response = task.get();
                    } catch (Exception e) {
                        Log.e(TAG + " Exception", String.valueOf(e.getMessage()));
                    }
                    signUpResponse = response;
                    updateHandler.post(attemptLoginAction);
                }
            }).start();
        }
    }

    /**
     * Parses the reply on the UI thread. When success is true, SessionManager.start receives the
     * "customer" object, and the result becomes "1" only if that call returns true. If it returns
     * false or throws, the result stays empty and the server-connection toast is shown.
     */
    public Runnable attemptLoginAction = new Runnable() {
        @Override
        public void run() {
            String json_response = "";
            String login_result = "";
            String login_message = getString(R.string.signin_error_uknown);
            try {
                json_response = signUpResponse;
                JSONObject jsonObject = new JSONObject(json_response);
                Log.e(TAG + " LOGIN", jsonObject.toString());
                if (jsonObject.getBoolean("success")) {
                    if(SessionManager.start(getBaseContext(), jsonObject.getJSONObject("customer"))) login_result = "1";
                } else {
                    login_result = "0";
                    // The "error" value is used as a string resource name. getIdentifier returns 0
                    // for an unknown name, which keeps signin_error_uknown. A missing "error"
                    // throws after the result is already "0", so the default message is still
                    // shown.
                    if(jsonObject.getString("error") != ""){
                        int message_id = getResources().getIdentifier(jsonObject.getString("error"), "string", getPackageName());
                        if(message_id != 0) login_message = getString(message_id);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG + " Exception", e.getMessage());
                e.getStackTrace();
            } finally {
                mAuthTask = false;
                btn_account_signin.setEnabled(true);
                btn_account_signin.setVisibility(View.VISIBLE);
                loading_gif.setVisibility(View.GONE);

                // "1" and any value other than "0" open FullDownload, which opens MainActivity,
                // and close this screen.
                if(login_result != ""){
                    Intent mainIntent;
                    switch (login_result) {
                        case "0":
                            Toast.makeText(getBaseContext(), login_message, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                        default:
                            mainIntent = new Intent(SignInActivity.this, mx.garnevan.pos.Activities.FullDownload.class);
                            mainIntent.putExtra("full", true);

                            SignInActivity.this.startActivity(mainIntent);
                            SignInActivity.this.finish();
                            break;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Builds the spinner entries. Slot 0 holds the signin_spinner_country prompt, and the rows
     * follow in query order: with 3 rows the array has length 4 and the countries sit at 1 to 3.
     * If the query throws before the array is allocated, the empty array is returned.
     */
    public String[] getCountries(){
        String[] countries = {};

        AppDatabaseHelper dbHelper = new AppDatabaseHelper(getBaseContext());
        dbHelper.open();

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String valuesQuery = "SELECT id, country from sys_country;";
            Cursor cursor = sqLiteDatabase.rawQuery(valuesQuery, null);
            countries = new String[cursor.getCount() + 1]; int i = 1;
            countries[0] = getString(R.string.signin_spinner_country);
            if (cursor.moveToFirst()) {
                do {
                    cursor.getString(0);
                    countries[i] = cursor.getString(1);
                    i ++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        dbHelper.close();

        return countries;
    }

    /**
     * Maps a displayed country name to its id by an exact, parameterised match. When several rows
     * match, the last one read wins. No match or a query error returns "".
     */
    public String getCountryId(String country_name){
        String country_id = "";

        AppDatabaseHelper dbHelper = new AppDatabaseHelper(getBaseContext());
        dbHelper.open();

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String valuesQuery = "SELECT id from sys_country where country = ?;";
            Cursor cursor = sqLiteDatabase.rawQuery(valuesQuery, new String[]{country_name});

            if (cursor.moveToFirst()) {
                do {
                    country_id = cursor.getString(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        dbHelper.close();
        return country_id;
    }

    /**
     * Uses the platform e-mail pattern. "" fails it, so an empty e-mail gets the required error
     * and then this format error, which replaces it.
     */
    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
