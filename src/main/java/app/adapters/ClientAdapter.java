/*
 * Renders the client list and opens the client editor for a tapped row. Each row shows name, sale
 * count, average, avatar, credit amount and a credit action button. onBindViewHolder derives each
 * visible field from the Client and sets every optional view in both branches, so a recycled row
 * never keeps the previous client's avatar, button or credit. The list helpers change the given
 * list in place and send item-level notifications, and the loading footer is an empty Client added
 * at the end and removed from the end.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.models.Client;
import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;
import app.util.AppUtils;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientViewHolder> {

    private List<Client> clientList;
    private boolean isLoadingAdded = false;

    public ClientAdapter(List<Client> clientList) {
        this.clientList = clientList;
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fclients_list_adapter, parent,
                false);
        return new ClientViewHolder(_view);
    }

    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        final Client action = clientList.get(position);
        holder.title.setText(action.getName());

        // Starts with the plural label and switches to the singular only when the count is exactly
        // 1; for example, 3 gives "3 " plus the plural string.
        String cant_sales = action.getCantVentas() + " " + holder._view.getContext().getString(R.string.client_sell_cant_plur);
        if (action.getCantVentas() == 1) {
            cant_sales = action.getCantVentas() + " " + holder._view.getContext().getString(R.string.client_sell_cant_sing);
        }

        holder.cantPurch.setText(cant_sales);
        holder.promPurch.setText(action.getPromVentas());

        byte[] outImage = action.getImg();
        // Stored image bytes are decoded into a bitmap, and null or zero-length data falls back to
        // the default user icon. BitmapFactory returns null for bytes it cannot decode, which
        // leaves the avatar empty.
        if (outImage != null && outImage.length > 0) {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(outImage);
            Bitmap theImage = BitmapFactory.decodeStream(imageStream);

            holder.img.setImageBitmap(theImage);
        } else {
            holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_user));
        }

        holder._view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's context serves both for the intent and, cast to Activity, as the
                // activity the editor starts from, so the list must be shown inside an Activity;
                // the client id travels in the client_id extra.
                Intent intent = new Intent(holder._view.getContext(), Clients_EditActivity.class);
                intent.putExtra("client_id", action.getId());
                ((Activity) holder._view.getContext()).startActivityForResult(intent, 100);
            }
        });

        // Only a flag of exactly 1 shows the action button; any other value hides it with GONE so
        // it takes no space.
        if(action.getHasCredit() == 1) {
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.GONE);
        }

        // Credit shows only when strictly positive, formatted by AppUtils.getMoneyFormat from its
        // string form; zero or a negative value hides the field.
        if (action.getCredit() > 0) {
            holder.credit.setText(AppUtils.getMoneyFormat(String.valueOf(action.getCredit()), holder._view.getContext()));
            holder.credit.setVisibility(View.VISIBLE);
        } else {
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

    public void addAll(List<Client> moveResults) {
        for (Client result : moveResults) {
            add(result);
        }
    }

    public void remove(Client r) {
        // Finds the first element equal to r; when it is absent, indexOf returns -1 and the list
        // is left as it was.
        int position = clientList.indexOf(r);
        if (position > -1) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Empties the list from the front, one notifyItemRemoved(0) per row.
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

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // The footer is assumed to be the last row; an empty list gives position -1 and getItem
        // throws.
        int position = clientList.size() - 1;
        Client result = getItem(position);

        if (result != null) {
            clientList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Client getItem(int position) {
        return clientList.get(position);
    }

    public class ClientViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView title;
        public TextView cantPurch;
        public TextView promPurch;
        public ImageButton action;
        public TextView credit;
        public CircleImageView img;

        public ClientViewHolder(View view) {
            super(view);
            _view = view;
            title = view.findViewById(R.id.nav_title);
            cantPurch = view.findViewById(R.id.nav_cant_purch);
            promPurch = view.findViewById(R.id.nav_prom_purch);
            action = view.findViewById(R.id.nav_action);
            credit = view.findViewById(R.id.nav_credit);
            img = (CircleImageView) view.findViewById(R.id.list_avatar);
        }
    }

}
