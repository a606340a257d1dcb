/*
 * Shows a fixed list of five payment-type rows for a cash closing, each with an icon, a localized
 * label and the amount found for that type in the detail list. The row count and order come from
 * the types array, not from the detail list. onBindViewHolder maps each position to a type and
 * asks getAmmount for the matching CashClosingDetail. The helpers add, addAll, remove and clear
 * edit the detail list and call notifyDataSetChanged, so every row is rebound with the new
 * amounts.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.CashClosingDetail;
import app.util.AppUtils;
import mx.garnevan.pos.R;

public class CashClosingAdapter extends RecyclerView.Adapter<CashClosingAdapter.CashClosingHolder> {
    private List<CashClosingDetail> details;
    private boolean isLoadingAdded = false;
    /**
     * Sets the order of the rows. Each name also forms resource names: for "card", the drawable
     * ic_card and the string payment_card must exist.
     */
    public String types[] = {"cash", "card", "credit", "other", "refund"};
    public Context context;

    public CashClosingAdapter(Context context, List<CashClosingDetail> details) {
        this.details = details;
        this.context = context;
    }

    @Override
    public CashClosingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftransactions_cashclosing_list_adapter, parent, false);

        return new CashClosingHolder(itemView);
    }


    @Override
    public void onBindViewHolder(CashClosingHolder holder, int position) {

        // Resources are looked up by name at bind time. getIdentifier returns 0 when a name is
        // missing, and getDrawable or getString then throws.
        int imageRes = context.getResources().getIdentifier("ic_" + types[position], "drawable", context.getPackageName());
        holder.image.setImageDrawable(context.getDrawable(imageRes));
        int stringRes = context.getResources().getIdentifier("payment_" + types[position], "string", context.getPackageName());
        holder.type.setText(context.getString(stringRes));
        holder.ammount.setText(getAmmount(types[position], holder._view.getContext()));

        // Colors are set in both branches because a recycled holder keeps the tint and text color
        // of the row it showed before. Refund rows use colorDanger and all other rows use
        // textDark.
        if(types[position].equals("refund")) {
            holder.ammount.setTextColor(ContextCompat.getColor(context, R.color.colorDanger));
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.colorDanger));

            holder.image.setColorFilter(ContextCompat.getColor(context, R.color.colorDanger), android.graphics.PorterDuff.Mode.SRC_IN);
        }else{
            holder.ammount.setTextColor(ContextCompat.getColor(context, R.color.textDark));
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.textDark));

            holder.image.setColorFilter(ContextCompat.getColor(context, R.color.textDark), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public int getItemCount() {
        return types.length;
    }

    public class CashClosingHolder extends RecyclerView.ViewHolder {

        public View _view;
        public TextView type, ammount;
        public ImageView image;

        public CashClosingHolder(View view) {
            super(view);
            _view = view;
            type = (TextView) view.findViewById(R.id.type_text);
            ammount = (TextView) view.findViewById(R.id.ammount);
            image = (ImageView) view.findViewById(R.id.type_image);
        }
    }

    public CashClosingDetail getItem(int position) {
        return details.get(position);
    }


    /**
     * Agrega elemento al final de la lista
     *
     * @param r
     */
    public void add(CashClosingDetail r) {
        details.add(r);
        notifyDataSetChanged();
    }

    /**
     * Agrega una lista al final
     *
     * @param moveResults
     */
    public void addAll(List<CashClosingDetail> moveResults) {
        for (CashClosingDetail result : moveResults) {
            add(result);
        }
    }

    /**
     * Elimina todos los elementos de la lista
     */
    public void clear() {
        isLoadingAdded = false;
        // Removes the head repeatedly. Each remove finds it with indexOf, which returns 0 here,
        // and triggers a full refresh, so clearing n details rebinds the rows n times.
        while (!details.isEmpty()) {
            remove(getItem(0));
        }
    }
    /*
    Helpers

     */

    /**
     * Determina si lista esta vacia
     *
     * @return booleano de si esta vacia o no
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Remueve un item de la lista
     *
     * @param r
     */
    public void remove(CashClosingDetail r) {
        // indexOf matches by equals, so with duplicates the first equal detail is removed. A
        // detail not in the list is ignored and nothing is notified.
        int position = details.indexOf(r);
        if (position > -1) {
            details.remove(position);
            notifyDataSetChanged();
        }
    }

    /*
    Obtiene el monto del tipo dado; si no existe se devuelve 0 con formato de dinero
     */
    public String getAmmount(String t, Context con) {
        // This is a linear scan where the first detail whose type equals t wins, so a second
        // detail of the same type is never shown.
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i).getType().equals(t)) {
                return details.get(i).getAmmount();
            }
        }
        return AppUtils.getMoneyFormat("0",con);
    }

    /**
     * Reemplaza la lista de elementos
     * @param newDetails
     */
    public void setItems(List<CashClosingDetail> newDetails){
        // Swaps the list reference without notifying, so the caller must call notifyDataSetChanged
        // for the rows to show the new amounts.
        this.details = newDetails;
    }


}
