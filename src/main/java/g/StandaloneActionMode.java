/*
 * Implements an ActionMode shown in an ActionBarContextView. Title, subtitle, title-optional and
 * custom view are read from and written to that view, and menu events are forwarded to an
 * ActionMode.Callback. The mode owns a MenuBuilder that routes item selections and mode changes
 * back through this object to the callback. After finish() runs once, later calls do nothing.
 */
package g;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class StandaloneActionMode extends ActionMode implements MenuBuilder.Callback {

    // Weak reference to the custom view, if any.
    public WeakReference<View> customView;

    // Set once the mode has been finished.
    public boolean finished;

    /**
     * Resolves string resources for setTitle(int) and setSubtitle(int).
     */
    public Context context;

    /**
     * Bar that shows the title, subtitle, custom view and overflow menu.
     */
    public ActionBarContextView contextView;

    /**
     * Receives prepare, item-click and destroy events for this mode.
     */
    public ActionMode.Callback callback;

    /**
     * Created in the constructor from the bar's context; getMenu() returns this instance.
     */
    public MenuBuilder menu;

    /**
     * Items added without their own show-as-action setting appear as actions when the bar has
     * room. isFocusable is not stored.
     */
    public StandaloneActionMode(Context context, ActionBarContextView actionBarView,
                                ActionMode.Callback callback, boolean isFocusable) {
        this.context = context;
        this.contextView = actionBarView;
        this.callback = callback;
        MenuBuilder menu = new MenuBuilder(actionBarView.getContext());
        menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menu;
        // Registering here routes the menu's callbacks to onMenuItemSelected() and onMenuModeChange().
        menu.setCallback(this);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Returns the callback's answer to whether the click was handled.
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // The callback refreshes the menu first. Then, only when the bar has an overflow popup,
        // showOverflowMenu() shows it.
        invalidate();
        this.contextView.showOverflowMenu();
    }

    @Override
    public void finish() {
        // The flag makes a second finish a no-op, so the callback's onDestroyActionMode() runs at
        // most once.
        if (this.finished) {
            return;
        }
        this.finished = true;

        // The event fires before onDestroyActionMode, so it goes out while the bar still shows
        // this mode.
        this.contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // Returns null when no view was set or when the referenced view has since been collected.
        return this.customView != null ? this.customView.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Creates a new inflater on each call using the bar's context, so inflated menus take the
        // bar's theme.
        return new SupportMenuInflater(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Calls onPrepareActionMode and ignores its boolean result.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.contextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.contextView.setCustomView(view);
        // Passing null clears the reference, so getCustomView() then returns null.
        this.customView = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        // The resource id is resolved through the stored context, not the bar's.
        this.contextView.setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        this.contextView.setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        // The base class records the hint, and the bar is updated to match.
        super.setTitleOptionalHint(titleOptional);
        this.contextView.setTitleOptional(titleOptional);
    }
}
