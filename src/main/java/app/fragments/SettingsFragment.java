/*
 * Builds the settings menu screen. onCreateView inflates the layout and attaches a vertically
 * laid-out RecyclerView to a SettingsMenuAdapter built over settingsList. It then calls
 * prepareSettingsData, which fills that list with menu entries and notifies the adapter. Entries
 * guarded by a permission key appear only when AppUtils.hasPermission accepts that key; the web
 * and working-hours entries are always added.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.SettingsMenuAdapter;
import app.models.SettingsAction;
import ui.RecyclerViewUtils;
import app.util.AppUtils;
import mx.garnevan.pos.R;

public class SettingsFragment extends Fragment {

    private static final String TAG = "faccount";

    public RecyclerView recycler_account;
    private View rootView;
    private SettingsMenuAdapter mAdapter;
    /**
     * Because this is a field, it outlives a single view. onCreateView clears it before refilling,
     * so recreating the view does not append a second copy of every entry.
     */
    private List<SettingsAction> settingsList = new ArrayList<>();

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Adds entries in display order: account, store, web, working hours, taxes, currency and
     * printer, skipping any whose permission check fails. Each entry carries a label, a colour
     * resource, a string key and an icon. It needs mAdapter to be set, so it must run after
     * onCreateView assigns it. For example, a user holding only "setting_printer" gets three rows:
     * web, working hours and printer.
     */
    private void prepareSettingsData() {

        SettingsAction action;

        if (AppUtils.hasPermission(getContext(), "setting_account")) {
            action = new SettingsAction(getString(R.string.action_account), R.color.textDark,"myaccount", R.drawable.ic_user);
            settingsList.add(action);
        }

        if (AppUtils.hasPermission(getContext(), "setting_store")) {
            action = new SettingsAction(getString(R.string.action_company), R.color.textDark, "mystore", R.drawable.ic_store);
            settingsList.add(action);
        }

        action = new SettingsAction(getString(R.string.action_company_store), R.color.textDark,"myweb", R.drawable.ic_web);
        settingsList.add(action);

        action = new SettingsAction("Horario de servicio", R.color.textDark,"workinghours", R.drawable.ic_workinghours);
        settingsList.add(action);

        if (AppUtils.hasPermission(getContext(), "setting_taxes")) {
            action = new SettingsAction(getString(R.string.action_taxes), R.color.textDark,"taxes", R.drawable.ic_tax);
            settingsList.add(action);
        }

        if (AppUtils.hasPermission(getContext(), "setting_currency")) {
            action = new SettingsAction(getString(R.string.action_currecy), R.color.textDark,"currency", R.drawable.ic_currency);
            settingsList.add(action);
        }

        if (AppUtils.hasPermission(getContext(), "setting_printer")) {
            action = new SettingsAction(getString(R.string.action_printer), R.color.textDark,"printer", R.drawable.ic_printer);
            settingsList.add(action);
        }

        // The rows were added after setAdapter, so the adapter is told to redraw.
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fsettings, container, false);

        recycler_account = rootView.findViewById(R.id.recycler_account);

        // Empties entries left from an earlier view before the new adapter is built over the list.
        settingsList.clear();

        mAdapter = new SettingsMenuAdapter(settingsList, getActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_account);
        recycler_account.setAdapter(mAdapter);

        // Runs last so the adapter exists and is attached when the notification fires.
        prepareSettingsData();

        return rootView;
    }

}
