/*
 * Lists printers in a RecyclerView, showing each one's name and size. The tapped Printer is handed
 * to the owning Transactions_ticket through its PrinterModel method. The helper methods change the
 * same list the adapter reads and issue per-item insert and remove notifications.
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
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.R;

public class PrinterAdapter2 extends RecyclerView.Adapter<PrinterAdapter2.PrinterHolder> {
    private List<Printer> notesList;
    /**
     * Receives the selected Printer, so it must be non-null before any card is tapped.
     */
    private Transactions_ticket fragment;
    private boolean isLoadingAdded = false;

    public PrinterAdapter2(List<Printer> notesList, Transactions_ticket fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @Override
    public PrinterAdapter2.PrinterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftransactions_ticket_printer_adapter, parent, false);

        return new PrinterAdapter2.PrinterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PrinterAdapter2.PrinterHolder holder, int position) {
            final Printer action;
        action = notesList.get(position);
        holder.printer_name.setText(action.getName());
        holder.printer_details.setText(action.getSize());

        // A new listener is set on each bind, so a recycled card always reports the printer of its
        // current position, not an earlier one.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.PrinterModel(action);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, though add and remove need a real list.
        return notesList == null ? 0 : notesList.size();
    }

    /**
     * Helpers
     * _________________________________________________________________________________________________
     */

    public void add(Printer r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Printer> moveResults) {
        for (Printer result : moveResults) {
            add(result);
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The footer is a new Printer placed at the end and bound like a real row, so its name and
        // size are whatever a new Printer returns.
        add(new Printer());
    }

    public void clear() {
        isLoadingAdded = false;
        // Removes the head item one at a time, each with its own removal notification.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public Printer getItem(int position) {
        return notesList.get(position);
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void remove(Printer r) {
        // indexOf compares with equals, so the first equal Printer is removed. Printers not in the
        // list are ignored.
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Drops the last item regardless of what it is. An empty list gives position -1, and
        // getItem throws.
        int position = notesList.size() - 1;
        Printer item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public class PrinterHolder extends RecyclerView.ViewHolder {

        public View _view;
        public TextView printer_name;
        public TextView printer_details;
        public CardView cardView;

        public PrinterHolder(View view) {
            super(view);
            _view = view;
            printer_name = (TextView) view.findViewById(R.id.printer_name);
            printer_details = (TextView) view.findViewById(R.id.printer_details);
            cardView = (CardView) view.findViewById(R.id.printer_clic);
        }
    }
}
