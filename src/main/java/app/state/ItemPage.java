/*
 * Holds a list of FilterKey values with a count and an enabled flag. The list is copied on
 * construction, so later changes to the caller's list do not alter the page.
 */
package app.state;

import java.util.ArrayList;
import java.util.List;

final public class ItemPage {

    public final List<FilterKey> items;
    public final int count;
    public final boolean enabled;

    public ItemPage(final List<FilterKey> items, final int count,
                    final boolean enabled) {

        this.items = new ArrayList<>(items);
        this.count = count;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(final Object obj) {

        if (!(obj instanceof ItemPage)) return false;

        final ItemPage pair = (ItemPage) obj;
        // Only items and enabled take part in equality and hashing; count is not compared.
        return this.items.equals(pair.items) && this.enabled == pair.enabled;
    }

    @Override
    public int hashCode() {
        return this.items.hashCode() ^ Boolean.valueOf(this.enabled).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + this.items + " }";
    }
}
