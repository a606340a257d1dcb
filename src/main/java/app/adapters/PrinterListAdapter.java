/*
 * Lists configured printers in a RecyclerView, each card showing a printer's name and its size
 * text. Tapping a card opens Settings_printer_edit for that printer, passing its id in the
 * "id_printer" extra. The editor is started for a result under the request code
 * AppUtils.request_printer_add, so the hosting activity gets a callback when it finishes. The list
 * given to the constructor is edited in place by the add, remove, clear and footer methods, each
 * followed by per-item notifications.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.fragments.ClientNotesFragment;
import app.models.Printer;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Settings.Settings_printer_edit;
import mx.garnevan.pos.R;

public class PrinterListAdapter extends RecyclerView.Adapter<PrinterListAdapter.PrinterViewHolder> {

    private List<Printer> notesList;
    private ClientNotesFragment fragment;
    private boolean isLoadingAdded = false;

    public PrinterListAdapter(List<Printer> notesList) {
        this.notesList = notesList;
    }

    @Override
    public PrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsettings_printer_list_adapter, parent, false);
        return new PrinterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PrinterViewHolder holder, final int pos) {
        // Captured at bind time so the click listener opens the printer this row showed when it
        // was bound.
        final Printer action = notesList.get(pos);
        holder.printer_name.setText(action.getName());
        holder.printer_details.setText(action.getSize());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's context is cast to Activity just below to start the editor for a
                // result, so the list must sit in a view whose context is an Activity, or the cast
                // throws ClassCastException.
                Intent intent = new Intent(holder._view.getContext(), Settings_printer_edit.class);
                intent.putExtra("id_printer",action.getId());
                ((Activity) holder._view.getContext()).startActivityForResult(intent, AppUtils.request_printer_add);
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

    public void addAll(List<Printer> notesList) {
        for (Printer result : notesList) {
            add(result);
        }
    }

    /**
     * Empties the list from the front, one removal notification per printer.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Appends an empty Printer as a placeholder last row.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Printer());
    }

    /**
     * Removes the last row whatever it holds, so call it only after addLoadingFooter; on an empty
     * list getItem(-1) throws.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = notesList.size() - 1;
        Printer item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Printer getItem(int position) {
        return notesList.get(position);
    }

    /**
     * Uses indexOf, so the first equal printer is removed; one not in the list is ignored without
     * a notification.
     */
    public void remove(Printer printer) {
        int position = notesList.indexOf(printer);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }


    /**
     * Row implementation model (View)
     */
    public class PrinterViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView printer_name;
        public TextView printer_details;
        public CardView cardView;

        public PrinterViewHolder(View v) {
            super(v);
            _view = v;
            printer_name = (TextView) v.findViewById(R.id.printer_name);
            printer_details = (TextView) v.findViewById(R.id.printer_details);
            // The clickable card is the child view with id printer_clic, not the whole row.
            cardView = (CardView) v.findViewById(R.id.printer_clic);
        }
    }
}
