/*
 * Shows clients in a RecyclerView so one can be picked for a sale, backed by a list the caller
 * supplies and this adapter edits in place. Each row shows the name, a sale count with singular or
 * plural wording, the average purchase, an avatar, a credit button and a credit amount. Tapping a
 * row passes the client's id and name to the hosting Sell_ClientSelect through selectClient. The
 * add and remove methods change the shared list and then send the matching per-item notification.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.models.Client;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Sell.Sell_ClientSelect;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

public class ClientListAdapter extends RecyclerView.Adapter<ClientListAdapter.ClientViewHolder> {

    /**
     * Kept as the reference the caller passed, so both sides see the same changes; getItemCount
     * treats null as empty, but add and remove need a non-null list.
     */
    private List<Client> clientList;
    private Sell_ClientSelect activity;
    private boolean isLoadingAdded = false;

    /**
     * Clients list
     * @param clientList List&lt;Client&gt; List of app.models.Client to display
     * @param activity Sell_ClientSelect That instantiate this adapter
     */
    public ClientListAdapter(List<Client> clientList, Sell_ClientSelect activity) {
        this.clientList = clientList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fclients_list_adapter, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        // Holders are reused for different clients, so every view property below is set on both
        // branches; otherwise a view hidden for one client would stay hidden for the next.
        Client action = clientList.get(position);
        holder.title.setText(action.getName());

        // Text for sells
        String text_ventas = action.getCantVentas() + " " + holder._view.getContext().getString(R.string.client_sell_cant_plur);
        if (action.getCantVentas() == 1) {
            action.getCantVentas();
            text_ventas = action.getCantVentas() + " " + holder._view.getContext().getString(R.string.client_sell_cant_sing);
        }
        holder.cantPurch.setText(text_ventas);

        // Prom sells
        holder.promPurch.setText(action.getPromVentas());

        // Load image
        byte[] data = action.getImg();
        // Null or empty image bytes fall back to the generic user icon; bytes BitmapFactory cannot
        // decode give a null bitmap and a blank avatar.
        if (data != null && data.length > 0) {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
            Bitmap theImage = BitmapFactory.decodeStream(imageStream);
            holder.img.setImageBitmap(theImage);
        } else {
            holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_user));
        }

        // The listener captures the client bound at this moment and is replaced on every rebind,
        // so a tap reports the row's current client.
        holder._view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.selectClient(String.valueOf(action.getId()), action.getName());
            }
        });

        // Only a flag of exactly 1 shows the credit button; any other value hides it.
        if(action.getHasCredit() == 1){
            holder.action.setVisibility(View.VISIBLE);
        }else{
            holder.action.setVisibility(View.GONE);
        }

        // Zero or negative credit hides the amount; a positive one is formatted as money.
        if(action.getCredit() > 0){
            holder.credit.setText(AppUtils.getMoneyFormat(String.valueOf(action.getCredit()),holder._view.getContext()));
            holder.credit.setVisibility(View.VISIBLE);
        }else{
            holder.credit.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return clientList == null ? 0 : clientList.size();
    }

    public void add(Client r) {
        clientList.add(r);
        notifyItemInserted(clientList.size() - 1);
    }

    public void addAll(List<Client> clientList) {
        for (Client client : clientList) {
            add(client);
        }
    }

    /**
     * Uses indexOf, so the first equal client is removed; a client not in the list is ignored
     * without a notification.
     */
    public void remove(Client city) {
        int position = clientList.indexOf(city);
        if (position > -1) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes rows one at a time from the front, sending one removal notification per row.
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

    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Client());
    }

    /**
     * Removes whatever row is last, so call it only after addLoadingFooter; on an empty list
     * getItem(-1) throws.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = clientList.size() - 1;
        Client item = getItem(position);

        if (item != null) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Client getItem(int position) {
        return clientList.get(position);
    }


    /**
     * Row implementation model (View)
     */
    public class ClientViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView title;
        public TextView cantPurch;
        public TextView promPurch;
        public ImageButton action;
        public TextView credit;
        public CircleImageView img;

        public ClientViewHolder(View v) {
            super(v);
            _view = v;
            title = (TextView) v.findViewById(R.id.nav_title);
            cantPurch = (TextView) v.findViewById(R.id.nav_cant_purch);
            promPurch = (TextView) v.findViewById(R.id.nav_prom_purch);
            action = (ImageButton) v.findViewById(R.id.nav_action);
            credit = (TextView) v.findViewById(R.id.nav_credit);
            img = (CircleImageView) v.findViewById(R.id.list_avatar);
        }
    }
}
