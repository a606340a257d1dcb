package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for AndroidX view binding's helper (androidx.databinding:viewbinding, which the
 * registry does not serve); skydoves' colorpickerview 2.2.4 calls it from its generated bindings.
 */
public final class ViewBindings {

    private ViewBindings() {
    }

    /**
     * The first view with this id under rootView's children (rootView itself is not matched), or
     * null when rootView is not a ViewGroup or none has the id.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
