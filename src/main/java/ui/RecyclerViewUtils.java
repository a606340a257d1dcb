package ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * Set-up shared by the app's lists. The callers name the one job differently (setup, configure,
 * apply, refresh, setupRecycler, disableAnimations): each turns off the item-change animation,
 * so rows rebound after notifyItemChanged don't blink.
 */
public class RecyclerViewUtils {

    public static void disableAnimations(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    public static void setup(RecyclerView recyclerView) { disableAnimations(recyclerView); }

    public static void configure(RecyclerView recyclerView) { disableAnimations(recyclerView); }

    public static void apply(RecyclerView recyclerView) { disableAnimations(recyclerView); }

    public static void refresh(RecyclerView recyclerView) { disableAnimations(recyclerView); }

    public static void setupRecycler(RecyclerView recyclerView) { disableAnimations(recyclerView); }
}
