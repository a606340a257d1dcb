/*
 * Shows when data was last sent up and pulled down and whether each of those syncs succeeded, and
 * decides what the sync button does. In onCreateView, a permission check picks the screen the
 * button opens. The subscription decides which frequency label appears and whether the button is
 * shown. Both screens are started for a result, and onActivityResult uses the request code to
 * either refresh the status through loadInfo or pass the result on to the hosting MainActivity.
 * loadInfo reads only session values, so it can run again at any time after rootView has been
 * inflated.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.MainActivity;
import mx.garnevan.pos.R;
import app.util.AppUtils;
import app.util.SessionManager;

public class SyncFragment extends Fragment  {
    public String TAG = "fhelp";
    public View rootView;
    public Button sync_button;
    public Spinner sync_time_pro;
    public ArrayAdapter<String> sync_time_pro_adapter;


    /**
     * Requires rootView from onCreateView. It runs once during creation and again whenever a sync
     * screen returns, so the dates and icons always show the latest stored session values.
     */
    public void loadInfo(){

        ((TextView) rootView.findViewById(R.id.sync_up_date)).setText(SessionManager.getValue(rootView.getContext(), "sync_up_date"));
        ImageView sync_up_success = (ImageView) rootView.findViewById(R.id.sync_up_success);
        ImageView sync_up_error = (ImageView) rootView.findViewById(R.id.sync_up_error);

        // Only the exact string "1" counts as success. Any other stored string shows the error
        // icon, and one of the two icons is always hidden.
        if (SessionManager.getValue(rootView.getContext(), "sync_up_success").equals("1")) {
            sync_up_success.setVisibility(View.VISIBLE);
            sync_up_error.setVisibility(View.GONE);
        } else {
            sync_up_success.setVisibility(View.GONE);
            sync_up_error.setVisibility(View.VISIBLE);
        }

        ((TextView) rootView.findViewById(R.id.sync_down_date)).setText(SessionManager.getValue(rootView.getContext(), "sync_down_date"));
        ImageView sync_down_success = (ImageView) rootView.findViewById(R.id.sync_down_success);
        ImageView sync_down_error = (ImageView) rootView.findViewById(R.id.sync_down_error);

        if (SessionManager.getValue(rootView.getContext(), "sync_down_success").equals("1")) {
            sync_down_success.setVisibility(View.VISIBLE);
            sync_down_error.setVisibility(View.GONE);
        } else {
            sync_down_success.setVisibility(View.GONE);
            sync_down_error.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("FSYNC_ONACTIVITYRESULT", ":" + requestCode);

        // A return from the sync screen only needs the status panel refreshed; the button
        // listeners and frequency label are left as they are.
        if (requestCode == AppUtils.request_sync) {
            loadInfo();
        }else{
            // This cast requires the fragment to be hosted by MainActivity. Any request code other
            // than the two handled here is ignored.
            if (requestCode == AppUtils.request_subscription_change) {
                ((MainActivity)getActivity()).onActivityResultPublic(requestCode, resultCode, data);
            }
        }

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fsync, container, false);

        sync_button = (Button) rootView.findViewById(R.id.sync_button);

        // Users without the "menu_sync_exec" permission get a button that opens the upgrade screen
        // instead of a sync. Either way, the request code brings control back to onActivityResult.
        if(AppUtils.hasPermission(getContext(), "menu_sync_exec")) {
            sync_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), FullDownload.class);
                    intent.putExtra("next", false);
                    startActivityForResult(intent, AppUtils.request_sync);
                }
            });
        }else{
            sync_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), Suscription_upgrade_free_pro.class);
                    startActivityForResult(intent, AppUtils.request_subscription_change);
                }
            });
        }

        TextView sync_time_free = (TextView) rootView.findViewById(R.id.sync_time_free);



        // On the default subscription, the label comes from a fixed constant in seconds divided by
        // 60, so a value of 300 would read "5 minutos". Button visibility is not changed on this
        // path.
        if(AppUtils.getSuscription(getContext()).equals(AppUtils.default_suscription)){
            sync_time_free.setText((AppUtils.sync_seconds_free / 60) + " minutos (suscripcion FREE)");
        }else{
            String sync_frecuency = SessionManager.getValue(getContext(),"sync_frecuency");

            // An empty stored frequency falls back to AppUtils.sync_seconds_end, which is then
            // labelled the same way as a stored value.
            if(sync_frecuency.equals("")){
                sync_frecuency = String.valueOf(AppUtils.sync_seconds_end);
            }

            String sync_frecuency_label = "";

            // The cases are seconds stored as strings, for example "600" gives "10 minutos". A
            // value not listed here leaves the label as an empty string.
            switch(sync_frecuency) {
                case "-1":
                    sync_frecuency_label = "Sincronizaci\u00f3n manual";
                    break;
                case "60":
                    sync_frecuency_label = "1 minuto";
                    break;
                case "300":
                    sync_frecuency_label = "5 minutos";
                    break;
                case "600":
                    sync_frecuency_label = "10 minutos";
                    break;
                case "1200":
                    sync_frecuency_label = "20 minutos";
                    break;
                case "1800":
                    sync_frecuency_label = "30 minutos";
                    break;
                case "30":
                    sync_frecuency_label = sync_frecuency + " segundos (Default)";
                    break;

            }

            // The button is shown only for manual sync ("-1"); any timed frequency hides it.
            if(Integer.parseInt(sync_frecuency)== -1 ){
                sync_button.setVisibility(View.VISIBLE);

            }else{
                sync_button.setVisibility(View.GONE);
            }


            sync_time_free.setText(sync_frecuency_label);

        }

        // Runs after the button and label are set, so the returned view already shows the stored
        // sync status.
        loadInfo();

        return rootView;
    }



}
