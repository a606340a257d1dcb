/*
 * Holds a settings-menu row (title, colour, action key and image) and can run the logout flow for
 * an activity. attempLogout only builds and shows a dialog. The session ends later, inside the
 * positive-button handler, so nothing changes if the user picks the negative button or dismisses
 * the dialog.
 */
package app.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.util.SessionManager;
import mx.garnevan.pos.LogInActivity;
import mx.garnevan.pos.R;

/**
 * A row of the settings menu (SettingsFragment / SettingsMenuAdapter).
 */
public class SettingsAction {
    private String title = "";
    private int color;
    private String action = "";
    private int image;

    public SettingsAction() {
    }

    public SettingsAction(String title, int color, String action, int image) {
        this.title = title;
        this.color = color;
        this.action = action;
        this.image = image;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public int getImage() { return image; }
    public void setImage(int image) { this.image = image; }

    /**
     * The "signout" entry: asks for confirmation, then ends the session and opens the login
     * screen, as the account menu does.
     */
    public void attempLogout(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.logout_title));
        builder.setMessage(activity.getString(R.string.logout_description));
        builder
                .setPositiveButton(activity.getString(R.string.logout_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ending the session before starting the login screen means the login
                        // activity starts with the session already cleared.
                        SessionManager.end(activity);

                        Intent intent = new Intent(activity, LogInActivity.class);
                        activity.startActivity(intent);
                        // Finishing the calling activity takes it off the back stack, so Back from
                        // the login screen does not return to it. Other activities beneath it are
                        // not finished here.
                        activity.finish();

                        dialog.cancel();
                    }
                })
                .setNegativeButton(activity.getString(R.string.logout_no), null)
                .show();
    }
}
