/*
 * Password-reset screen that checks one e-mail field, runs PasswordResetTask with it and reports
 * the JSON reply in a toast. A click goes to attemptPasswordReset. Once the address passes, it
 * hides the button, shows the loading image, starts the task and lets a worker thread block on the
 * task's result. That thread stores the string in resetResponse and posts attemptLoginAction
 * through updateHandler, which parses the reply on the UI thread and restores the button.
 * mAuthTask stays true for that whole span, so repeated clicks do nothing.
 */
package mx.garnevan.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.api.PasswordResetTask;

import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    public String TAG = "PasswordActivity";

    public TextView reset_email;
    public ImageView loading_gif;
    public TextView btn_account_reset;

    /**
     * True from a click until validation fails or attemptLoginAction's finally block runs. It is
     * only read and written on the UI thread.
     */
    public boolean mAuthTask = false;

    public Handler updateHandler;

    /** Text returned by the last reset task, read by attemptLoginAction on the UI thread. */
    private String resetResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        // Opens LogInActivity and finishes this activity, so Back does not return here.
        TextView go_login = (TextView) findViewById(R.id.btn_action_login);
        go_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(PasswordActivity.this, LogInActivity.class);

                PasswordActivity.this.startActivity(mainIntent);
                PasswordActivity.this.finish();
            }
        });

        reset_email = (TextView) findViewById(R.id.reset_email);

        loading_gif = (ImageView) findViewById(R.id.loading);
        loading_gif.setVisibility(View.GONE);

        btn_account_reset = (Button) findViewById(R.id.btn_account_reset);
        btn_account_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset();
            }
        });
    }

    /**
     * Returns at once while a request is pending. Otherwise it either restores the button with an
     * error shown or starts the asynchronous reset.
     */
    public void attemptPasswordReset(){
        if (mAuthTask) {
            return;
        }
        mAuthTask = true;
        btn_account_reset.setEnabled(false);

        reset_email.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(reset_email.getText().toString())) {
            reset_email.setError(getString(R.string.error_field_required));
            focusView = reset_email;
            cancel = true;
        }

        // This check also runs when the field is empty. For "" both checks fail, and this message
        // replaces error_field_required, because setError keeps only the last text.
        if (!isEmailValid(reset_email.getText().toString())) {
            reset_email.setError(getString(R.string.error_email_format));
            if (focusView == null) {
                focusView = reset_email;
            }
            cancel = true;
        }

        // focusView is set each time cancel is set, so it is not null here.
        if (cancel) {
            focusView.requestFocus();
            mAuthTask = false;
            btn_account_reset.setEnabled(true);
        } else {
            btn_account_reset.setVisibility(View.GONE);
            loading_gif.setVisibility(View.VISIBLE);

            // The task is started here and a worker thread waits for its string, then
            // attemptLoginAction is posted back to the UI thread to read it.
            updateHandler = new Handler();
            final PasswordResetTask resetTask = new PasswordResetTask(getBaseContext());
            resetTask.execute(reset_email.getText().toString());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = "";
                    try {
                        // Only the worker thread blocks here. On interruption or task failure the
                        // empty default is kept, which later fails JSON parsing and leads to the
                        // server-connection toast.
                        response = resetTask.get();
                    } catch (Exception e) {
                        Log.e(TAG + " Exception", String.valueOf(e.getMessage()));
                    }
                    resetResponse = response;
                    updateHandler.post(attemptLoginAction);
                }
            }).start();
        }
    }

    /**
     * When success is true the result is "1". Otherwise it is "0", and the "error" value is looked
     * up as a string resource name, falling back to signin_error_uknown when no such resource
     * exists.
     */
    public Runnable attemptLoginAction = new Runnable() {
        @Override
        public void run() {
            String login_result = "";
            String login_message = getString(R.string.signin_error_uknown);
            try {
                // resetResponse holds the task's string, stored before this was posted. Text that
                // is not a JSON object throws into the catch block, leaving login_result empty.
                JSONObject jsonObject = new JSONObject(
                        resetResponse
                );
                Log.e(TAG + " LOGIN", jsonObject.toString());
                if (jsonObject.getBoolean("success")) {
                    login_result = "1";
                    Toast.makeText(getBaseContext(), getString(R.string.msg_password_change_success), Toast.LENGTH_SHORT).show();
                } else {
                    login_result = "0";
                    // If "error" is absent, getString throws after login_result is already "0".
                    // The catch block runs, and the toast still shows the default message.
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
                btn_account_reset.setEnabled(true);
                btn_account_reset.setVisibility(View.VISIBLE);
                loading_gif.setVisibility(View.GONE);

                // Empty means the reply did not parse or had no usable success flag. On "1",
                // success_password_reset is shown after the toast already queued in the success
                // branch.
                if(login_result != ""){
                    switch (login_result) {
                        case "0":
                            Toast.makeText(getBaseContext(), login_message, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                        default:
                            Toast.makeText(getBaseContext(), getString(R.string.success_password_reset), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
