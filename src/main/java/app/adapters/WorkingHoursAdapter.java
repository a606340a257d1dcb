/*
 * Lists working hours, one card per entry showing the weekday name and the start and end times,
 * and reports a tapped entry's id to Settings_workinghours_edit.addWorkingHour. The weekday label
 * comes from the entry's day number, and the times appear exactly as the model returns them. The
 * given list is used in place and changed only through add, addAll, remove and clear, each firing
 * item-level notifications; this adapter has no loading footer methods.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.WorkingHour;
import mx.garnevan.pos.Activities.Settings.Settings_workinghours_edit;
import mx.garnevan.pos.R;

public class WorkingHoursAdapter extends RecyclerView.Adapter<WorkingHoursAdapter.WorkingHoursViewHolder> {

    private List<WorkingHour> notesList;
    private boolean isLoadingAdded = false;
    private Settings_workinghours_edit _activity;

    public WorkingHoursAdapter(List<WorkingHour> notesList, Settings_workinghours_edit _activity) {
        this.notesList = notesList;
        this._activity = _activity;
    }

    @Override
    public WorkingHoursViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsettings_workinghours_edit_adapter,
                parent, false);
        return new WorkingHoursViewHolder(_view);
    }

    @Override
    public void onBindViewHolder(WorkingHoursViewHolder holder, int position) {
        final WorkingHour action = notesList.get(position);
        holder.hour_start.setText(action.getHour_start());
        holder.hour_end.setText(action.getHour_end());

        // Day numbers map 1 to LUNES through 7 to DOMINGO, Monday first; any other value sets no
        // text, so a reused card keeps the label it showed before.
        switch (action.getDay_number()) {
            case 1:
                holder.day_number.setText("LUNES");
                break;
            case 2:
                holder.day_number.setText("MARTES");
                break;
            case 3:
                holder.day_number.setText("MIÉRCOLES");
                break;
            case 4:
                holder.day_number.setText("JUEVES");
                break;
            case 5:
                holder.day_number.setText("VIERNES");
                break;
            case 6:
                holder.day_number.setText("SÁBADO");
                break;
            case 7:
                holder.day_number.setText("DOMINGO");
                break;
        }

        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity receives only the entry's id, not the WorkingHour object.
                _activity.addWorkingHour(action.getId());
            }
        });
    }


    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(WorkingHour r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<WorkingHour> moveResults) {
        // Each element goes through add, so every hour gets its own insert notification.
        for (WorkingHour result : moveResults) {
            add(result);
        }
    }

    public void remove(WorkingHour r) {
        // Uses the first element equal to r; -1 means not found, and nothing is removed or
        // notified.
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Empties the list front to back with one removal notification per row.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public WorkingHour getItem(int position) {
        return notesList.get(position);
    }

    public class WorkingHoursViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;

        public TextView day_number;
        public TextView hour_start;
        public TextView hour_end;

        public WorkingHoursViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            _cardView = _view.findViewById(R.id.cardview);

            day_number = itemView.findViewById(R.id.day_number);
            hour_start = itemView.findViewById(R.id.hour_start);
            hour_end = itemView.findViewById(R.id.hour_end);
        }
    }

}
