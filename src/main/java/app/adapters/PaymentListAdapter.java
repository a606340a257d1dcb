/*
 * Lists the payments of a sale paid in several parts, each row showing the payment type, a
 * money-formatted total and a locale-formatted date. Tapping a row calls editPayment on the owning
 * Sell_PaymentMultiple with that row's list index. The list passed in is edited in place by add,
 * addAll, remove and clear, each change followed by a per-item notification.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Payment;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Sell.Sell_PaymentMultiple;
import mx.garnevan.pos.R;

public class PaymentListAdapter extends RecyclerView.Adapter<PaymentListAdapter.PaymentViewHolder> {

    /**
     * Kept as the reference the caller passed, so the owner sees every change made here;
     * getItemCount treats null as empty.
     */
    private List<Payment> notesList;
    private Sell_PaymentMultiple fragment;
    private boolean isLoadingAdded = false;

    public PaymentListAdapter(List<Payment> notesList, Sell_PaymentMultiple fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_payment_multiple_adapter, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
        final Payment action = notesList.get(position);

        // Type
        holder.payment_type.setText(action.getType());

        // Total
        holder.payment_total.setText(AppUtils.getMoneyFormat(String.valueOf(action.getTotal()), holder._view.getContext()));

        // Date
        holder.payment_date.setText(AppUtils.getLocale(action.getDb_date()));

        // Passes the row's current list index at click time, not a payment id.
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than captured at bind, so the index stays right after
                // rows above it are added or removed; NO_POSITION, which appears while the row is
                // being removed or before layout catches up, is skipped so editPayment never
                // receives -1.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    fragment.editPayment(current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(Payment r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    /**
     * Adds each payment through add, so one insertion notification fires per payment; the
     * parameter hides the field of the same name.
     */
    public void addAll(List<Payment> notesList) {
        for (Payment result : notesList) {
            add(result);
        }
    }

    /**
     * Removes from the front one at a time, each through remove's indexOf lookup and its own
     * notification.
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

    public Payment getItem(int position) {
        return notesList.get(position);
    }

    /**
     * Removes the first payment equal to the argument; one not in the list changes nothing.
     */
    public void remove(Payment payment) {
        int position = notesList.indexOf(payment);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }


    /**
     * Row implementation model (View)
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;
        public TextView payment_date;
        public TextView payment_type;
        public TextView payment_total;

        public PaymentViewHolder(View v) {
            super(v);
            _view = v;
            _cardView = v.findViewById(R.id.cardview);
            payment_type = (TextView) v.findViewById(R.id.payment_type);
            payment_total = (TextView) v.findViewById(R.id.payment_total);
            payment_date = (TextView) v.findViewById(R.id.payment_date);

        }
    }
}
