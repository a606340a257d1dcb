/*
 * Lists a client's credit movements in a RecyclerView, one card per ClientCreditItem. An item with
 * a null or empty id is drawn in the right-hand card and is not clickable. An item with an id is
 * drawn in the left-hand card, and a tap opens Transactions_ticket with that id as ticket_id. The
 * helper methods edit the same list the adapter reads and send per-item notifications, so single
 * inserts and removals are reported individually.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.ClientCreditItem;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.R;

public class ClientCreditAdapter extends RecyclerView.Adapter<ClientCreditAdapter.ClientCreditHolder> {
    private List<ClientCreditItem> clientList;
    private boolean isLoadingAdded = false;


    public ClientCreditAdapter(List<ClientCreditItem> clientsList) {
        this.clientList = clientsList;

    }

    @Override
    public ClientCreditAdapter.ClientCreditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fclients_edit_credit_adapter, parent, false);

        return new ClientCreditAdapter.ClientCreditHolder(itemView);
    }


    @Override
    public void onBindViewHolder(ClientCreditAdapter.ClientCreditHolder holder, int position) {
        final ClientCreditItem action;
        action = clientList.get(position);

        holder.transaction_date.setText(action.getDate());

        // The date label is hidden when empty, so only rows that carry a date show it. Visibility
        // is set both ways because holders are recycled.
        if (action.getDate().equals("")) {
            holder.transaction_date.setVisibility(View.GONE);
        } else {
            holder.transaction_date.setVisibility(View.VISIBLE);
        }

        // Every row holds both cards and exactly one is shown, chosen by whether the item has an
        // id.
        if (action.getId() == null || action.getId().equals("")) {
            // A recycled view may still carry the click listener of a ticket row
            holder._view.setOnClickListener(null);
            holder.nav_total_right.setText(AppUtils.getMoneyFormat(String.valueOf(action.getTotal()), holder._view.getContext()));
            holder.nav_hour_right.setText(action.getHour());
            holder.cardview_right.setVisibility(View.VISIBLE);
            holder.cardview_left.setVisibility(View.GONE);
        } else {
            holder.nav_total_left.setText(AppUtils.getMoneyFormat(String.valueOf(action.getTotal()), holder._view.getContext()));
            holder.nav_hour_left.setText(action.getHour());
            holder.cardview_right.setVisibility(View.GONE);
            holder.cardview_left.setVisibility(View.VISIBLE);


            holder._view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casting the context to Activity requires the RecyclerView to sit in an
                    // Activity. Because action is final, the listener opens the ticket of the row
                    // bound here.
                    Intent intent = new Intent(holder._view.getContext(), Transactions_ticket.class);
                    intent.putExtra("ticket_id", action.getId());
                    ((Activity) holder._view.getContext()).startActivity(intent);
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

    public void add(ClientCreditItem r) {
        clientList.add(r);
        // Notifies only the new last position. The list must be non-null here, unlike
        // getItemCount, which treats null as empty.
        notifyItemInserted(clientList.size() - 1);
    }

    public void addAll(List<ClientCreditItem> moveResults) {
        for (ClientCreditItem result : moveResults) {
            add(result);
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The footer is an ordinary new ClientCreditItem appended to the list and bound like any
        // other row.
        add(new ClientCreditItem());
    }

    public void clear() {
        isLoadingAdded = false;
        // Each pass removes the item at index 0 and notifies its removal, until the list is empty.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public ClientCreditItem getItem(int position) {
        return clientList.get(position);
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void remove(ClientCreditItem r) {
        // indexOf uses equals. An item not in the list is skipped without any notification.
        int position = clientList.indexOf(r);
        if (position > -1) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Removes whatever item is last, footer or not. On an empty list, position is -1 and
        // getItem throws IndexOutOfBoundsException.
        int position = clientList.size() - 1;
        ClientCreditItem item = getItem(position);

        if (item != null) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public class ClientCreditHolder extends RecyclerView.ViewHolder {

        public View _view;
        public TextView transaction_date;
        public CardView cardview_left;
        public CardView cardview_right;
        public TextView nav_total_left;
        public TextView nav_total_right;
        public TextView nav_hour_left;
        public TextView nav_hour_right;

        public ClientCreditHolder(View view) {
            super(view);
            _view = view;
            transaction_date = (TextView) view.findViewById(R.id.transaction_date);
            cardview_left = (CardView) view.findViewById(R.id.cardview_left);
            cardview_right = (CardView) view.findViewById(R.id.cardview_right);
            nav_total_left = (TextView) view.findViewById(R.id.nav_total_left);
            nav_total_right = (TextView) view.findViewById(R.id.nav_total_right);
            nav_hour_left = (TextView) view.findViewById(R.id.nav_hour_left);
            nav_hour_right = (TextView) view.findViewById(R.id.nav_hour_right);
        }
    }
}
