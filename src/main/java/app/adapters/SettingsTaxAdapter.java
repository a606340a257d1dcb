/*
 * Lists taxes on the settings screen, one row each. A row shows the name and the same detail text
 * the sale tax list builds: an automatic or manual label, then the value as a percent or money.
 * Tapping a row's card hands that row's Tax object to Settings_taxes_list.editTax. The caller's
 * list is kept by reference, and add, clear and the remove methods change it in place and notify
 * RecyclerView of each change.
 */
package app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Tax;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Settings.Settings_taxes_list;
import mx.garnevan.pos.R;

public class SettingsTaxAdapter extends RecyclerView.Adapter<SettingsTaxAdapter.SettingsTaxViewHolder> {
    private boolean isLoadingAdded = false;

    private List<Tax> notesList;
    private Settings_taxes_list activity;

    /**
     * The Activity must be non-null, since every card tap calls editTax on it.
     */
    public SettingsTaxAdapter(List<Tax> notesList, Settings_taxes_list activity) {
        this.notesList = notesList;
        this.activity = activity;
    }

    @Override
    public SettingsTaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsettings_tax_list_adapter, parent, false);
        return new SettingsTaxViewHolder(itemView);
    }

    public void add(Tax item) {
        notesList.add(item);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Tax> moveResults) {
        for (Tax result : moveResults) {
            add(result);
        }
    }

    /**
     * Removes element 0 one at a time, with a removal notice for each, until nothing is left.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public Tax getItem(int position) {
        return notesList.get(position);
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void remove(Tax r) {
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Always drops the last element, so it must not be called on an empty list.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;
        int position = notesList.size() - 1;
        Tax item = getItem(position);
        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onBindViewHolder(SettingsTaxViewHolder holder, final int position) {
        final Tax t = notesList.get(position);


        holder.tax_name.setText(t.getName());
        // An include value of 1 shows add_automatic; any other value shows add_manual.
        String str_details = (t.getInclude() == 1) ? holder._view.getContext().getString(R.string.add_automatic) : holder._view.getContext().getString(R.string.add_manual);
        str_details += " | ";
        // Type 1 appends the raw value and a percent sign; other types format the value as money
        // through AppUtils.getMoneyFormat.
        str_details = (t.getType() == 1) ? str_details + t.getValue() + "%" : str_details + AppUtils.getMoneyFormat((String.valueOf(t.getValue())), holder._view.getContext());
        holder.tax_details.setText(str_details);

        // The Tax captured at bind time is what gets edited, so a recycled row passes its newest
        // tax once the listener is replaced on rebind.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editTax(t);
                // Logged at error level on every tap.
                Log.e("TAXES", "editar impuesto");
            }
        });


    }

    public class SettingsTaxViewHolder extends RecyclerView.ViewHolder {
        public TextView tax_name;
        public TextView tax_details;
        public View _view;
        public CardView cardView;

        public SettingsTaxViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            tax_name = (TextView) itemView.findViewById(R.id.tax_name);
            tax_details = (TextView) itemView.findViewById(R.id.tax_details);
            cardView = (CardView) itemView.findViewById(R.id.printer_clic);
        }
    }


}
