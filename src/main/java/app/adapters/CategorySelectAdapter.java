/*
 * Lists categories so one can be picked on the product editing screen. Each row shows name, color
 * and product count, and a tap on the row hands the category's id and name to
 * Products_EditActivity_CategorySelect.selectCategory. It reuses the category row layout and the
 * same list helpers as the category list: the given list is changed in place, with an item-level
 * notification for each insert or removal. The loading footer is an empty Category added at the
 * end and removed from the end.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Category;
import mx.garnevan.pos.Activities.Products.Products_EditActivity_CategorySelect;
import mx.garnevan.pos.R;

public class CategorySelectAdapter extends RecyclerView.Adapter<CategorySelectAdapter.CategorySelectViewHolder> {
    private List<Category> notesList;
    private Products_EditActivity_CategorySelect fragment;
    private boolean isLoadingAdded = false;

    public CategorySelectAdapter(List<Category> notesList, Products_EditActivity_CategorySelect fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @Override
    public CategorySelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fproducts_categories_adapter, parent, false);
        return new CategorySelectViewHolder(_view);
    }

    @Override
    public void onBindViewHolder(CategorySelectViewHolder holder, int position) {
        final Category action = notesList.get(position);
        holder.category_name.setText(action.getCategory());
        holder.category_color.setBackgroundColor(Color.parseColor(action.getColor()));

        // Count texts are fixed Spanish words: 1 gives "1 producto", 0 or more gives for example
        // "5 productos", and a negative count such as -1 leaves the field blank.
        if(action.getProductCount() == 1) {
            holder.category_products.setText(action.getProductCount() + " producto");
        } else if(action.getProductCount() >= 0) {
            holder.category_products.setText(action.getProductCount() + " productos");
        } else {
            holder.category_products.setText("");
        }

        // The whole row is the tap target, with no permission check.
        holder._view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id goes out as text, so id 12 becomes "12".
                fragment.selectCategory(String.valueOf(action.getId()), action.getCategory());
            }
        });
    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(Category r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    /**
     * Each element goes through add, so n items cause n separate notifyItemInserted calls rather
     * than one range notification.
     */
    public void addAll(List<Category> moveResults) {
        for (Category result : moveResults) {
            add(result);
        }
    }

    public void remove(Category r) {
        // Only the first element equal to r is removed; -1 means it was not found and nothing is
        // notified.
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Removing index 0 until the count reaches 0 empties the list with one notification per
        // row.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Category());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // The last position is taken to be the footer; an empty list makes getItem(-1) throw.
        int position = notesList.size() - 1;
        Category result = getItem(position);

        if (result != null) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Category getItem(int position) {
        return notesList.get(position);
    }

    public class CategorySelectViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;

        public TextView category_name;
        public View category_color;
        public TextView category_products;

        public CategorySelectViewHolder(View itemView) {
            super(itemView);
            _view = itemView;

            category_name = itemView.findViewById(R.id.category_name);
            category_color = itemView.findViewById(R.id.category_color);
            category_products = itemView.findViewById(R.id.category_products);
        }
    }

}
