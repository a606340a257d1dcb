/*
 * Binds a list of Product2 items to cart rows that show quantity, name, a struck-out base price,
 * the discounted unit price and a line total, and it hands row taps to whichever host was
 * supplied. The constructor keeps the caller's list by reference, and add, addAll, clear and the
 * remove methods change that same list in place. Every mutator except remove(int) pairs its change
 * with a notifyItem call so RecyclerView updates the row. A tap goes to the SellFragment when one
 * was given, and otherwise to the Tickets_ticket activity, so one adapter serves both screens.
 */
package app.adapters;

import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.fragments.SellFragment;
import app.models.Product2;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;
import mx.garnevan.pos.R;

public class SellProductAdapter extends RecyclerView.Adapter<SellProductAdapter.SellProductViewHolder> {
    public String last_category = "";
    private List<Product2> notesList;
    private SellFragment fragment;
    private Tickets_ticket activity;
    /**
     * Set true by addLoadingFooter and set back to false by clear and removeLoadingFooter.
     */
    private boolean isLoadingAdded = false;

    /**
     * The list is shared with the caller rather than copied, and either host may be null, because
     * the click handler checks for null before using each one.
     */
    public SellProductAdapter(List<Product2> notesList, SellFragment fragment, Tickets_ticket activity) {
        this.notesList = notesList;
        this.fragment = fragment;
        this.activity = activity;
        this.last_category = "";
    }

    @Override
    public SellProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_cart_adapter, parent, false);
        return new SellProductViewHolder(itemView);
    }

    public void add(Product2 item) {
        notesList.add(item);
        // The item was appended, so it sits at the last index: a list of 3 grows to 4 and index 3
        // is announced.
        notifyItemInserted(notesList.size() - 1);
    }

    /**
     * Each item is announced as its own single insert, not as one range insert.
     */
    public void addAll(List<Product2> moveResults) {
        for (Product2 result : moveResults) {
            add(result);
        }
    }

    /**
     * The footer is a blank Product2 put in the last slot; removeLoadingFooter later drops
     * whatever is last, so nothing else should be appended while the footer is present.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Product2());
    }

    /**
     * Removes element 0 until the list is empty, and each step sends its own removal notice at
     * position 0; with a null list the count is 0 and the loop never runs.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public Product2 getItem(int position) {
        return notesList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return notesList == null ? 0 : notesList.size();
    }

    /**
     * Returns the live list, so edits made through it are not announced to RecyclerView.
     */
    public List<Product2> getItems() {
        return notesList;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * indexOf finds the first element equal to the argument; an item not in the list leaves the
     * list and the view unchanged.
     */
    public void remove(Product2 r) {
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Expects a non-empty list, because it always targets the last index and only skips the
     * removal when that slot holds null.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;
        int position = notesList.size() - 1;
        Product2 item = getItem(position);
        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Drops the element without notifying, so the caller must refresh the view itself.
     */
    public void remove(int position) {
        notesList.remove(position);
    }

    @Override
    public void onBindViewHolder(SellProductViewHolder holder, final int position) {
        final Product2 m = notesList.get(position);
        // For unit 1 the quantity is rounded to a whole number, so 2.6 shows as 3; other units
        // show the raw value, such as 1.25.
        if (m.getUnit() == 1) {
            holder.sell_product_quantity.setText(String.valueOf(Math.round(m.getQuantity())));
        } else {
            holder.sell_product_quantity.setText(String.valueOf(m.getQuantity()));
        }

        holder.sell_product_name.setText(m.getName());

        Log.e("Price_with_discount", m.getName() + " (" + m.getDiscount() + "%) = " + m.getPrice() + " > " + m.getPriceWithDiscount());

        // The base price shows only when the discount lowers it: a price of 100 with a discounted
        // price of 90 shows 100 above 90. Otherwise the text is cleared so that a recycled row
        // does not keep an old price.
        if (m.getPrice() > m.getPriceWithDiscount()) {
            holder.sell_product_priceafterDiscount.setText(AppUtils.getMoneyFormat((String.valueOf(m.getPrice())), holder._view.getContext()));
        } else {
            holder.sell_product_priceafterDiscount.setText("");

        }
        // The strike-through flag is ORed onto the current flags on every bind, and on cleared
        // text it has no visible effect.
        holder.sell_product_priceafterDiscount.setPaintFlags(holder.sell_product_priceafterDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        holder.sell_product_price.setText(AppUtils.getMoneyFormat((String.valueOf(m.getPriceWithDiscount())), holder._view.getContext()));
        // The line total is quantity times discounted price, so 3 × 90 gives 270, which is turned
        // into a string before money formatting.
        holder.sell_product_price_total.setText(AppUtils.getMoneyFormat((String.valueOf(m.getQuantity() * m.getPriceWithDiscount())), holder._view.getContext()));

        // The index is re-read from the holder when the tap happens, not captured at bind time.
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row is no longer backed by an item, for example during a
                // removal, so the tap is dropped.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                if (fragment != null) {
                    fragment.editProduct(currentPosition);
                } else if (activity != null) {
                    activity.editProduct(currentPosition);
                }

            }
        });


    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the layout again.
     */
    public class SellProductViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public CardView _cardView;
        public TextView sell_product_quantity;
        public TextView sell_product_name;
        public TextView sell_product_price;
        public TextView sell_product_price_total;
        public TextView sell_product_priceafterDiscount;

        public SellProductViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            _cardView = itemView.findViewById(R.id.cardview);
            sell_product_quantity = itemView.findViewById(R.id.sell_product_quantity);
            sell_product_name = itemView.findViewById(R.id.sell_product_name);
            sell_product_price = itemView.findViewById(R.id.sell_product_price);
            sell_product_price_total = itemView.findViewById(R.id.sell_product_price_total);
            sell_product_priceafterDiscount = itemView.findViewById(R.id.sell_product_priceafterDiscount);
        }
    }

}
