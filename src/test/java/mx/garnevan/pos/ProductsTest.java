package mx.garnevan.pos;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fragments.ProductsFragment2;
import app.util.AppDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    static MainActivity openProducts() throws Exception {
        Activity signedUp = AppFlow.signUp(AppFlow.newEmail(), "secret12");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = (MainActivity) AppFlow.follow(Robolectric.buildActivity(mx.garnevan.pos.Activities.FullDownload.class,
                new Intent(signedUp, mx.garnevan.pos.Activities.FullDownload.class)).setup().get());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_products, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void probe() throws Exception {
        MainActivity main = openProducts();
        System.out.println("PROBE frag " + main.fragment_products + " perm " + app.util.AppUtils.hasPermission(main, "menu_products") + " role " + app.util.AppUtils.getRole(main) + " next " + shadowOf(main).getNextStartedActivity());
        android.view.Menu m = main.navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) System.out.println("PROBE nav " + i + " " + m.getItem(i).getTitle() + " " + m.getItem(i).isVisible()+ " " + m.getItem(i).isEnabled());
        ProductsFragment2 list = main.fragment_products.fproducts_product;
        AppDatabaseHelper db = new AppDatabaseHelper(main);
        db.open();
        for (int i = 0; i < 25; i++) {
            ContentValues cv = new ContentValues();
            cv.put("name", "Tea " + i);
            cv.put("price", "10");
            cv.put("active", 1);
            db.insert("cnpr_products", cv);
        }
        db.close();
        list.reload();
        RecyclerView rv = list.recycler_account;
        System.out.println("PROBE count " + rv.getAdapter().getItemCount());
        list.product_filter.setText("Tea");
        System.out.println("PROBE count " + rv.getAdapter().getItemCount());
        rv.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE count " + rv.getAdapter().getItemCount());
    }
}
