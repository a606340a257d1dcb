/*
 * Collects a new password twice, checks that both fields are filled and equal, then sends it
 * through PasswordChangeTask while the button is swapped for a loading image. A background thread
 * blocks on the task's result, stores it in changeResponse and posts attemptLoginAction to a
 * Handler made on the UI thread. That runnable parses the JSON reply, restores the form and shows
 * one toast for a connection failure, a refusal or a success. The mAuthTask flag is set on submit
 * and cleared either by failed validation or by the runnable's finally block, so a second request
 * cannot start while one is pending.
 */
package mx.garnevan.pos.Activities.Account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.api.PasswordChangeTask;

import mx.garnevan.pos.R;

import org.json.JSONObject;

public class Account_PasswordChangeActivity extends AppCompatActivity {

    public String TAG = "PasswordActivity";
    /**
     * True from the start of validation until the form is reset, either by a failed validation or
     * by attemptLoginAction; while true, further taps are ignored.
     */
    public boolean mAuthTask = false;
    public TextView change_password;
    public TextView change_password_repeat;
    public ImageView loading_gif;
    public TextView btn_password_change;

    /**
     * Created in attemptPasswordReset on the UI thread, so a runnable posted to it from the
     * waiting thread runs on the UI thread and may touch the views.
     */
    public Handler updateHandler;

    /** Text returned by the last change task, read by attemptLoginAction on the UI thread. */
    private volatile String changeResponse = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faccount_password_change);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.password_change);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Set up the password form.
        change_password = (TextView) findViewById(R.id.change_email);
        change_password_repeat = (TextView) findViewById(R.id.change_email_repeat);

        //Loading
        loading_gif = findViewById(R.id.loading);
        loading_gif.setVisibility(View.GONE);

        btn_password_change = (Button) findViewById(R.id.btn_password_change);
        btn_password_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset();
            }
        });
    }

    public void attemptPasswordReset() {
        if (mAuthTask) {
            return;
        }
        mAuthTask = true;
        btn_password_change.setEnabled(false);

        //Reset errors.
        change_password.setError(null);
        change_password_repeat.setError(null);

        View focusView = null;
        boolean cancel = false;

        // All three checks run before cancel is examined, so every problem is shown at once. When
        // both fields are empty, each gets the required error; the match check then passes because
        // two empty strings are equal.
        if(TextUtils.isEmpty(change_password.getText().toString())){
            change_password.setError(getString(R.string.error_field_required));
            focusView = change_password;
            cancel = true;
        }
        if(TextUtils.isEmpty(change_password_repeat.getText().toString())){
            change_password_repeat.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        //Check for same password
        if (!change_password.getText().toString().equals(change_password_repeat.getText().toString())) {
            change_password.setError(getString(R.string.error_password_repeat));
            change_password_repeat.setError(getString(R.string.error_password_repeat));
            cancel = true;
        }

        //Do not send the request while the form has errors
        if (cancel) {
            mAuthTask = false;
            btn_password_change.setEnabled(true);
            return;
        }

        // The button stays hidden and mAuthTask stays true for the whole round trip, until
        // attemptLoginAction's finally block shows the button again.
        btn_password_change.setVisibility(View.GONE);
        loading_gif.setVisibility(View.VISIBLE);

        updateHandler = new Handler();
        // The task's answer is awaited on a worker thread, then attemptLoginAction reads it on
        // the main thread.
        final AsyncTask<Object, Void, String> task = new PasswordChangeTask(getBaseContext()).execute(change_password.getText().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    // get() blocks this worker thread, not the UI thread. On any exception,
                    // response stays empty, which attemptLoginAction turns into the
                    // server-connection toast.
                    response = task.get();
                } catch (Exception e) {
                    Log.e(TAG + " Exception", String.valueOf(e.getMessage()));
                }
                // Written before the post, so the runnable on the UI thread reads this reply and
                // not an older one.
                changeResponse = response;
                updateHandler.post(attemptLoginAction);
            }
        }).start();
    }

    public Runnable attemptLoginAction = new Runnable() {
        @Override
        public void run() {
            //Empty when the server gave no usable answer, "0" when the change was refused, "1" on success
            String state = "";
            String error = getString(R.string.signin_error_uknown);

            try {
                // changeResponse holds the task's result. A reply that is not JSON throws, which
                // leaves state empty so the connection-error toast is shown.
                JSONObject result = new JSONObject(changeResponse);
                Log.e(TAG + " LOGIN", result.toString());
                // A reply without a success key also throws, which leaves state empty and ends in
                // the connection-error toast.
                if (result.getBoolean("success")) {
                    state = "1";
                } else {
                    state = "0";
                    if (result.getString("error") != "") {
                        // The server's error text is looked up as a string resource name in this
                        // app's package. getIdentifier returns 0 when no such resource exists, and
                        // then the generic unknown-error text is kept.
                        int resource = getResources().getIdentifier(result.getString("error"), "string", getPackageName());
                        if (resource != 0) {
                            error = getString(resource);
                        }
                    }
                }
            } catch (Exception exc) {
                Log.e(TAG + " Exception", exc.getMessage());
                exc.getStackTrace();
            } finally {
                // Runs whether parsing succeeded or threw, so the form is re-enabled and exactly
                // one of the three toasts is shown.
                mAuthTask = false;
                btn_password_change.setEnabled(true);
                btn_password_change.setVisibility(View.VISIBLE);
                loading_gif.setVisibility(View.GONE);

                if (state.equals("")) {
                    Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
                } else if (state.equals("0")) {
                    Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.success_password_change), Toast.LENGTH_SHORT).show();
                    // The fields are cleared only on success, so after a refusal or a failed
                    // connection the user can resubmit without retyping.
                    change_password.setText("");
                    change_password_repeat.setText("");
                }
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow behaves the same as the back key.
        onBackPressed();
        return true;
    }
}
