/*
 * Binds Product rows for a product list: the name, the price formatted as money or "variable" when
 * empty, an optional category line, a stored image or a placeholder, and a discount icon. A tap on
 * a row's card passes the product id as a string to ProductsFragment2.editProduct. The add, remove
 * and clear helpers edit the constructor's list in place and notify the RecyclerView once per
 * item. A blank Product can be appended as a loading footer and later removed from the end.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.fragments.ProductsFragment2;
import app.models.Product;
import app.util.AppUtils;
import mx.garnevan.pos.R;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> {

    private List<Product> notesList;
    private ProductsFragment2 fragment;
    private boolean isLoadingAdded = false;

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;
        public ImageView img;
        public TextView product_name;
        public TextView category_name;
        public TextView product_price;
        public ImageView ic_discount;

        public ProductViewHolder(View view) {
            super(view);
            _view = view;
            _cardView = view.findViewById(R.id.cardview);
            img=(ImageView)view.findViewById(R.id.product_image);
            product_name = (TextView) view.findViewById(R.id.product_name);
            category_name = (TextView) view.findViewById(R.id.category_name);
            product_price = (TextView) view.findViewById(R.id.product_price);
            ic_discount = (ImageView) view.findViewById(R.id.ic_discount);
        }

    }

    public ProductsAdapter(List<Product> notesList, ProductsFragment2 fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }


    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fproducts_list_adapter, parent, false);
        return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        final Product action = notesList.get(position);
        holder.product_name.setText(action.getName());

        // An empty price string is shown as "variable" instead of being formatted, and it also
        // keeps the discount icon hidden below.
        if(action.getPrice().equals("")) {
            holder.product_price.setText("variable");
        } else {
            // When AppUtils.getDoubleFromMile reads the price as zero, the model's own price is
            // rewritten to "0.0", so binding changes the Product as well as the view.
            if(AppUtils.getDoubleFromMile(action.getPrice()) == 0)
                action.setprice("0.0");

            holder.product_price.setText(AppUtils.getMoneyFormat(action.getPrice(), holder._view.getContext()));
        }

        // The icon shows only when all three hold: getHasDiscount() is above zero, the price is
        // non-empty, and the subscription differs from AppUtils.default_suscription. INVISIBLE
        // keeps the icon's space, so the row layout does not shift.
        if(action.getHasDiscount() > 0 && !action.getPrice().equals("") && !AppUtils.getSuscription(holder._view.getContext()).equals(AppUtils.default_suscription))
            holder.ic_discount.setVisibility(View.VISIBLE);
        else
            holder.ic_discount.setVisibility(View.INVISIBLE);

        // Both branches set the text and the visibility, because a recycled holder keeps the
        // previous product's state.
        if(action.getCategory().equals("")) {
            holder.category_name.setText("");
            holder.category_name.setVisibility(View.GONE);
        }
        else {
            holder.category_name.setText(action.getCategory());
            holder.category_name.setVisibility(View.VISIBLE);
        }
        byte[] byteArray = action.getImg();
        // A null or empty byte array falls back to the placeholder drawable. Otherwise the bytes
        // are decoded again on every bind.
        if(byteArray != null && byteArray.length > 0){
            Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
            holder.img.setImageBitmap(theImage);
        } else {
            holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_picture));
        }

        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductsAdapter.this.fragment.editProduct(String.valueOf(action.getId()));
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
        // Removes index 0 until the list is empty, sending one removal notice per item.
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
        // The footer is an empty Product appended at the end and bound like any other row.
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
