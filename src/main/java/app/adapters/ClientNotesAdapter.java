/*
 * Lists a client's notes in a RecyclerView, each row showing the note text, date, hour and user of
 * one ClientNote. Tapping a row's card opens a dialog that shows the full note. Its OK button only
 * closes the dialog, and its "Eliminar" button closes it and asks the owning ClientNotesFragment
 * to delete the note by id. The adapter edits the list it was given in place and sends a per-item
 * notification after each insertion or removal.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.fragments.ClientNotesFragment;
import app.models.ClientNote;
import mx.garnevan.pos.R;

public class ClientNotesAdapter extends RecyclerView.Adapter<ClientNotesAdapter.NoteViewHolder> {

    private List<ClientNote> notesList;
    private ClientNotesFragment fragment;
    private boolean isLoadingAdded = false;

    /**
     * ClientNotesAdapter Constructor
     * @param notesList List<ClientNote> List of app.models.ClientNote to display
     * @param fragment  ClientNotesFragment
     */
    public ClientNotesAdapter(List<ClientNote> notesList, ClientNotesFragment fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fclients_edit_notes_adapter, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
        final ClientNote action = notesList.get(position);

        // Content
        holder.note_content.setText(action.getNote());

        // Date
        holder.note_date.setText(action.getDbDate());
        // An empty date string hides the date view; getDbDate must not return null, since equals
        // is called on it. Visibility is set on both branches because holders are reused across
        // notes.
        if(action.getDbDate().equals("")){
            holder.note_date.setVisibility(View.GONE);
        }else{
            holder.note_date.setVisibility(View.VISIBLE);
        }

        // Hour
        holder.note_hour.setText(action.getDbHour());

        // User
        holder.note_user.setText(action.getIdUser());

        // The dialog is rebuilt on every tap from the root view's context, showing the note bound
        // to this row when it was last bound.
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(holder._view.getRootView().getContext());
                builder.setTitle(view.getContext().getString(R.string.client_note) + ":");

                LinearLayout layout = (LinearLayout) LayoutInflater.from(holder._view.getRootView().getContext()).inflate(R.layout._layout_dialog_custom,null);
                // A multi-line TextView showing four lines by default and at most ten, added to
                // the inflated custom layout to hold the full note text.
                final TextView nota = new TextView(holder._view.getRootView().getContext());

                nota.setInputType(InputType.TYPE_CLASS_TEXT);
                nota.setSingleLine(false);
                nota.setLines(4);
                nota.setMaxLines(10);
                nota.setGravity(Gravity.LEFT | Gravity.TOP);
                nota.setHorizontalScrollBarEnabled(false);

                nota.setVisibility(View.VISIBLE);

                nota.setText(action.getNote());
                layout.addView(nota);

                builder.setView(layout);


                // OK only dismisses the dialog; nothing about the note is saved or changed.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                // Closes the dialog first, then passes the note id as a string to the fragment,
                // which does the deletion; this adapter's list is not touched here.
                builder.setNeutralButton("Eliminar ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        fragment.deleteNote(String.valueOf(action.getId()));
                    }
                });
                AlertDialog alert = builder.create();
                // Must run before the getButton call that follows, because AlertDialog creates its
                // buttons only when shown; the neutral delete button is then recolored red.
                alert.show();
                (alert.getButton(AlertDialog.BUTTON_NEUTRAL)).setTextColor(Color.RED);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(ClientNote r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    /**
     * Adds each note through add, so one insertion notification fires per note; the parameter
     * hides the field of the same name.
     */
    public void addAll(List<ClientNote> notesList) {
        for (ClientNote client : notesList) {
            add(client);
        }
    }

    /**
     * Uses indexOf, so the first equal note is removed; a note not in the list is ignored.
     */
    public void remove(ClientNote city) {
        int position = notesList.indexOf(city);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the list from the front, one removal notification per note.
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
     * Appends an empty ClientNote as a placeholder last row.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new ClientNote());
    }

    /**
     * Drops the last row whatever it holds, so call it only after addLoadingFooter; on an empty
     * list getItem(-1) throws.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = notesList.size() - 1;
        ClientNote item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public ClientNote getItem(int position) {
        return notesList.get(position);
    }


    /**
     * Row implementation model (View)
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;
        public TextView note_date;
        public TextView note_hour;
        public TextView note_user;
        public TextView note_content;


        /**
         * Looks up each child view once so binding can reuse them; the clickable area is the view
         * with id cardview, not the whole row.
         */
        public NoteViewHolder(View v) {
            super(v);
            _view = v;
            _cardView = v.findViewById(R.id.cardview);
            note_content = (TextView) v.findViewById(R.id.note_content);
            note_date = (TextView) v.findViewById(R.id.note_date);
            note_hour = (TextView) v.findViewById(R.id.note_hour);
            note_user = (TextView) v.findViewById(R.id.note_user);
        }
    }
}
