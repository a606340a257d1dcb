/*
 * Binds Product tiles for selling and inventory screens. The columns setting picks a grid or list
 * layout and decides whether a tile shows an image, stock status colour and category colour, or a
 * plain quantity. A tap goes to the first non-null of SellFragment, Tickets_ticket and
 * Inventory_MovementActivity, in that order. The first two receive the card view and the product
 * id, and the last receives the Product itself. setColumns affects only holders inflated
 * afterwards, because the layout is chosen in onCreateViewHolder while binding reads the current
 * value. The list helpers edit the constructor's list in place, with one notice per item.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.fragments.SellFragment;
import app.models.Product;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Inventory.Inventory_MovementActivity;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;
import mx.garnevan.pos.Helper.SquareImageView;
import mx.garnevan.pos.R;

public class SellProductsAdapter extends RecyclerView.Adapter<SellProductsAdapter.SellViewHolder> {

    private List<Product> notesList;
    private SellFragment fragment;
    private boolean isLoadingAdded = false;
    private Tickets_ticket activity;
    private Inventory_MovementActivity activity2;
    /**
     * Defaults to 3, which is the only value that inflates the grid layout. 1, 4, 5 and any other
     * value inflate the list layout.
     */
    private int columns = 3;

    public class SellViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public CardView _cardView;
        public SquareImageView img;
        public TextView product_name;
        public TextView product_price;
        public TextView product_stock;
        public LinearLayout product_category_color;
        public TextView itemQuantity;
        public ImageView product_color;

        public SellViewHolder(View view) {
            super(view);
            _view = view;
            _cardView = view.findViewById(R.id.cardview);
            img=(SquareImageView)view.findViewById(R.id.product_image);
            product_name = (TextView) view.findViewById(R.id.product_name);
            product_price = (TextView) view.findViewById(R.id.product_price);
            product_stock = (TextView) view.findViewById(R.id.product_stock);
            product_category_color = (LinearLayout) view.findViewById(R.id.product_category_color);
            itemQuantity = (TextView) view.findViewById(R.id.itemQuantity);
            product_color = (ImageView) view.findViewById(R.id.product_color);
        }

    }

    /**
     * The click handler uses fragment if it is non-null, else activity, else activity2. activity2
     * must therefore be set whenever the other two are null.
     */
    public SellProductsAdapter(List<Product> notesList, SellFragment fragment, Tickets_ticket activity, Inventory_MovementActivity activity2) {
        this.notesList = notesList;
        this.fragment = fragment;
        this.activity = activity;
        this.activity2 = activity2;
    }

    /**
     * Only holders created after this call get the matching layout, while onBindViewHolder
     * switches branches at once. A change should therefore be followed by recreating the holders.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getColumns() {
        return this.columns;
    }

    @Override
    public SellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if(columns == 1)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_products_list_adapter, parent, false);
        else if(columns == 3)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_products_grid_adapter, parent, false);
        else if(columns == 4)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_products_list_adapter, parent, false);
        else if(columns == 5)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_products_list_adapter, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fsell_products_list_adapter, parent, false);

        return new SellViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SellViewHolder holder, int position) {
        final Product action = notesList.get(position);
        holder.product_name.setText(action.getName());

        if(action.getPrice().equals("")) {
            holder.product_price.setText("variable");
        } else {
            if(AppUtils.getDoubleFromMile(action.getPrice()) == 0)
                action.setprice("0.0");

            holder.product_price.setText(AppUtils.getMoneyFormat(action.getPrice(), holder._view.getContext()));
        }

        // findViewById returns null when the inflated layout lacks the view, so the stock label is
        // filled only when it is present.
        if(holder.product_stock != null) {
            if(action.getStock() == 1) {
                // When getStock() is 1, the stock for the AppUtils warehouse id is looked up and
                // shown as "Stock: " plus that value. Otherwise the label is cleared, so a
                // recycled holder shows nothing stale.
                String quantity = AppUtils.getCurrentStock(holder._view.getContext(), AppUtils.getWarehouseId(holder._view.getContext()), action.getId());
                holder.product_stock.setText("Stock: " + quantity);
            } else {
                holder.product_stock.setText("");
            }
        }


        // Columns 1, 3 and 5 show the image and the status dot. Any other value, such as 4, shows
        // the quantity text instead.
        if(columns == 1 || columns == 3 || columns == 5) {
            if(holder.itemQuantity != null)
                holder.itemQuantity.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
            holder.product_color.setVisibility(View.VISIBLE);

            byte[] byteArray = action.getImg();
            if(byteArray != null && byteArray.length > 0){
                Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                holder.img.setImageBitmap(theImage);
            } else {
                holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_picture));
            }

            // Cleared first, so a product without a stock lookup keeps no dot from the previous
            // bind.
            holder.product_color.setImageDrawable(null);

            if(action.getStock() == 1) {

                String quantity = AppUtils.getCurrentStock(holder._view.getContext(), AppUtils.getWarehouseId(holder._view.getContext()), action.getId());

                // The stock string is parsed as a double and compared with getStock_min(). With a
                // minimum of 5, stock "0" is red, "3" is orange and "8" is green. The string must
                // be numeric, or parseDouble throws.
                if(Double.parseDouble(quantity) <= 0){
                    holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_red));
                } else if(Double.parseDouble(quantity) <= action.getStock_min()){
                    holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_orange));
                } else {
                    holder.product_color.setImageDrawable(holder._view.getResources().getDrawable(R.drawable.status_circle_green));
                }

                holder.img.setAlpha((float)1.0);

                // In the five-column layout, products with getStock() of 1 get dark text and a
                // light background, and the other branch greys them out and fades them to half
                // alpha. Both branches set the colours because holders are recycled.
                if(columns == 5) {
                    holder.product_name.setTextColor(holder._view.getResources().getColor(R.color.textDark));
                    holder.product_price.setTextColor(holder._view.getResources().getColor(R.color.textDark));
                    holder._view.setBackgroundColor(holder._view.getResources().getColor(R.color.bgLight));
                }

            } else {
                if(columns == 5) {
                    holder.img.setAlpha((float)0.5);
                    holder.product_color.setImageDrawable(null);
                    holder.product_name.setTextColor(holder._view.getResources().getColor(R.color.textGray));
                    holder.product_price.setTextColor(holder._view.getResources().getColor(R.color.textGray));
                    holder._view.setBackgroundColor(holder._view.getResources().getColor(R.color.bgGray));
                }
            }

            if(columns == 3) {
                // Category colour shown with a CC alpha prefix
                if(action.getCategory().equals("#FFFFFF"))
                    holder.product_category_color.setBackgroundColor(Color.parseColor("#CC000000"));
                else
                    holder.product_category_color.setBackgroundColor(Color.parseColor(action.getCategory().replace("#", "#CC")));
            }
        }
        else {
            holder.itemQuantity.setVisibility(View.VISIBLE);
            String quantity;
            if(action.getUnit() == 1) {
                // For a unit of 1 the part after the first dot is cut off, so "3.0" shows as "3".
                // Other units show the full value.
                quantity = action.getQuantity().toString().split("\\.")[0];
            } else {
                quantity = action.getQuantity().toString();
            }
            holder.itemQuantity.setText(quantity);
            holder.img.setVisibility(View.GONE);
            holder.product_color.setVisibility(View.GONE);
        }
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fragment and activity also receive the tapped card view. activity2 receives the
                // Product only when getStock() is 1; otherwise a short toast shows
                // inventory_stock_none.
                if(fragment != null)
                    fragment.addProduct(holder._cardView, String.valueOf(action.getId()));
                else if(activity != null) {
                    activity.addProduct(holder._cardView, String.valueOf(action.getId()));
                } else {
                    if(action.getStock() == 1) {
                        activity2.addProduct(action);
                    } else {
                        Toast.makeText(activity2, holder._view.getResources().getString(R.string.inventory_stock_none), Toast.LENGTH_SHORT).show();
                    }
                }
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

    /**
     * Appends and notifies the last index. addAll repeats this for each item, giving one insert
     * notice each.
     */
    public void add(Product mc) {
        notesList.add(mc);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Product> mcList) {
        for (Product mc : mcList) {
            add(mc);
        }
    }

    public void remove(Product city) {
        int position = notesList.indexOf(city);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Removes index 0 until the list is empty, with one removal notice per item.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public Product getItem(int position) {
        return notesList.get(position);
    }

    //Loading
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Product());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // The list must be non-empty, since position -1 makes getItem throw. The last element is
        // removed whether or not it is the footer.
        int position = notesList.size() - 1;
        Product item = getItem(position);

        if (item != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }
}
