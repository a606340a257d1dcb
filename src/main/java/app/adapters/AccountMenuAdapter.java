/*
 * Shows the account menu as a list and acts on each entry by its action key: edit the account,
 * edit the store, or sign out. onBindViewHolder sets each entry's title and color from its
 * MenuAction and puts a click listener on the entry's button. That listener uses the parent
 * activity held by the adapter to start screens or, for sign-out, to show a confirmation dialog
 * through attempLogout. The constructor keeps the given list itself, so later changes to it appear
 * only after a notify call.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.MenuAction;
import mx.garnevan.pos.Activities.Settings.Settings_account_edit;
import mx.garnevan.pos.Activities.Settings.Settings_store_edit;
import mx.garnevan.pos.LogInActivity;
import mx.garnevan.pos.R;
import app.util.AppUtils;
import app.util.SessionManager;

public class AccountMenuAdapter extends RecyclerView.Adapter<AccountMenuAdapter.AccountMenuViewHolder> {

    private List<MenuAction> actionList;
    /**
     * Serves as the context for intents and the dialog, as the activity that receives the
     * account-edit result, and as the activity finished on sign-out.
     */
    private Activity Activity_parent;

    public AccountMenuAdapter(List<MenuAction> actionList, Activity Activity_parent) {
        this.Activity_parent = Activity_parent;
        this.actionList = actionList;
    }


    @Override
    public AccountMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faccount_menu_adapter, parent,
                false);
        return new AccountMenuViewHolder(_view);
    }


    @Override
    public void onBindViewHolder(AccountMenuViewHolder holder, int position) {
        final MenuAction action = actionList.get(position);
        holder.title.setText(action.getTitle());

        // getColor(int, Theme) exists only from API 23; older devices use the one-argument form to
        // resolve the same color resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.title.setTextColor(holder.itemView.getResources().getColor(action.getColor(), null));
        } else {
            holder.title.setTextColor(holder.itemView.getResources().getColor(action.getColor()));
        }

        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys other than these three make the tap do nothing.
                switch (action.getAction()) {
                    case "myaccount": {
                        Intent intent = new Intent(Activity_parent.getApplicationContext(), Settings_account_edit.class);
                        // Started for a result, so the parent's onActivityResult gets it under
                        // AppUtils.request_account_edit; the store screen below starts without
                        // one.
                        Activity_parent.startActivityForResult(intent, AppUtils.request_account_edit);
                        break;
                    }
                    case "mystore": {
                        Intent intent = new Intent(Activity_parent.getApplicationContext(), Settings_store_edit.class);
                        Activity_parent.startActivity(intent);
                        break;
                    }
                    case "signout": {
                        attempLogout();
                        break;
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return actionList.size();
    }


    /**
     * Asks for confirmation first; the negative button has no listener, so choosing it only
     * dismisses the dialog.
     */
    public void attempLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_parent);
        builder.setTitle(Activity_parent.getString(R.string.logout_title));
        builder.setMessage(Activity_parent.getString(R.string.logout_description));
        builder
                .setPositiveButton(Activity_parent.getString(R.string.logout_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The session ends before the login screen starts, and finish() takes the
                        // parent off the back stack so Back does not return to this menu.
                        SessionManager.end(Activity_parent);

                        Intent intent = new Intent(Activity_parent, LogInActivity.class);
                        Activity_parent.startActivity(intent);
                        Activity_parent.finish();

                        dialog.cancel();
                    }
                })
                .setNegativeButton(Activity_parent.getString(R.string.logout_no), null)
                .show();
    }

    /**
     * Only the button gets a click listener in onBindViewHolder, so a tap elsewhere on the entry
     * does nothing.
     */
    public class AccountMenuViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageButton action;

        public AccountMenuViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.nav_title);
            action = view.findViewById(R.id.nav_action);
        }
    }
}
