/*
 * Shows a list of DiscountItem rows in a RecyclerView and sends a tapped row back to
 * Products_DiscountsActivity.editDiscount. The adapter reads and changes the very list passed to
 * its constructor. The add and remove helpers therefore edit the caller's list, and each one
 * raises the matching insert or remove notice at the affected position.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.DiscountItem;
import mx.garnevan.pos.Activities.Products.Products_DiscountsActivity;
import mx.garnevan.pos.R;

public class ProductDiscountAdapter extends RecyclerView.Adapter<ProductDiscountAdapter.DiscountViewHolder> {

    /**
     * Backing list shared with the caller. getItemCount treats null as empty, but add and remove
     * need a non-null list.
     */
    private List<DiscountItem> notesList;

    private Products_DiscountsActivity activity;
    public String TAG = "ProductDiscountAdapter";

    public class DiscountViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView discount_quantity;
        public TextView discount_price;
        public CardView cardView;

        public DiscountViewHolder(View view) {
            super(view);
            _view = view;
            discount_quantity = (TextView) view.findViewById(R.id.discount_quantity);
            discount_price = (TextView) view.findViewById(R.id.discount_price);
            cardView = (CardView) view.findViewById(R.id.cardview);
        }

    }

    public ProductDiscountAdapter(List<DiscountItem> notesList, Products_DiscountsActivity activity) {
        this.notesList = notesList;
        this.activity = activity;
    }


    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fproducts_discounts_adapter, parent, false);
        return new DiscountViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {

        final DiscountItem action = notesList.get(position);
        // Quantity and percentage share one label, so a quantity of 3 with a discount of 10 reads
        // "3 = 10%".
        holder.discount_quantity.setText(action.getQuantity() + " = " + action.getDiscount() + "%");
        holder.discount_price.setText(action.getPrice());

        // The listener is rebuilt on each bind, so a recycled row edits the item now bound to it,
        // not the one it showed before.
        holder._view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editDiscount(action);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    /*
    Helpers
    _________________________________________________________________________________________________
     */


    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void add(DiscountItem mc) {
        notesList.add(mc);
        // The item was appended, so its position is the last index, size minus one.
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<DiscountItem> mcList) {
        for (DiscountItem mc : mcList) {
            add(mc);
        }
    }

    public void remove(DiscountItem city) {
        // indexOf matches by equals, so only the first equal item is removed. An item not in the
        // list leaves both the list and the view unchanged.
        int position = notesList.indexOf(city);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public List<DiscountItem> getList() {
        return notesList;
    }

    public DiscountItem getItem(int position) {
        return notesList.get(position);
    }

}
