/*
 * Turns a list of SettingsAction entries into menu rows with a title, a colored title and an icon.
 * A tap on a row's action button picks a destination by the action's string key. The key can sign
 * out, open a settings screen, or send the user to the subscription upgrade screen. The
 * workinghours entry is gated on the subscription not being AppUtils.default_suscription, and
 * myweb is gated on the setting_store_web permission. The upgrade and account-edit screens are
 * started for a result, so the parent Activity receives the request codes from AppUtils in its
 * result callback.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.SettingsAction;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Settings.Settings_account_edit;
import mx.garnevan.pos.Activities.Settings.Settings_currency_edit;
import mx.garnevan.pos.Activities.Settings.Settings_printer_list;
import mx.garnevan.pos.Activities.Settings.Settings_store_edit;
import mx.garnevan.pos.Activities.Settings.Settings_taxes_list;
import mx.garnevan.pos.Activities.Settings.Settings_web_edit;
import mx.garnevan.pos.Activities.Settings.Settings_workinghours_edit;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.R;

public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.SettingsMenuViewHolder> {
    private List<SettingsAction> actionList;

    /**
     * The Activity is both the Context for each Intent and the object that starts it, so results
     * come back to that Activity.
     */
    public SettingsMenuAdapter(List<SettingsAction> actionList, Activity activity) {

        this.Activity_parent = activity;
        this.actionList = actionList;
    }

    @Override
    public SettingsMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsettings_menu_adapter, parent, false);
        return new SettingsMenuViewHolder(itemView);
    }

    /**
     * Assigned in the constructor; kept as a field so the click listeners built in
     * onBindViewHolder can reach it.
     */
    private Activity Activity_parent;

    @Override
    public void onBindViewHolder(SettingsMenuViewHolder holder, final int position) {
        final SettingsAction action = actionList.get(position);
        holder.title.setText(action.getTitle());
        // getColor(int, Theme) is used from API 23 and the older one-argument form below that;
        // getColor on the action supplies a color resource id.
        holder.title.setTextColor((Build.VERSION.SDK_INT >= 23) ? holder.itemView.getResources().getColor(action.getColor(), null) : holder.itemView.getResources().getColor(action.getColor()));
        // getImage on the action supplies a drawable resource id.
        holder.nav_icon.setImageResource(action.getImage());
        // Only the ImageButton is clickable, not the whole row; the listener is replaced on each
        // bind.
        holder.action.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i;
                // Keys that match no case, such as an unknown string, make a tap do nothing.
                switch (action.getAction()) {
                    case "signout":
                        // Sign-out is handed to the action object together with the parent
                        // Activity.
                        action.attempLogout(Activity_parent);
                        break;

                    case "taxes":
                        i = new Intent(Activity_parent, Settings_taxes_list.class);
                        Activity_parent.startActivity(i);
                        break;

                    case "currency":
                        i = new Intent(Activity_parent, Settings_currency_edit.class);
                        Activity_parent.startActivity(i);
                        break;

                    case "printer":
                        i = new Intent(Activity_parent, Settings_printer_list.class);
                        Activity_parent.startActivity(i);
                        break;

                    case "mystore":
                        i = new Intent(Activity_parent, Settings_store_edit.class);
                        Activity_parent.startActivity(i);
                        break;

                    case "workinghours":

                        // Any subscription other than the default opens the working-hours editor;
                        // the default one opens the upgrade screen with
                        // request_subscription_change.
                        if (!AppUtils.getSuscription(view.getContext()).equals(AppUtils.default_suscription)) {
                            i = new Intent(Activity_parent, Settings_workinghours_edit.class);
                            Activity_parent.startActivity(i);
                        } else {
                            i = new Intent(Activity_parent, Suscription_upgrade_free_pro.class);
                            Activity_parent.startActivityForResult(i, AppUtils.request_subscription_change);
                        }

                        break;

                    case "myweb":
                        // The permission is checked by its string key at tap time, not at bind
                        // time.
                        if (AppUtils.hasPermission(view.getContext(), "setting_store_web")) {
                            i = new Intent(Activity_parent, Settings_web_edit.class);
                            Activity_parent.startActivity(i);
                        } else {
                            i = new Intent(Activity_parent, Suscription_upgrade_free_pro.class);
                            Activity_parent.startActivityForResult(i, AppUtils.request_subscription_change);
                        }
                        break;

                    case "myaccount":
                        i = new Intent(Activity_parent, Settings_account_edit.class);
                        // Started for a result with request_account_edit so the parent can react
                        // after the account is edited.
                        Activity_parent.startActivityForResult(i, AppUtils.request_account_edit);
                        break;

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // actionList is counted directly, so it must not be null.
        return actionList.size();
    }

    public class SettingsMenuViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageButton action;
        public ImageView nav_icon;

        public SettingsMenuViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nav_title);
            action = itemView.findViewById(R.id.nav_action);
            nav_icon = itemView.findViewById(R.id.nav_icon);
        }
    }
}
