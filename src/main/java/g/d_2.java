package g;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Its menu sends item selection and menu changes
 * back to this object.
 */
public class d_2 extends ActionMode implements MenuBuilder.Callback {

    // Weak reference to the custom view, if any.
    public WeakReference<View> q;

    // Set once the mode has been finished.
    public boolean r;

    public Context n;

    public ActionBarContextView o;

    public ActionMode.Callback p;

    public MenuBuilder s;

    public d_2(Context context, ActionBarContextView actionBarView,
               ActionMode.Callback callback, boolean isFocusable) {
        this.n = context;
        this.o = actionBarView;
        this.p = callback;
        MenuBuilder menu = new MenuBuilder(actionBarView.getContext());
        menu.setDefaultShowAsAction(1);
        this.s = menu;
        // Registering here routes the menu's callbacks to onMenuItemSelected() and onMenuModeChange().
        menu.setCallback(this);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return this.p.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // The callback refreshes the menu first. Then, only when the bar has an overflow popup,
        // showOverflowMenu() shows it.
        invalidate();
        this.o.showOverflowMenu();
    }

    @Override
    public void finish() {
        // The flag makes a second finish a no-op, so the callback's c() runs at most once.
        if (this.r) {
            return;
        }
        this.r = true;

        // 32 = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        this.o.sendAccessibilityEvent(32);
        this.p.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // The custom view is held weakly. This returns null if none was set or it has been
        // collected.
        return this.q != null ? this.q.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.s;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on every call, bound to the bar's context.
        return new SupportMenuInflater(this.o.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.o.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.o.getTitle();
    }

    @Override
    public void invalidate() {
        this.p.onPrepareActionMode(this, this.s);
    }

    @Override
    public boolean isTitleOptional() {
        return this.o.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.o.setCustomView(view);
        // Passing null clears the stored reference.
        this.q = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        String string = this.n.getString(resId);
        this.o.setSubtitle(string);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.o.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        String string = this.n.getString(resId);
        this.o.setTitle(string);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.o.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        super.setTitleOptionalHint(titleOptional);
        this.o.setTitleOptional(titleOptional);
    }
}
