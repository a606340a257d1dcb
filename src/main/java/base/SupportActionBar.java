/*
 * Wraps an AppCompat ActionBar and forwards every overridden call to it, returning the wrapped
 * bar's results unchanged. BaseActivity builds the wrapper from super.getSupportActionBar() and
 * keeps reusing it while getDelegate() still returns that same bar instance. The wrapped bar is
 * the only state held here, so every setting made through the wrapper lives in the wrapped bar and
 * is read back from it. No call needs to come before another beyond construction.
 */
package base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.ActionBar;

/**
 * The action bar as BaseActivity.getSupportActionBar() hands it out: the AppCompat ActionBar of
 * the activity, every call passed on to it.
 */
public class SupportActionBar extends ActionBar {

    /**
     * Final and set only in the constructor, so a wrapper never switches bars. BaseActivity
     * returns null before it would wrap a missing bar, so along that path this is never null.
     */
    private final ActionBar delegate;

    /**
     * Keeps the given reference itself and copies none of its settings, so later changes made
     * directly on that bar show through this wrapper.
     */
    public SupportActionBar(ActionBar delegate) {
        this.delegate = delegate;
    }

    /**
     * BaseActivity compares this result by identity with the activity's current bar. If the
     * activity now has a different bar object, the test fails and a fresh wrapper is built, so a
     * stale wrapper is never handed out.
     */
    public ActionBar getDelegate() {
        return delegate;
    }

    /**
     * The View, the View-with-LayoutParams and the layout-resource forms all pass straight
     * through. The custom view is therefore held by the wrapped bar, and getCustomView() below
     * reads it back from there.
     */
    @Override public void setCustomView(View a0) { delegate.setCustomView(a0); }
    @Override public void setCustomView(View a0, LayoutParams a1) { delegate.setCustomView(a0, a1); }
    @Override public void setCustomView(int a0) { delegate.setCustomView(a0); }
    @Override public void setIcon(int a0) { delegate.setIcon(a0); }
    @Override public void setIcon(Drawable a0) { delegate.setIcon(a0); }
    @Override public void setLogo(int a0) { delegate.setLogo(a0); }
    @Override public void setLogo(Drawable a0) { delegate.setLogo(a0); }
    /**
     * List navigation state, meaning the adapter, listener and selected index, is stored only in
     * the wrapped bar. The count and index getters that follow report that bar's values.
     */
    @Override public void setListNavigationCallbacks(SpinnerAdapter a0, OnNavigationListener a1) { delegate.setListNavigationCallbacks(a0, a1); }
    @Override public void setSelectedNavigationItem(int a0) { delegate.setSelectedNavigationItem(a0); }
    @Override public int getSelectedNavigationIndex() { return delegate.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return delegate.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence a0) { delegate.setTitle(a0); }
    @Override public void setTitle(int a0) { delegate.setTitle(a0); }
    @Override public void setSubtitle(CharSequence a0) { delegate.setSubtitle(a0); }
    @Override public void setSubtitle(int a0) { delegate.setSubtitle(a0); }
    /**
     * The two-argument form follows the ActionBar contract: the second argument is a mask, and
     * only the option bits inside it are changed. For example, options 0 with mask
     * DISPLAY_SHOW_TITLE hides the title and leaves the other options as they were.
     */
    @Override public void setDisplayOptions(int a0) { delegate.setDisplayOptions(a0); }
    @Override public void setDisplayOptions(int a0, int a1) { delegate.setDisplayOptions(a0, a1); }
    @Override public void setDisplayUseLogoEnabled(boolean a0) { delegate.setDisplayUseLogoEnabled(a0); }
    @Override public void setDisplayShowHomeEnabled(boolean a0) { delegate.setDisplayShowHomeEnabled(a0); }
    @Override public void setDisplayHomeAsUpEnabled(boolean a0) { delegate.setDisplayHomeAsUpEnabled(a0); }
    @Override public void setDisplayShowTitleEnabled(boolean a0) { delegate.setDisplayShowTitleEnabled(a0); }
    @Override public void setDisplayShowCustomEnabled(boolean a0) { delegate.setDisplayShowCustomEnabled(a0); }
    @Override public void setBackgroundDrawable(Drawable a0) { delegate.setBackgroundDrawable(a0); }
    @Override public void setStackedBackgroundDrawable(Drawable a0) { delegate.setStackedBackgroundDrawable(a0); }
    @Override public void setSplitBackgroundDrawable(Drawable a0) { delegate.setSplitBackgroundDrawable(a0); }
    @Override public View getCustomView() { return delegate.getCustomView(); }
    @Override public CharSequence getTitle() { return delegate.getTitle(); }
    @Override public CharSequence getSubtitle() { return delegate.getSubtitle(); }
    @Override public int getNavigationMode() { return delegate.getNavigationMode(); }
    @Override public void setNavigationMode(int a0) { delegate.setNavigationMode(a0); }
    @Override public int getDisplayOptions() { return delegate.getDisplayOptions(); }
    /**
     * Tabs are created by the wrapped bar. The Tab objects passed into addTab, selectTab and
     * removeTab are therefore that bar's own tabs.
     */
    @Override public Tab newTab() { return delegate.newTab(); }
    @Override public void addTab(Tab a0) { delegate.addTab(a0); }
    @Override public void addTab(Tab a0, boolean a1) { delegate.addTab(a0, a1); }
    @Override public void addTab(Tab a0, int a1) { delegate.addTab(a0, a1); }
    @Override public void addTab(Tab a0, int a1, boolean a2) { delegate.addTab(a0, a1, a2); }
    @Override public void removeTab(Tab a0) { delegate.removeTab(a0); }
    @Override public void removeTabAt(int a0) { delegate.removeTabAt(a0); }
    @Override public void removeAllTabs() { delegate.removeAllTabs(); }
    @Override public void selectTab(Tab a0) { delegate.selectTab(a0); }
    @Override public Tab getSelectedTab() { return delegate.getSelectedTab(); }
    @Override public Tab getTabAt(int a0) { return delegate.getTabAt(a0); }
    @Override public int getTabCount() { return delegate.getTabCount(); }
    /**
     * Size and visibility queries describe the wrapped bar, because this wrapper has no view of
     * its own.
     */
    @Override public int getHeight() { return delegate.getHeight(); }
    @Override public void show() { delegate.show(); }
    @Override public void hide() { delegate.hide(); }
    @Override public boolean isShowing() { return delegate.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener a0) { delegate.addOnMenuVisibilityListener(a0); }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener a0) { delegate.removeOnMenuVisibilityListener(a0); }
    @Override public void setHomeButtonEnabled(boolean a0) { delegate.setHomeButtonEnabled(a0); }
    @Override public Context getThemedContext() { return delegate.getThemedContext(); }
    @Override public boolean isTitleTruncated() { return delegate.isTitleTruncated(); }
    @Override public void setHomeAsUpIndicator(Drawable a0) { delegate.setHomeAsUpIndicator(a0); }
    @Override public void setHomeAsUpIndicator(int a0) { delegate.setHomeAsUpIndicator(a0); }
    @Override public void setHomeActionContentDescription(CharSequence a0) { delegate.setHomeActionContentDescription(a0); }
    @Override public void setHomeActionContentDescription(int a0) { delegate.setHomeActionContentDescription(a0); }
    @Override public void setHideOnContentScrollEnabled(boolean a0) { delegate.setHideOnContentScrollEnabled(a0); }
    @Override public boolean isHideOnContentScrollEnabled() { return delegate.isHideOnContentScrollEnabled(); }
    @Override public int getHideOffset() { return delegate.getHideOffset(); }
    @Override public void setHideOffset(int a0) { delegate.setHideOffset(a0); }
    /**
     * Elevation and hide-offset values are kept by the wrapped bar, so a getter returns whatever
     * that bar stored or adjusted.
     */
    @Override public void setElevation(float a0) { delegate.setElevation(a0); }
    @Override public float getElevation() { return delegate.getElevation(); }
    @Override public void setDefaultDisplayHomeAsUpEnabled(boolean a0) { delegate.setDefaultDisplayHomeAsUpEnabled(a0); }
    @Override public void setShowHideAnimationEnabled(boolean a0) { delegate.setShowHideAnimationEnabled(a0); }
    /**
     * Configuration and menu-visibility notifications sent through the wrapper reach the wrapped
     * bar, which keeps its layout and listeners in step.
     */
    @Override public void onConfigurationChanged(Configuration a0) { delegate.onConfigurationChanged(a0); }
    @Override public void dispatchMenuVisibilityChanged(boolean a0) { delegate.dispatchMenuVisibilityChanged(a0); }
    /**
     * The action mode, if one starts, is created and owned by the wrapped bar. It comes back here
     * unchanged.
     */
    @Override public androidx.appcompat.view.ActionMode startActionMode(androidx.appcompat.view.ActionMode.Callback a0) { return delegate.startActionMode(a0); }
    /**
     * The boolean results from the menu, key and collapse calls are the wrapped bar's own answers
     * about whether it handled the request.
     */
    @Override public boolean openOptionsMenu() { return delegate.openOptionsMenu(); }
    @Override public boolean closeOptionsMenu() { return delegate.closeOptionsMenu(); }
    @Override public boolean invalidateOptionsMenu() { return delegate.invalidateOptionsMenu(); }
    @Override public boolean onMenuKeyEvent(KeyEvent a0) { return delegate.onMenuKeyEvent(a0); }
    @Override public boolean onKeyShortcut(int a0, KeyEvent a1) { return delegate.onKeyShortcut(a0, a1); }
    @Override public boolean collapseActionView() { return delegate.collapseActionView(); }
    @Override public void setWindowTitle(CharSequence a0) { delegate.setWindowTitle(a0); }
}
