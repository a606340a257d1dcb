/*
 * Shows the sales history in a RecyclerView, one TransactionItem per row, and opens a detail
 * screen when a row with an id is tapped. onBindViewHolder builds each row from its item: an
 * optional date header with the day total and sale count, a title whose look shows cancellation,
 * and a payment icon. It also sets a client or note line and a card color from the done state.
 * Rows with filter type "5" show no amount and open Transactions_cashclosing_print, while other
 * rows open Transactions_ticket. The helper methods change the list in place with per-item
 * notifications.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.TransactionItem;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing_print;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.R;

/**
 * Adapter para lista de historial de ventas.
 */

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionHolder> {
    private List<TransactionItem> clientList;
    private boolean isLoadingAdded = false;


    public TransactionAdapter(List<TransactionItem> clientsList) {
        this.clientList = clientsList;

    }

    @Override
    public TransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftransactions_adapter, parent, false);

        return new TransactionHolder(itemView);
    }


    @Override
    public void onBindViewHolder(TransactionHolder holder, int position) {
        final TransactionItem action;
        action = clientList.get(position);

        // The header group with the date, total and sale count is shown only on rows whose date is
        // non-empty. Other rows hide it.
        holder.transaction_date.setText(action.getDate());
        holder.transaction_total.setText(AppUtils.getMoneyFormat(String.valueOf(action.getTotalDate()), holder._view.getContext()));
        holder.nav_type.setText(action.getDetail());

        if (action.getDetail().equals("")) {
            holder.nav_type.setVisibility(View.GONE);
        } else {
            holder.nav_type.setVisibility(View.VISIBLE);
        }
        holder.transaction_sales.setText(String.valueOf(action.getSalesDate()));

        if (action.getDate().equals("")) {
            holder.transaction_group.setVisibility(View.GONE);
        } else {
            holder.transaction_group.setVisibility(View.VISIBLE);
        }

        //Si el ticket esta cancelado pinta las letras puestas
        if (!action.getCancelled() || action.getId().equals("")) {
            // A row is drawn red and struck through only when getCancelled is true and the id is
            // non-empty. This branch clears the strike flag with & ~ because a recycled holder
            // keeps the paint flags of its previous row.
            holder.title.setTextColor(Color.parseColor("#888888"));
            holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }else{
            holder.title.setTextColor(Color.RED);
            holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        Log.e("PAYMENT_TYPE", ":" + action.getPayment_type());
        // ic_cash is the fallback, so any payment type not among the four cases below keeps the
        // cash icon.
        int res = R.drawable.ic_cash;
        switch (action.getPayment_type()) {
            case "payment_card":
                res = R.drawable.ic_card;
                break;
            case "payment_multiple":
                res = R.drawable.ic_multiple;
                break;
            case "payment_credit":
                res = R.drawable.ic_credit;
                break;
            case "payment_other":
                res = R.drawable.ic_other;
                break;
        }
        holder.nav_prom_payment.setImageResource(res);

        // Type "5" rows get a blank title and a bold hour, while other rows show the total.
        // Typeface.create derives the normal variant of the current face, which removes bold left
        // by a recycled type "5" row. Passing the current face with NORMAL to setTypeface would
        // keep it bold.
        if (action.getFilter_type().equals("5")) {
            holder.title.setText("");
            holder.cantPurch.setTypeface(holder.cantPurch.getTypeface(), Typeface.BOLD);
        } else {
            holder.title.setText(AppUtils.getMoneyFormat(String.valueOf(action.getTotal()), holder._view.getContext()));
            holder.cantPurch.setTypeface(Typeface.create(holder.cantPurch.getTypeface(), Typeface.NORMAL));
        }
        holder.cantPurch.setText(action.getHour());
        //Si se tiene la persona guardada en la nota
        if (action.getClient().equals("")) {
            // Without a client, the note (or an empty string) fills the line and the client icon
            // is made INVISIBLE. With a client, its name replaces the note and the icon shows.
            if (!action.getNote().equals("")) {
                holder.promPurch.setText(action.getNote());
            } else {
                holder.promPurch.setText("");
            }
            holder.nav_prom_img.setVisibility(View.INVISIBLE);
        } else {
            holder.promPurch.setText(action.getClient());
            holder.nav_prom_img.setVisibility(View.VISIBLE);
        }

        // A done value of "1" gives bgLight, "2" gives bgGray, and any other value, including
        // empty, gives the fixed color #f8d7da.
        if (action.getDone().equals("1")) {
            holder.cardview.setCardBackgroundColor(ContextCompat.getColor(holder._view.getContext(), R.color.bgLight));
        } else if (action.getDone().equals("2")) {
            holder.cardview.setCardBackgroundColor(ContextCompat.getColor(holder._view.getContext(), R.color.bgGray));
        } else {
            holder.cardview.setCardBackgroundColor(Color.parseColor("#f8d7da"));
        }


        //Si el filtro es CierrCaja abre la vista de CierreCaja
        if (action.getFilter_type().equals("5")) {
            // Both listeners ignore taps on rows with an empty id. They start the screen with
            // startActivityForResult and AppUtils.request_transaction_filter, so the hosting
            // Activity gets the result in onActivityResult; the cast requires the context to be
            // that Activity.
            holder._view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!action.getId().equals("")) {
                        Intent intent = new Intent(holder._view.getContext(), Transactions_cashclosing_print.class);
                        intent.putExtra("cashclosing_id", action.getId());
                        ((Activity) holder._view.getContext()).startActivityForResult(intent, AppUtils.request_transaction_filter);
                    }
                }
            });
        } else {
            holder._view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!action.getId().equals("")) {
                        Intent intent = new Intent(holder._view.getContext(), Transactions_ticket.class);
                        intent.putExtra("ticket_id", action.getId());
                        ((Activity) holder._view.getContext()).startActivityForResult(intent, AppUtils.request_transaction_filter);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return clientList == null ? 0 : clientList.size();
    }

    /*
   Helpers
   _________________________________________________________________________________________________
    */

    public void add(TransactionItem r) {
        // Appends and notifies only the new last index. This needs a non-null list, though
        // getItemCount treats null as zero.
        clientList.add(r);
        notifyItemInserted(clientList.size() - 1);
    }

    public void addAll(List<TransactionItem> moveResults) {
        for (TransactionItem result : moveResults) {
            add(result);
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The loading footer is a new TransactionItem appended and bound like any other row, so
        // binding reads its fields as it does for a real item.
        add(new TransactionItem());
    }

    public void clear() {
        isLoadingAdded = false;
        // Removes the head repeatedly, notifying each removal, until the list is empty.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public TransactionItem getItem(int position) {
        return clientList.get(position);
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void remove(TransactionItem r) {
        // indexOf matches by equals. An item not in the list is left alone and nothing is
        // notified.
        int position = clientList.indexOf(r);
        if (position > -1) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Drops the last item whatever it is. With an empty list, position is -1 and getItem
        // throws IndexOutOfBoundsException.
        int position = clientList.size() - 1;
        TransactionItem item = getItem(position);

        if (item != null) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public class TransactionHolder extends RecyclerView.ViewHolder {

        public View _view;
        public TextView transaction_date;
        public TextView transaction_total;
        public TextView transaction_sales;
        public LinearLayout transaction_group;
        public CardView cardview;
        public TextView title;
        public TextView nav_type;
        public TextView cantPurch;
        public TextView promPurch;
        public TextView nav_anticipo;
        public ImageView nav_prom_payment;
        public ImageView nav_prom_img;

        public TransactionHolder(View view) {
            super(view);
            _view = view;
            cardview = (CardView) view.findViewById(R.id.cardview);
            title = (TextView) view.findViewById(R.id.nav_title);
            transaction_date = (TextView) view.findViewById(R.id.transaction_date);
            transaction_total = (TextView) view.findViewById(R.id.transaction_total);
            cantPurch = (TextView) view.findViewById(R.id.nav_cant_purch);
            promPurch = (TextView) view.findViewById(R.id.nav_prom_purch);
            transaction_group = (LinearLayout) view.findViewById(R.id.transaction_group);
            nav_prom_payment = (ImageView) view.findViewById(R.id.nav_prom_payment);
            nav_prom_img = (ImageView) view.findViewById(R.id.nav_prom_img);
            transaction_sales = (TextView) view.findViewById(R.id.transaction_sales);
            nav_type = (TextView) view.findViewById(R.id.nav_type);
        }
    }

}
