/*
 * Lists TicketItem lines, each with a switch that marks it cancelled, and keeps a button label
 * showing the summed price of the marked lines. Flipping a switch writes the checked state into
 * the item at the holder's current position. loadTotal then recomputes getTotal over the whole
 * list and rewrites btn_ticket_cancel as cancel_string, a colon and the formatted sum. The list
 * helpers edit the constructor's list in place, with one RecyclerView notice per item.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.TicketItem;
import app.util.AppUtils;
import mx.garnevan.pos.R;

public class TicketCancelAdapter extends RecyclerView.Adapter<TicketCancelAdapter.CancelViewHolder> {

    private List<TicketItem> notesList;
    private boolean isLoadingAdded = false;
    /**
     * Both are public and read at each loadTotal, so changing cancel_string changes the next label
     * text.
     */
    public Button btn_ticket_cancel;
    public String cancel_string = "";

    public class CancelViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;
        public TextView product_name;
        public TextView product_quantity;
        public TextView product_price;
        public Switch product_cancel_switch;

        public CancelViewHolder(View view) {
            super(view);
            _view = view;
            _cardView = view.findViewById(R.id.cardview);
            product_name = (TextView) view.findViewById(R.id.product_name);
            product_quantity = (TextView) view.findViewById(R.id.product_quantity);
            product_price = (TextView) view.findViewById(R.id.product_price);
            product_cancel_switch = (Switch) view.findViewById(R.id.product_stock_switch);
        }

    }

    public TicketCancelAdapter(List<TicketItem> notesList, Button btn_ticket_cancel, String cancel_string) {
        this.notesList = notesList;
        this.btn_ticket_cancel = btn_ticket_cancel;
        this.cancel_string = cancel_string;
    }

    @Override
    public CancelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftransactions_cancel_adapter, parent, false);
        return new CancelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CancelViewHolder holder, final int position) {
        final TicketItem action = notesList.get(position);
        holder.product_name.setText(action.getName());
        holder.product_quantity.setText(action.getQuantity());

        // Quantity is shown only for items of type 1. Other types hide it with GONE.
        if(action.getType() == 1)
            holder.product_quantity.setVisibility(View.VISIBLE);
        else
            holder.product_quantity.setVisibility(View.GONE);

        holder.product_price.setText(AppUtils.getMoneyFormat(action.getPrice(), holder._view.getContext()));

        // The state is restored before the listener is attached. An OnClickListener fires only on
        // user clicks, so setChecked during binding leaves the item and the total unchanged.
        holder.product_cancel_switch.setChecked(action.getCancel());
        holder.product_cancel_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, since rows may move
                // after binding. NO_POSITION, such as for a row being removed, makes the click do
                // nothing.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION)
                    return;
                // By the time of the click the switch has already toggled, so isChecked gives the
                // new state written into the model.
                notesList.get(currentPosition).setCancel(holder.product_cancel_switch.isChecked());
                loadTotal(holder._view.getContext());
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    /*
    Helpers
    _________________________________________________________________________________________________
     */


    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void add(TicketItem mc) {
        notesList.add(mc);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<TicketItem> mcList) {
        for (TicketItem mc : mcList) {
            add(mc);
        }
    }

    public void remove(TicketItem city) {
        int position = notesList.indexOf(city);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public TicketItem getItem(int position) {
        return notesList.get(position);
    }

    //Loading
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new TicketItem());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = notesList.size() - 1;
        // The list must be non-empty, since position -1 makes getItem throw. The last item is
        // removed whether or not it is the footer.
        TicketItem item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void loadTotal(Context context) {
        // With cancel_string "Cancel" and a total of 14.5, the label becomes "Cancel: " followed
        // by getMoneyFormat of "14.5".
        btn_ticket_cancel.setText(cancel_string + ": " + AppUtils.getMoneyFormat(String.valueOf(getTotal()), context));
    }

    public double getTotal() {
        double _total = 0;
        // Sums the parsed prices of lines whose cancel flag is set. Prices "10.5" and "4" both
        // marked give 14.5, and no marked lines give 0. A non-numeric price makes parseDouble
        // throw.
        for(int i = 0; i < notesList.size(); i++) {

            if(notesList.get(i).getCancel())
                _total += Double.parseDouble(notesList.get(i).getPrice());
        }

        return _total;
    }
}
