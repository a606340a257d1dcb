package g;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Its menu sends item selection and menu changes
 * back to this object.
 */
public class d_2 extends a_2 implements androidx.appcompat.view.menu.e_2.a_2 {

    // Weak reference to the custom view, if any.
    public WeakReference<View> q;

    // Set once the mode has been finished.
    public boolean r;

    public Context n;

    public ActionBarContextView o;

    public a_2.a_3 p;

    public androidx.appcompat.view.menu.e_2 s;

    public d_2(Context context, ActionBarContextView actionBarView,
               a_2.a_3 callback, boolean isFocusable) {
        this.n = context;
        this.o = actionBarView;
        this.p = callback;
        androidx.appcompat.view.menu.e_2 menu = new androidx.appcompat.view.menu.e_2(actionBarView.getContext());
        menu.l = 1;
        this.s = menu;
        // Registering here routes the menu's callbacks to a() and b().
        menu.e = this;
    }

    @Override
    public boolean a(androidx.appcompat.view.menu.e_2 menu, MenuItem item) {
        return this.p.d(this, item);
    }

    @Override
    public void b(androidx.appcompat.view.menu.e_2 menu) {
        // The callback refreshes the menu first. Then, only when the bar has an overflow popup,
        // q() is called on it.
        i();
        androidx.appcompat.widget.a_2 overflowPopup = this.o.o;
        if (overflowPopup != null) {
            overflowPopup.q();
        }
    }

    @Override
    public void c() {
        // The flag makes a second finish a no-op, so the callback's c() runs at most once.
        if (this.r) {
            return;
        }
        this.r = true;

        // 32 = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        this.o.sendAccessibilityEvent(32);
        this.p.c(this);
    }

    @Override
    public View d() {
        // The custom view is held weakly. This returns null if none was set or it has been
        // collected.
        return this.q != null ? this.q.get() : null;
    }

    @Override
    public Menu e() {
        return this.s;
    }

    @Override
    public MenuInflater f() {
        // A new inflater is made on every call, bound to the bar's context.
        return new h_2(this.o.getContext());
    }

    @Override
    public CharSequence g() {
        return this.o.getSubtitle();
    }

    @Override
    public CharSequence h() {
        return this.o.getTitle();
    }

    @Override
    public void i() {
        this.p.a(this, this.s);
    }

    @Override
    public boolean j() {
        return this.o.C;
    }

    @Override
    public void k(View view) {
        this.o.setCustomView(view);
        // Passing null clears the stored reference.
        this.q = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void l(int resId) {
        String string = this.n.getString(resId);
        this.o.setSubtitle(string);
    }

    @Override
    public void m(CharSequence subtitle) {
        this.o.setSubtitle(subtitle);
    }

    @Override
    public void n(int resId) {
        String string = this.n.getString(resId);
        this.o.setTitle(string);
    }

    @Override
    public void o(CharSequence title) {
        this.o.setTitle(title);
    }

    @Override
    public void p(boolean titleOptional) {
        this.m = titleOptional;
        this.o.setTitleOptional(titleOptional);
    }
}
