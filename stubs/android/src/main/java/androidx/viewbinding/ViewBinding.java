package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for AndroidX view binding's interface (androidx.databinding:viewbinding, which the
 * registry does not serve). skydoves' colorpickerview 2.2.4 ships generated view-binding classes
 * that implement it; Settings_web_edit's colour-picker dialog needs them at run time.
 */
public interface ViewBinding {
    /** The root view of the bound layout. */
    View getRoot();
}
