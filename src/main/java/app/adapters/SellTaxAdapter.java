/*
 * Shows the taxes offered during a sale, one row each, with the tax name, an automatic or manual
 * label, the value as a percent or a money amount, and a switch. The switch writes the active flag
 * straight into the Tax object held in the shared list. Callers read the toggled state back
 * through getList, and no notification is sent. The list mutators work like those of the other
 * list adapters here: the list is kept by reference, and add and the remove methods notify
 * RecyclerView of each change.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Tax;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Sell.Sell_Taxes;
import mx.garnevan.pos.R;

public class SellTaxAdapter extends RecyclerView.Adapter<SellTaxAdapter.SellTaxViewHolder> {
    private boolean isLoadingAdded = false;

    private List<Tax> notesList;
    private Sell_Taxes activity;

    /**
     * The list is shared, not copied, so taxes toggled here are visible to the caller in the same
     * objects.
     */
    public SellTaxAdapter(List<Tax> notesList, Sell_Taxes activity) {
        this.notesList = notesList;
        this.activity = activity;
    }

    @Override
    public SellTaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_tax_list_adapter, parent, false);
        return new SellTaxViewHolder(itemView);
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
     * Removes index 0 repeatedly, with one removal notice each time, until the count reaches 0; a
     * null list skips the loop.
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

    public List<Tax> getList() {
        return notesList;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Matches by equals and removes only the first match; an absent tax is ignored.
     */
    public void remove(Tax r) {
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Always removes the last element, so the list must not be empty when this is called.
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
    public void onBindViewHolder(final SellTaxViewHolder holder, final int position) {
        final Tax t = notesList.get(position);


        holder.tax_name.setText(t.getName());
        // An include value of 1 selects the add_automatic label; any other value selects
        // add_manual.
        String str_details = (t.getInclude() == 1) ? holder._view.getContext().getString(R.string.add_automatic) : holder._view.getContext().getString(R.string.add_manual);
        str_details += " | ";
        // Type 1 appends the raw value followed by %; any other type passes the value through
        // AppUtils.getMoneyFormat, giving text such as "label | value%".
        str_details = (t.getType() == 1) ? str_details + t.getValue() + "%" : str_details + AppUtils.getMoneyFormat((String.valueOf(t.getValue())), holder._view.getContext());
        holder.tax_details.setText(str_details);

        // The switch state is set before the listener is attached. Because this is a click
        // listener, not a checked-change listener, setting the state here does not write back into
        // the Tax.
        if (t.getActive() == 1) {
            holder.tax_active.setChecked(true);
        } else {
            holder.tax_active.setChecked(false);
        }
        holder.tax_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // By the time onClick runs, the tap has already toggled the switch, so its new
                // state is copied into the Tax as 1 or 0.
                if (holder.tax_active.isChecked()) {
                    t.setActive(1);
                } else {
                    t.setActive(0);
                }

            }
        });

    }

    public class SellTaxViewHolder extends RecyclerView.ViewHolder {
        public TextView tax_name;
        public TextView tax_details;
        public Switch tax_active;
        public View _view;
        public CardView cardView;

        public SellTaxViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            tax_name = (TextView) itemView.findViewById(R.id.tax_name);
            tax_details = (TextView) itemView.findViewById(R.id.tax_details);
            tax_active = (Switch) itemView.findViewById(R.id.tax_active);
            // The card is found by the printer_clic id in this layout.
            cardView = (CardView) itemView.findViewById(R.id.printer_clic);
        }
    }


}
