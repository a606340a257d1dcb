/*
 * Shows a warehouse's products in a RecyclerView, each card giving name, price, image, the stock
 * for one warehouse and a colored status dot. Stock for a row is read through
 * AppUtils.getCurrentStock using the warehouse id given at construction, and it drives the dot
 * when the product's stock flag is 1. Products with any other flag are drawn grayed out with a
 * faded image and no dot. Tapping a card asks the WarehouseStockFragment to edit that product, and
 * the list methods edit the caller's list in place with per-item notifications.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.fragments.WarehouseStockFragment;
import app.models.Product;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;
import mx.garnevan.pos.Helper.SquareImageView;
import mx.garnevan.pos.R;

public class InventoryListAdapter extends RecyclerView.Adapter<InventoryListAdapter.InventoryViewHolder> {

    private List<Product> notesList;
    /**
     * Warehouse whose stock is looked up for every row; it stays fixed for the adapter's lifetime.
     */
    private String id_warehouse;
    private Tickets_ticket activity;
    private WarehouseStockFragment fragment;
    private int columns = 3;
    private boolean isLoadingAdded = false;

    /**
     *  InventoryListAdapter Constructor
     * @param notesList List of app.models.Product to display
     * @param id_warehouse Info of current warehouse
     * @param fragment app.fragments.WarehouseStockFragment
     */
    public InventoryListAdapter(List<Product> notesList, String id_warehouse, WarehouseStockFragment fragment) {
        this.notesList = notesList;
        this.id_warehouse = id_warehouse;
        this.fragment = fragment;
    }

    @Override
    public InventoryListAdapter.InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.finventory_list_adapter, parent, false);
        return new InventoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InventoryViewHolder holder, int position) {
        final Product action = notesList.get(position);
        holder.product_name.setText(action.getName());
        // Fetched for every row, even grayed ones, because it is also the stock text shown below;
        // when the flag is 1 it must parse as a number, or parseDouble throws.
        String current_filter_stock = AppUtils.getCurrentStock(holder._view.getContext(), id_warehouse, action.getId());

        // Color for product name, according with warehouse selected
        if (action.getStock() == 1) {

            // Logs current stock against the minimum at error level on every bind of a product
            // with flag 1.
            Log.e("current_filter_stock", "'"+ current_filter_stock +"' < '"+ action.getStock_min()+"'");

            holder.product_name.setTextColor(holder._view.getResources().getColor(R.color.textDark));
            holder.product_stock.setTextColor(holder._view.getResources().getColor(R.color.textDark));
            holder._view.setBackgroundColor(holder._view.getResources().getColor(R.color.bgLight));
            if(Double.parseDouble(current_filter_stock) <= 0){
                holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_red));
            }else if(Double.parseDouble(current_filter_stock) <=  action.getStock_min()){
                holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_orange));
            }else{
                holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_green));
            }
            // Alpha is set on both branches because holders are recycled: full opacity here, 0.3
            // for products drawn grayed out.
            holder.img.setAlpha(1.0f);
        } else {
            holder.product_name.setTextColor(holder._view.getResources().getColor(R.color.textGray));
            holder.product_stock.setTextColor(holder._view.getResources().getColor(R.color.textGray));
            holder._view.setBackgroundColor(holder._view.getResources().getColor(R.color.bgGray));
            holder.product_color.setImageDrawable(null);
            holder.img.setAlpha(0.3f);
        }

        //Stock
        holder.product_stock.setText(current_filter_stock);

        //Price
        if (action.getPrice().equals("")) {
            // An empty price shows the literal word "variable" instead of an amount.
            holder.product_price.setText("variable");
        } else {
            // A price that getDoubleFromMile reads as zero is rewritten to "0.0" on the Product
            // itself, so the model keeps that value after binding; it is then formatted like any
            // other price.
            if(AppUtils.getDoubleFromMile(action.getPrice()) == 0){
                action.setprice("0.0");
            }
            holder.product_price.setText(AppUtils.getMoneyFormat(action.getPrice(), holder._view.getContext()));
        }

        //Load image
        byte[] data = action.getImg();
        // Null or empty image bytes show the generic picture icon instead.
        if (data != null && data.length > 0) {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
            Bitmap theImage = BitmapFactory.decodeStream(imageStream);
            holder.img.setImageBitmap(theImage);
        } else {
            holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_picture));
        }

        // Sends the id of the product captured when this row was bound.
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.editProduct(action.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(Product r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Product> notesList) {
        for (Product result : notesList) {
            add(result);
        }
    }

    /**
     * Uses indexOf, so the first equal product is removed; one not in the list is ignored.
     */
    public void remove(Product city) {
        int position = notesList.indexOf(city);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the list from the front, one removal notification per product.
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
        add(new Product());
    }

    /**
     * Removes the last row unconditionally, so pair it with addLoadingFooter; on an empty list
     * getItem(-1) throws.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = notesList.size() - 1;
        Product item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Product getItem(int position) {
        return notesList.get(position);
    }

    public void setColumns(int column){
        this.columns = column;
    }

    /**
     * Row implementation model (View)
     */
    public class InventoryViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public CardView _cardView;
        public SquareImageView img;
        public TextView product_name;
        public TextView product_price;
        public TextView product_stock;
        public ImageView product_color;

        public InventoryViewHolder(View view) {
            super(view);
            _view = view;
            _cardView = (CardView) view.findViewById(R.id.cardview);
            img = (SquareImageView) view.findViewById(R.id.product_image);
            product_name = (TextView) view.findViewById(R.id.product_name);
            product_price = (TextView) view.findViewById(R.id.product_price);
            product_stock = (TextView) view.findViewById(R.id.product_stock);
            product_color = (ImageView) view.findViewById(R.id.product_color);
        }
    }
}
