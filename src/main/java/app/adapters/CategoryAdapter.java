/*
 * Binds product categories into cards showing name, color swatch and product count. Users holding
 * the menu_products_edit permission can tap a card to open editing, which calls back into the
 * owning CategoriesFragment. The add, remove and clear helpers change the given list in place and
 * post matching item-level notifications, so the RecyclerView animates each change.
 * addLoadingFooter appends an empty Category as a placeholder row, and removeLoadingFooter takes
 * the last row off again.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.fragments.CategoriesFragment;
import app.models.Category;
import mx.garnevan.pos.R;
import app.util.AppUtils;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<Category> notesList;
    private CategoriesFragment fragment;
    private boolean isLoadingAdded = false;

    public CategoryAdapter(List<Category> notesList, CategoriesFragment fragment) {
        this.notesList = notesList;
        this.fragment = fragment;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fproducts_categories_adapter, parent, false);
        return new CategoryViewHolder(_view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final Category action = notesList.get(position);
        holder.category_name.setText(action.getCategory());
        // Color.parseColor throws IllegalArgumentException when the stored color is not a parsable
        // color string such as #RRGGBB.
        holder.category_color.setBackgroundColor(Color.parseColor(action.getColor()));

        // Exactly 1 takes the singular string; every other value, including 0, takes the plural,
        // so 0 shows as "0 " plus the plural word.
        if(action.getProductCount() == 1) {
            holder.category_products.setText(action.getProductCount() + " " + holder._view.getContext().getString(R.string.product_singular));
        } else {
            holder.category_products.setText(action.getProductCount() + " " + holder._view.getContext().getString(R.string.product_plural));
        }

        // Without the permission no listener is set here, so a newly created holder's card does
        // nothing on tap.
        if(AppUtils.hasPermission(holder._view.getContext(), "menu_products_edit")) {
            holder._cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is passed as text, so id 12 becomes "12", together with the current
                    // name and color.
                    fragment.editCategory(String.valueOf(action.getId()), action.getCategory(), action.getColor());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return notesList == null ? 0 : notesList.size();
    }

    public void add(Category r) {
        notesList.add(r);
        notifyItemInserted(notesList.size() - 1);
    }

    public void addAll(List<Category> moveResults) {
        for (Category result : moveResults) {
            add(result);
        }
    }

    public void remove(Category r) {
        // Looks up the first element equal to r; when none matches, indexOf returns -1 and nothing
        // changes.
        int position = notesList.indexOf(r);
        if (position > -1) {
            notesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        isLoadingAdded = false;
        // Removes from the front one item at a time, so each removal sends its own
        // notifyItemRemoved(0).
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

        // Treats the last row as the footer; with an empty list position is -1 and getItem throws.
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

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public View _cardView;

        public TextView category_name;
        public View category_color;
        public TextView category_products;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            _view = itemView;
            _cardView = _view.findViewById(R.id.cardview);

            category_name = itemView.findViewById(R.id.category_name);
            category_color = itemView.findViewById(R.id.category_color);
            category_products = itemView.findViewById(R.id.category_products);
        }
    }

}
