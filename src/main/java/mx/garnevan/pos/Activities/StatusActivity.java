/*
 * Shows an error message given by string resource name. Depending on the "logout" extra, it either
 * ends the session at once and hides the logout button, or lets the user log out through a
 * confirmation dialog. Confirming ends the session, opens LogInActivity and finishes the activity.
 */
package mx.garnevan.pos.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Set;

import app.util.SessionManager;

import mx.garnevan.pos.LogInActivity;
import mx.garnevan.pos.R;

public class StatusActivity extends AppCompatActivity {

    /**
     * Holds the resource name from the "error" extra until onCreate replaces it with the resolved
     * text.
     */
    public String error = "";
    /**
     * A value of 1 from the "logout" extra forces logout; any other value keeps the button.
     */
    public int logout = 0;

    /**
     * "No" only closes the dialog; "Yes" ends the session, opens the login screen and finishes the
     * activity behind the dialog.
     */
    public void attempLogout(final Context context) {
        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(context);
        logoutDialog.setTitle(context.getString(R.string.logout_title));
        logoutDialog.setMessage(context.getString(R.string.logout_description));
        logoutDialog.setPositiveButton(context.getString(R.string.logout_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SessionManager.end(context);
                Activity activity = (Activity) context;
                activity.startActivity(new Intent(context, LogInActivity.class));
                activity.finish();
                dialog.cancel();
            }
        }).setNegativeButton(context.getString(R.string.logout_no), null).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if(key.equals("error")) {
                    // The extras must be a String and an Integer; any other type fails these casts
                    // with a ClassCastException.
                    error = (String) extras.get(key);
                } else if (key.equals("logout")) {
                    logout = (Integer) extras.get(key);
                }
            }
        }

        Button logout_btn = (Button) findViewById(R.id.btn_action_logout);

        if(logout == 1) {
            logout_btn.setVisibility(View.GONE);
            // Forced logout ends the session as soon as the screen opens, with no way to cancel,
            // and leaves the user on this screen.
            SessionManager.end(StatusActivity.this.getApplicationContext());
        } else {
            logout_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog and the finish() call need the activity itself
                    attempLogout(StatusActivity.this);
                }
            });
        }

        // error holds a string resource name that is resolved here. With no "error" extra the
        // message stays empty. An unknown name is shown as the raw code.
        if(!error.equals("")) {
            // The lookup is by name among this app's string resources only.
            int error_id = getResources().getIdentifier(error,"string",getPackageName());
            if(error_id != 0) error = getString(error_id);
        }

        TextView message_error = (TextView) findViewById(R.id.message_error);
        message_error.setText(error);
    }
}
