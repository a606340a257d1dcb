/*
 * Shows the available printers as cards with name and size, and on a card tap passes the whole
 * Printer back to Transactions_cashclosing_print.PrinterModel. The adapter keeps the given list
 * and changes it in place through add, addAll, remove and clear, each posting per-item
 * notifications. addLoadingFooter appends an empty Printer as a placeholder row, and
 * removeLoadingFooter takes it off the end.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Printer;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing_print;
import mx.garnevan.pos.R;

public class PrinterAdapter extends RecyclerView.Adapter<PrinterAdapter.PrinterViewHolder> {
    private List<Printer> notesList;
    private Transactions_cashclosing_print fragment;
    private boolean isLoadingAdded = false;

    public PrinterAdapter(List<Printer> notesList, Transactions_cashclosing_print fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @Override
    public PrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftransactions_ticket_printer_adapter, parent, false);
        return new PrinterViewHolder(_view);
    }

    @Override
    public void onBindViewHolder(PrinterViewHolder holder, int position) {
        final Printer action = notesList.get(position);

        holder.printer_name.setText(action.getName());
        // The details line shows only the printer's size value.
        holder.printer_details.setText(action.getSize());

        // Only the card found by printer_clic takes the tap; each bind sets a new listener, so the
        // callback gets the Printer at the position just bound.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.PrinterModel(action);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(Printer r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Printer> moveResults) {
        // Each element goes through add, giving one insert notification per printer.
        for (Printer result : moveResults) {
            add(result);
        }
    }

    public void remove(Printer r) {
        // Removes only the first element equal to r; items not in the list are ignored.
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Repeated removal from index 0 empties the list and sends one notifyItemRemoved per row.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Printer());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // An empty list gives position -1, and getItem then throws.
        int position = notesList.size() - 1;
        Printer result = getItem(position);

        if (result != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Printer getItem(int position) {
        return notesList.get(position);
    }


    public class PrinterViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView printer_name;
        public TextView printer_details;
        public CardView cardView;

        public PrinterViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            printer_name = (TextView) itemView.findViewById(R.id.printer_name);
            printer_details = (TextView) itemView.findViewById(R.id.printer_details);

            cardView = (CardView) itemView.findViewById(R.id.printer_clic);
        }
    }
}
