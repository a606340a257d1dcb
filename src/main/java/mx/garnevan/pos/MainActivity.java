/*
 * Runs the point-of-sale main screen: a navigation drawer swaps section fragments into one
 * container frame, a toolbar menu shows only the actions for the current section, and a floating
 * button opens the sell screen. Drawer taps, back presses and results from child activities all
 * pass through onNavigationItemSelected and onActivityResult, which build a new fragment, keep it
 * in one of the public fragment fields and call top_menu_switch to match the toolbar. Permission
 * checks and the subscription level decide which drawer entries appear and whether a tap opens a
 * section or the upgrade screen. A timer started in onCreate refreshes the pending-order badge and
 * the sync status icons every five seconds, and onDestroy cancels it. Changing the sync frequency
 * or the subscription ends in a full process restart.
 */
package mx.garnevan.pos;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.fragments.AccountFragment;
import app.fragments.ClientsFragment;
import app.fragments.HelpFragment;
import app.fragments.InventoryFragment;
import app.fragments.ProductsFragment;
import app.fragments.SellFragment;
import app.fragments.SettingsFragment;
import app.fragments.StatisticsFragment;
import app.fragments.SyncFragment;
import app.fragments.TicketsFragment;
import app.fragments.TransactionsFragment;
import app.fragments.UsersFragment;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Inventory.Inventory_MovementActivity;
import mx.garnevan.pos.Activities.Sell.Sell_ClientSelect;
import mx.garnevan.pos.Activities.Sell.Sell_DiscountSelect;
import mx.garnevan.pos.Activities.Sell.Sell_Taxes;
import mx.garnevan.pos.Activities.Settings.Settings_web_edit;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.Activities.Transactions.Transactions_cashclosing;
import mx.garnevan.pos.Activities.Transactions.Transactions_filter;
import mx.garnevan.pos.Activities.Users.Users_add;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Toolbar options menu, null until onCreateOptionsMenu stores it. onNavigationItemSelected
     * checks for null before switching actions, because the first selection made in onCreate runs
     * before the menu exists; the other callers of top_menu_switch and the client-label code
     * expect it to be set.
     */
    public Menu top_menu = null;
    public FloatingActionButton fab;
    /**
     * Drawer entries picked by position in onCreate (0, 1 and 8). The action views of ticket_item
     * and sync_item hold the pending-order badge and the success and error icons that the timer
     * updates.
     */
    public MenuItem main_item, ticket_item, sync_item;
    public NavigationView navigationView;
    public Handler updateHandler, validateHandler;
    /**
     * Replaced by a fresh helper on each getOrder_count call and closed at the end of that call,
     * so it holds no open connection between timer ticks.
     */
    private AppDatabaseHelper DB;
    /**
     * Subscription code saved just before a full download starts under
     * request_subscription_change. The request_subscription_change_validate branch compares it
     * with the code read after the download.
     */
    public String last_suscription = "";
    /**
     * Each of these fields points to the fragment most recently created for its section and is
     * overwritten on every visit. Toolbar handlers and result handlers call into them, so they
     * rely on the user having opened that section first; toolbar items for a section only become
     * visible through top_menu_switch after navigating there.
     */
    public TicketsFragment fragment_tickets;
    public TransactionsFragment fragment_transactions;
    public InventoryFragment fragment_inventory;
    public ProductsFragment fragment_products;
    public SellFragment fragment_sell;
    /**
     * Polling timer created in onCreate; onDestroy cancels it and sets it to null.
     */
    private Timer timer;
    /**
     * Compares the fully qualified class name of the given service with each entry the system
     * reports as running, and returns true on the first match, false if there is none. onCreate
     * uses it so the sync service is configured and started only once. Passing Integer.MAX_VALUE
     * asks for every entry the system is willing to return.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout._activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs before the first fragment is created further down in onCreate, so that fragment is
        // built after the money format has been reloaded.
        AppUtils.reloadMoneyFormat(MainActivity.this);

        fab = findViewById(R.id.fab);
        // Builds a new SellFragment on each tap and stores it in fragment_sell, so the sell
        // toolbar actions and the sell result branches operate on this instance. The fragment goes
        // onto the back stack, the button hides itself while the sell screen is shown, and the
        // toolbar switches to the sell actions.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment_sell = new SellFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.root_frame, fragment_sell);
                transaction.addToBackStack(null);
                transaction.commit();
                setTitle(R.string.menu_sell);
                fab.setVisibility(View.GONE);

                top_menu_switch(R.id.nav_sell);

            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The toggle ties the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        Log.e("BUILD_VARIANT", "release");
        Log.e("DEFAULT_SUBSCRIPTION",":" + AppUtils.getSuscription(MainActivity.this).equals(AppUtils.default_suscription));
        Log.e("DEFAULT_PERMISSION",":" + AppUtils.hasPermission(MainActivity.this, "menu_sell"));
        // A user holding "menu_subscription_pro_detail" keeps every drawer entry visible.
        // Otherwise each entry is hidden when its own permission key is missing.
        // onNavigationItemSelected checks the same keys again, so an entry that is still reached,
        // for example through goToTickets, leads to the upgrade screen instead of the section.
        if(!AppUtils.hasPermission(MainActivity.this, "menu_subscription_pro_detail")){
            if(!AppUtils.hasPermission(MainActivity.this, "menu_sell")){
                navigationView.getMenu().findItem(R.id.nav_sell).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_orders")){
                navigationView.getMenu().findItem(R.id.nav_tickets).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_transactions")){
                navigationView.getMenu().findItem(R.id.nav_transactions).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_products")){
                navigationView.getMenu().findItem(R.id.nav_products).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_clients")){
                navigationView.getMenu().findItem(R.id.nav_clients).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_inventory")){
                navigationView.getMenu().findItem(R.id.nav_inventory).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_statistics")){
                navigationView.getMenu().findItem(R.id.nav_statistics).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_users")){
                navigationView.getMenu().findItem(R.id.nav_users).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_settings")){
                navigationView.getMenu().findItem(R.id.nav_settings).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_sync")){
                navigationView.getMenu().findItem(R.id.nav_sync).setVisible(false);
            }
            if(!AppUtils.hasPermission(MainActivity.this, "menu_help")){
                navigationView.getMenu().findItem(R.id.nav_help).setVisible(false);
            }
        }
        // The items are picked by position, not by id. Reordering the drawer menu resource changes
        // which entries are treated as main, tickets and sync. Index 8 must be the entry whose
        // action view contains ic_success and ic_error, and index 1 the one with the badge.
        main_item = navigationView.getMenu().getItem(0);
        ticket_item = navigationView.getMenu().getItem(1);
        sync_item = navigationView.getMenu().getItem(8);


        // Checks the first drawer entry and runs the normal selection path to show the opening
        // screen. top_menu is still null here, so the toolbar switch is skipped;
        // onCreateOptionsMenu later applies the sell actions and reads
        // fragment_sell.selectedClient.
        main_item.setChecked(true);
        onNavigationItemSelected(main_item);

        // Uses the in-app review API in two asynchronous steps: requestReviewFlow obtains a
        // ReviewInfo, and only on success launchReviewFlow is called with it. Whether a dialog is
        // actually shown is decided by the review service, and the completion result is only
        // logged.
        if(AppUtils.requestReview(MainActivity.this)) {
            ReviewManager reviewManager = ReviewManagerFactory.create(MainActivity.this);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Log.e("review_info", reviewInfo.toString());
                    Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(result -> Log.e("review_result", result.toString()));
                } else {
                    // A failed review request is logged and does not affect the rest of onCreate.
                    Log.e("review_error", task.getException().getMessage());
                }
            });
        }

        // Sync settings are applied only when the service is not yet running. For the default
        // subscription the free interval goes into AppUtils.sync_seconds. Otherwise the stored
        // "sync_frecuency" goes into sync_seconds_end, and an empty stored value keeps the current
        // sync_seconds_end. The start check below reads sync_seconds_end only.
        if(!isMyServiceRunning(_SyncService.class)){
            if(AppUtils.getSuscription(MainActivity.this).equals(AppUtils.default_suscription)) {
                AppUtils.sync_seconds = AppUtils.sync_seconds_free;
            }else{
                String sync_frecuency_settings = SessionManager.getValue(MainActivity.this, "sync_frecuency");
                // Example: stored "300" sets 300; stored "" parses the existing value back; stored
                // "-1", written by the manual option in updateSyncSettings, sets -1. A non-numeric
                // stored string would make Integer.parseInt throw NumberFormatException.
                AppUtils.sync_seconds_end = Integer.parseInt(sync_frecuency_settings.equals("")?String.valueOf(AppUtils.sync_seconds_end):sync_frecuency_settings);
            }
            Log.e("_SyncService_frec", ":" + AppUtils.sync_seconds_end);
            // Zero and negative values, including -1 for manual sync, leave the service stopped.
            if(AppUtils.sync_seconds_end > 0) {
                startService(new Intent(MainActivity.this, _SyncService.class));
            }
        }
        // java.util.Timer runs its tasks on its own background thread. Both refresh methods change
        // views, so each tick is posted to the UI thread with runOnUiThread. The first tick comes
        // one second after creation.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order count first, then sync icons. Both read only the database and
                        // session values, so their order does not matter.
                        getOrder_count();
                        checkSync();
                    }
                });
            }
        }, 1000, 5000); // first run after 1s, then every 5s
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks. Without it the timer thread would keep posting view
        // updates after the activity is destroyed. Setting the field to null makes a second pass
        // through this block harmless.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Walks the fragments currently added to the manager from the last to the first and returns
     * the first one whose fully qualified class name ends with the given text. Returns null when
     * nothing matches or no fragment is added. Example: "TicketsFragment" matches
     * app.fragments.TicketsFragment, and so would any other class whose name ends with those
     * characters.
     */
    public Fragment getFragment(String fragment_name){
        int index = 0;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(index = fragments.size()-1;index >=0 ;index--)
        {
            Fragment fragment = fragments.get(index);
            if(fragment.getClass().getName().endsWith(fragment_name)){
                return fragment;
            }
        }
        return null;
    }

    /**
     * Shows either the success icon or the error icon on the sync drawer entry. Success requires
     * both "sync_up_success" and "sync_down_success" to equal "1"; any other value, including an
     * empty one, shows the error icon. The update runs 300 ms later on a Handler bound to the
     * calling thread's looper, and every caller shown here is on the UI thread.
     */
    public void checkSync(){

        Log.e("MAIN_ONACTIVITYRESULT","checkSync");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                LinearLayout sync_menu_item_view = (LinearLayout) sync_item.getActionView();
                ImageView ic_success = sync_menu_item_view.findViewById(R.id.ic_success);
                ImageView ic_error = sync_menu_item_view.findViewById(R.id.ic_error);
                if(SessionManager.getValue(getApplicationContext(), "sync_up_success").equals("1") && SessionManager.getValue(getApplicationContext(), "sync_down_success").equals("1")) {
                    ic_success.setVisibility(View.VISIBLE);
                    ic_error.setVisibility(View.GONE);
                }else{
                    ic_success.setVisibility(View.GONE);
                    ic_error.setVisibility(View.VISIBLE);
                }

            }
        }, 300);
    }

    /**
     * Counts sales rows with done = 0 for the company id stored under "cid", updates the badge on
     * the tickets drawer entry, and returns the count. A new helper is opened and closed on every
     * call, which the timer triggers every five seconds. Any exception during the query is logged
     * and leaves the count at 0, so the badge hides.
     */
    public int getOrder_count(){
        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();
        int count = 0;
        try{
            Cursor query = DB.getWritableDatabase().rawQuery("SELECT count(*) as count from cnpr_sales where done = 0 and id_company = ?;", new String[]{SessionManager.getValue(MainActivity.this, "cid")});
            // count(*) returns exactly one row; the loop keeps the value of the last row read,
            // which here is that single row.
            if(query.moveToFirst()){do{count = query.getInt(0);}while(query.moveToNext());}query.close();
        }catch (Exception e){Log.e("update error", e.getMessage());}
        DB.close();

        LinearLayout ticket_menu_item_view = (LinearLayout) ticket_item.getActionView();
        TextView badge = ticket_menu_item_view.findViewById(R.id.badge);
        // Example: three open sales show a visible badge reading "3". Zero hides the badge,
        // although its text is still set to "0".
        if(count > 0)badge.setVisibility(View.VISIBLE);
        else{badge.setVisibility(View.GONE);}
        badge.setText(String.valueOf(count));
        return count;
    }

    /**
     * Goes through the same path as tapping the tickets drawer entry, including the "menu_orders"
     * permission check and the upgrade screen when it is missing.
     */
    public void goToTickets(){
        onNavigationItemSelected(ticket_item);
    }


    /**
     * Sends the user to the home screen instead of finishing, so this activity and its fragments
     * stay in their task. FLAG_ACTIVITY_NEW_TASK is required to start the home activity from here.
     */
    public void minimizeApp(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Dispatches on requestCode only; resultCode is never checked, so a cancelled child activity
     * triggers the same follow-up as a completed one. checkSync runs first, so the sync icons
     * refresh after any child activity returns. Codes that match no branch only get that refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        checkSync();

        Log.e("MAIN_ONACTIVITYRESULT",":" + requestCode);

        // Client and product edits rebuild their list section with a new fragment. The new
        // ClientsFragment is not kept in a field, and the toolbar is not switched here.
        if(requestCode == AppUtils.request_client_edit) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, new ClientsFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            setTitle(R.string.menu_clients);
        }

        else if(requestCode == AppUtils.request_product_edit) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, new ProductsFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            setTitle(R.string.menu_products);
        }

        else if(requestCode == AppUtils.request_sell_client_select) {

            // The chosen client is copied into fragment_sell only when both extras are present.
            // Without them the previous selection stays, but the toolbar label below is still
            // redrawn.
            if(data != null) {
                if(data.hasExtra("client_name") && data.hasExtra("client_id")) {
                    fragment_sell.selectedClient.setName(data.getStringExtra("client_name"));
                    fragment_sell.selectedClient.setId(data.getStringExtra("client_id"));
                    fragment_sell.setSelectedClient(fragment_sell.selectedClient);
                }
            }

            // Redraws the toolbar client label. An empty client id shows the add icon with no text
            // or border; otherwise the label shows the client name with the selected icon and a
            // white border. onCreateOptionsMenu and reloadClientSell apply the same rule. This
            // branch needs both top_menu and fragment_sell to be set.
            TextView client_name = top_menu.findItem(R.id.menu_sell_client_add).getActionView().findViewById(R.id.client_name);
            if(fragment_sell.selectedClient.getId().equals("")){
                client_name.setText("");
                client_name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable._ic_user_add, 0);
                client_name.setBackground(null);
            }
            else {
                client_name.setText(fragment_sell.selectedClient.getName());
                client_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable._ic_user_selected, 0);
                client_name.setBackgroundResource(R.drawable.layout_border_white);
            }
        }
        else if(requestCode == AppUtils.request_sell_discount_select) {
            // The discount type and amount are passed to the sell fragment as the strings
            // received. If either extra is missing, the current discount is kept.
            if(data != null) {
                if(data.hasExtra("disc_type") && data.hasExtra("disc_quant")) {
                    Log.e("select discount 1", data.getStringExtra("disc_type") + ";" + data.getStringExtra("disc_quant"));
                    fragment_sell.setDiscount(data.getStringExtra("disc_type"),data.getStringExtra("disc_quant"));
                }
            }
        }
        else if(requestCode == AppUtils.request_sell_payment) {

            // After payment a new SellFragment instance replaces the one in the container and
            // becomes fragment_sell, so later sell actions target the new screen.
            fragment_sell = new SellFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, fragment_sell);
            transaction.addToBackStack(null);
            transaction.commit();
            setTitle(R.string.menu_sell);
            fab.setVisibility(View.GONE);

        }

        else if(requestCode == AppUtils.request_account_edit) {

            // Refreshes the account name in the drawer header after the account has been edited.
            Log.e("ONACTIVITYRESULT","request_setting_account");

            TextView account_name = findViewById(R.id.account_name_1);
            account_name.setText(String.valueOf(SessionManager.getValue(MainActivity.this, "name")));

            Boolean to_main = true;

            // Looks for any checked item in the toolbar menu. Only when none is checked does the
            // account screen reopen through toFragmentAccount.
            for (int i = 0; i < top_menu.size(); i++) {
                if(top_menu.getItem(i).isChecked()){
                    to_main = false;
                    Log.e("SELECTED MENU",":" + i);
                }
            }
            if(to_main){
                toFragmentAccount(null);
            }
        }

        else if(requestCode == AppUtils.request_transaction_filter){

            // Needs both a result intent and an existing transactions fragment. Each filter value
            // is copied only when its extra is present; filter_date1 and filter_date2 are also
            // skipped when null, so the previous range remains. The fragment then reloads with
            // whatever values it now holds.
            if(data != null && fragment_transactions != null) {
                if (data.hasExtra("filter_type")) {
                    Log.e("data", "filter_type: " + data.getStringExtra("filter_type") );
                    fragment_transactions.filter_type = data.getStringExtra("filter_type");
                }
                if (data.hasExtra("filter_date")) {
                    Log.e("filter_date", "data: " + data.getStringExtra("filter_date") );
                    fragment_transactions.filter_date = data.getStringExtra("filter_date");
                }
                if (data.hasExtra("filter_date1") && data.getStringExtra("filter_date1") != null) {
                    Log.e("filter_date1", "data: " + data.getStringExtra("filter_date1") );
                    fragment_transactions.filter_date1 = data.getStringExtra("filter_date1");
                }
                if (data.hasExtra("filter_date2") && data.getStringExtra("filter_date2") != null) {
                    Log.e("filter_date2", "data: " + data.getStringExtra("filter_date2") );
                    fragment_transactions.filter_date2 = data.getStringExtra("filter_date2");
                }
                fragment_transactions.reload();
            }

        }
        else if(requestCode == AppUtils.request_transaction_cashclosing){
            // Reloads the transactions list after a cash closing. This branch assumes
            // fragment_transactions is set.
            fragment_transactions.reload();
        }

        else if(requestCode == AppUtils.request_tickets){
            Log.e("RELOAD", "TICKETS");
            // syncUpOrder only navigates to the tickets section, so this branch and
            // request_tickets_sync reach the same screen.
            syncUpOrder();
        }

        else if(requestCode == AppUtils.request_tickets_sync){
            goToTickets();
        }
        else if(requestCode == AppUtils.request_inventory_movement){

            // The inventory list reloads only if the inventory section has been opened at least
            // once in this activity.
            if(fragment_inventory != null) {
                fragment_inventory.reload();
            }

        }
        else if(requestCode == AppUtils.request_sell_taxes) {

            // Returning from the taxes screen rebuilds the sell screen in the same way as
            // returning from payment.
            fragment_sell = new SellFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, fragment_sell);
            transaction.addToBackStack(null);
            transaction.commit();
            setTitle(R.string.menu_sell);
            fab.setVisibility(View.GONE);

        }
        else if(requestCode == AppUtils.request_user_edit) {

            Log.e("main_sleep","start");

            // Adding a user starts a two-step chain: a full download with "next" set to false,
            // whose result comes back under request_sync_users and then shows the users list.
            Intent intent = new Intent(MainActivity.this, FullDownload.class);
            intent.putExtra("next",false);
            startActivityForResult(intent, AppUtils.request_sync_users);

        }
        else if(requestCode == AppUtils.request_sync_users) {

            // Second step of the chain above. The new UsersFragment replaces the container, but
            // the title and toolbar actions are not changed here.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, new UsersFragment());
            transaction.addToBackStack(null);
            transaction.commit();

            Log.e("main_sleep","end");

        }
        else if(requestCode == AppUtils.request_subscription_change) {
            // Only users with the default role go on to the download. The current subscription is
            // saved first so the validate branch can tell whether the download changed it.
            String role = AppUtils.getRole(MainActivity.this);
            if (role.equals(AppUtils.default_role)) {
                last_suscription = AppUtils.getSuscription(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, FullDownload.class);
                intent.putExtra("next", false);
                startActivityForResult(intent, AppUtils.request_subscription_change_validate);
            }
        }
        else if(requestCode == AppUtils.request_subscription_change_validate) {
            String last_subscription = AppUtils.getSuscription(MainActivity.this);
            // When the subscription read after the download differs from the saved one, the
            // process restarts so permissions, drawer entries and sync intervals are rebuilt from
            // the new value. When it is unchanged, nothing happens.
            if(!last_subscription.equals(last_suscription)) {
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                ComponentName mComponentName = mStartActivity.getComponent();
                // makeRestartActivityTask builds an intent that clears the task and starts the
                // launcher activity as its root. exit(0) then ends the process, so static fields
                // such as the AppUtils sync values start from their initial values.
                Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
                startActivity(mIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }


    /**
     * Lets code holding this activity feed a request code into the same dispatch as a real
     * activity result, for example to trigger a navigation without launching a child activity.
     */
    public void onActivityResultPublic(int requestCode, int resultCode, Intent data){
        onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Order of checks: an open drawer is closed first. Otherwise the count of fragments currently
     * added to the manager decides, which is not the back-stack depth. With exactly one fragment
     * the app stays open and changes screen; any other count, zero included, falls to the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            int count = 0;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            count = fragments.size();

            for (int i = 0; i < count; i++) {
                Fragment fragment = fragments.get(i);
                Log.e("NAME_onnavi: ", fragment.getClass().getName());
            }
            Log.e("COUNTBACK_onnavi: ", String.valueOf(count));

            if (count == 1) {
                // Matches the sell screen's class name. The search panel is closed before the exit
                // prompt is offered.
                if(fragments.get(0).getClass().getName().endsWith("SellFragment")) {

                    // Uses fragment_sell and assumes it is the sell fragment found above. If its
                    // product search panel is visible, back only hides that panel.
                    if(fragment_sell.sell_product_list_scroll.getVisibility() == View.VISIBLE) {
                        fragment_sell.hideSearch();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(R.string.dialog_close_app_msg);
                        builder.setCancelable(true);

                        builder.setPositiveButton(R.string.dialog_close_app_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Confirming sends the app to the home screen through
                                        // minimizeApp rather than finishing the activity.
                                        minimizeApp();
                                    }
                                });

                        // A null listener on the negative button only dismisses the dialog.
                        builder.setNegativeButton(R.string.dialog_close_app_no, null);
                        builder.create().show();
                    }
                }
                else{
                    // Back from any single section other than sell returns to the first drawer
                    // entry instead of leaving the app.
                    main_item.setChecked(true);
                    onNavigationItemSelected(main_item);
                }
            } else {
                super.onBackPressed();
                Log.e("onnavi_result", "onBackPressed");

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Besides inflating the toolbar menu, this method fills the drawer header views, so the
        // header contents refresh whenever the options menu is created.
        getMenuInflater().inflate(R.menu.main, menu);

        TextView account_name = findViewById(R.id.account_name_1);
        // A missing header view is treated as a broken screen state, and the whole process
        // restarts instead of filling the header.
        if(account_name == null){
            restartApp();
        }else{
            account_name.setText(String.valueOf(SessionManager.getValue(MainActivity.this, "name")));



            RelativeLayout subscription_status = findViewById(R.id.nav_subscription_button);
            // A non-default subscription colours the subscription button with the primary colour;
            // the default subscription uses the danger colour.
            if(!AppUtils.getSuscription(MainActivity.this).equals(AppUtils.default_suscription)) {
                subscription_status.setBackground(getDrawable(R.color.colorPrimary));
            }else {
                subscription_status.setBackground(getDrawable(R.color.colorDanger));
            }

            RelativeLayout web_status = findViewById(R.id.nav_web_button_1);
            // With the "setting_store_web" permission, the first web button opens the store web
            // portal address in a browser. Without it, the button opens the upgrade screen, whose
            // result is handled as a subscription change.
            web_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.hasPermission(getApplicationContext(), "setting_store_web")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.shop.example"));
                        startActivity(i);
                    }else{
                        Intent intent = new Intent(MainActivity.this, Suscription_upgrade_free_pro.class );
                        startActivityForResult(intent, AppUtils.request_subscription_change);
                    }
                }
            });

            RelativeLayout web_status_2 = findViewById(R.id.nav_web_button_2);
            // With the same permission, the second web button opens the web settings screen
            // without waiting for a result. Without it, the button opens the upgrade screen like
            // the first one.
            web_status_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.hasPermission(getApplicationContext(), "setting_store_web")) {
                        Intent intent = new Intent(MainActivity.this, Settings_web_edit.class );
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(MainActivity.this, Suscription_upgrade_free_pro.class );
                        startActivityForResult(intent, AppUtils.request_subscription_change);
                    }
                }
            });

            TextView store_name = findViewById(R.id.nav_company_name);
            store_name.setText(AppUtils.getStoreName(MainActivity.this, false));


            TextView suscription_current = findViewById(R.id.nav_subscription_current);
            try {
                // Looks up a string resource named "sub_" followed by the subscription code.
                // getIdentifier returns 0 when no such resource exists, getString(0) then throws
                // Resources.NotFoundException, and the catch clears the label.
                int current_id = getResources().getIdentifier("sub_" + AppUtils.getSuscription(MainActivity.this), "string", getApplicationContext().getPackageName());
                suscription_current.setText(getString(current_id));
            } catch (Exception e) {
                suscription_current.setText("");
            }

            TextView suscription_end = findViewById(R.id.subscription_end);
            // The end-date line is shown only when a non-empty "subscription_end" value is stored,
            // and it is prefixed with the localised caption.
            if(!SessionManager.getValue(MainActivity.this, "subscription_end").equals("")) {
                suscription_end.setVisibility(View.VISIBLE);
                suscription_end.setText(getString(R.string.subscription_current_end) + " " + SessionManager.getValue(MainActivity.this, "subscription_end"));
            }else{
                suscription_end.setVisibility(View.GONE);
            }

            TextView textView = findViewById(R.id.account_role);

            try {
                // The stored role is a JSON object whose "role_name" value is used as the name of
                // a string resource. Invalid JSON or a missing key throws JSONException, which is
                // caught, and the role label keeps its previous text.
                JSONObject jsnobject = new JSONObject(SessionManager.getValue(MainActivity.this, "role"));
                int rid = getResources().getIdentifier(String.valueOf(jsnobject.get("role_name")), "string", getPackageName());
                textView.setText(getText(rid));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The menu must be stored before top_menu_switch, which iterates it. The initial
            // toolbar actions are the sell ones whatever drawer entry is checked at this point.
            top_menu = menu;
            top_menu_switch(R.id.nav_sell);
            //head label
            TextView client_name = top_menu.findItem(R.id.menu_sell_client_add).getActionView().findViewById(R.id.client_name);
            // Applies the same client-label rule as the request_sell_client_select branch, reading
            // fragment_sell, which must already have been created by the first drawer selection.
            if(fragment_sell.selectedClient.getId().equals("")){
                client_name.setText("");
                client_name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable._ic_user_add, 0);
                client_name.setBackground(null);
            }
            else {
                client_name.setText(fragment_sell.selectedClient.getName());
                client_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable._ic_user_selected, 0);
                client_name.setBackgroundResource(R.drawable.layout_border_white);
            }

            // An item with a custom action view does not trigger onOptionsItemSelected when its
            // view is tapped, so the label forwards the tap to the handler as if the menu item
            // itself had been chosen.
            client_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(top_menu.findItem(R.id.menu_sell_client_add));
                }
            });
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Log.e("onNavigationItemSel", item.getItemId() + " = 2131231145");
        // Every case except sell checks its permission key. Allowed: a new fragment replaces the
        // container, goes onto the back stack and sets the title. Denied: the upgrade screen opens
        // for request_subscription_change and the method returns false, which skips closing the
        // drawer and switching the toolbar and leaves the item unselected.
        switch (item.getItemId()) {
            case R.id.nav_sell:{
                // Sell has no permission check and is the only case that hides the floating
                // button. No case here makes the button visible again.
                fragment_sell = new SellFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.root_frame, fragment_sell);
                transaction.addToBackStack(null);
                transaction.commit();
                setTitle(R.string.menu_sell);
                fab.setVisibility(View.GONE);

            } break;
            case R.id.nav_products: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_products")) {
                    // Kept in a field so the toolbar add action can call addAction on it.
                    fragment_products = new ProductsFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, fragment_products);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_products);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_tickets: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_orders")) {
                    // Kept in a field so the refresh and eye toolbar actions can reload it and
                    // change its view type.
                    fragment_tickets = new TicketsFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, fragment_tickets);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(getString(R.string.menu_tickets));

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_inventory: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_inventory")) {
                    // Kept in a field for the toolbar filter action and for the reload after an
                    // inventory movement.
                    fragment_inventory = new InventoryFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, fragment_inventory);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_inventory);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_transactions: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_transactions")) {
                    // Kept in a field so the filter and cash-closing results can update and reload
                    // it.
                    fragment_transactions = new TransactionsFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, fragment_transactions);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_transactions);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_clients: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_clients")) {
                    // Clients, statistics, users, settings, help and sync fragments are not stored
                    // in fields; nothing in this class calls into them after they are shown.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new ClientsFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_clients);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_statistics: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_statistics")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new StatisticsFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_statistics);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_users: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_users")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new UsersFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_users);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_settings: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_settings")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new SettingsFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_settings);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }

            }   break;
            case R.id.nav_help: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_help")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new HelpFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_help);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }
            }   break;
            case R.id.nav_sync: {
                if (AppUtils.hasPermission(MainActivity.this, "menu_sync")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.root_frame, new SyncFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    setTitle(R.string.menu_sync);

                } else {
                    startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                    return false;
                }

            }   break;

        }
        // Reached after any allowed selection and also for ids matching no case, so an unknown
        // item still closes the drawer and hides every toolbar action.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // top_menu is null only before onCreateOptionsMenu has run, which covers the selection
        // made in onCreate.
        if(top_menu != null) {
            top_menu_switch(item.getItemId());
        }
        // Returning true tells the drawer to show the item as selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks below are independent ifs rather than an else-if chain. Some return early;
        // the rest fall through to the superclass call at the end. Each handler uses the fragment
        // field of its section, which is set because top_menu_switch shows these items only after
        // navigating to that section.
        int id = item.getItemId();

        if (id == R.id.menu_transaction_filter) {
            // The current filter values are passed in so the filter screen opens with the previous
            // choice; its result comes back under request_transaction_filter.
            Intent returnIntent = new Intent(MainActivity.this, Transactions_filter.class);
            returnIntent.putExtra("filter_type_selected",fragment_transactions.filter_type);
            returnIntent.putExtra("filter_date_selected",fragment_transactions.filter_date);
            returnIntent.putExtra("filter_date_selected1",fragment_transactions.filter_date1);
            returnIntent.putExtra("filter_date_selected2",fragment_transactions.filter_date2);
            startActivityForResult(returnIntent, AppUtils.request_transaction_filter);
            return true;
        }

        if (id == R.id.menu_transaction_cashclosing) {
            // The default subscription gets the upgrade screen instead of cash closing, and the
            // click is reported as not handled.
            if (AppUtils.getSuscription(MainActivity.this).equals(AppUtils.default_suscription)) {
                startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
                return false;
            }else{
                startActivityForResult(new Intent(MainActivity.this, Transactions_cashclosing.class), AppUtils.request_transaction_cashclosing);
                return true;
            }
        }


        if (id == R.id.menu_inventory_add) {
            Intent returnIntent = new Intent(MainActivity.this, Inventory_MovementActivity.class);
            // The same movement screen serves both inventory actions; "type" 1 comes from the add
            // item and 2 from the minus item, and both results reload the inventory list.
            returnIntent.putExtra("type", 1);
            startActivityForResult(returnIntent, AppUtils.request_inventory_movement);
        }

        if (id == R.id.menu_inventory_minus) {
            Intent returnIntent = new Intent(MainActivity.this, Inventory_MovementActivity.class);
            returnIntent.putExtra("type", 2);
            startActivityForResult(returnIntent, AppUtils.request_inventory_movement);
        }

        if (id == R.id.menu_inventory_filter) {
            // Opens the filter inside the inventory fragment; no child activity is involved.
            fragment_inventory.openFilter();
            return true;
        }

        if (id == R.id.menu_clients_add) {
            startActivityForResult(new Intent(MainActivity.this, Clients_EditActivity.class), AppUtils.request_client_edit);
            return true;
        }

        if (id == R.id.menu_products_add) {
            // Adding a product is left to the products fragment.
            fragment_products.addAction();
        }
        if (id == R.id.menu_users_add) {
            startActivityForResult(new Intent(MainActivity.this, Users_add.class), AppUtils.request_user_edit);
            return true;
        }

        if (id == R.id.menu_settings) {
            // This item is visible only in the sync section. With the default subscription it
            // opens the upgrade screen; otherwise it opens the sync-frequency dialog.
            if (AppUtils.getSuscription(MainActivity.this).equals(AppUtils.default_suscription)) {
                startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
            }else{
                updateSyncSettings();

            }
        }

        if (id == R.id.menu_sell_client_add) {
            // The chosen client comes back through the request_sell_client_select branch.
            Intent returnIntent = new Intent(MainActivity.this, Sell_ClientSelect.class);
            startActivityForResult(returnIntent, AppUtils.request_sell_client_select);
        }
        if (id == R.id.menu_sell_taxes) {
            // Returning from the taxes screen rebuilds the sell fragment in onActivityResult.
            Intent returnIntent = new Intent(MainActivity.this, Sell_Taxes.class);
            startActivityForResult(returnIntent, AppUtils.request_sell_taxes);
        }

        if (id == R.id.menu_sell_discount) {
            Intent returnIntent = new Intent(MainActivity.this, Sell_DiscountSelect.class);
            // Passes the current discount and the sale total so the discount screen can start from
            // them.
            returnIntent.putExtra("disc_type",fragment_sell.disc_type);
            returnIntent.putExtra("disc_quant",fragment_sell.disc_quant);
            returnIntent.putExtra("total",fragment_sell.sell_total);
            startActivityForResult(returnIntent, AppUtils.request_sell_discount_select);
        }

        if (id == R.id.menu_sell_clear) {
            // Asks for confirmation before clearing the sale. On yes, the fragment clears itself,
            // the sell toolbar actions are applied again and the client label goes back to its
            // empty add state; on no, the dialog closes.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.sell_trash_confirm))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment_sell.clearAll();
                            top_menu_switch(R.id.nav_sell);

                            TextView client_name = top_menu.findItem(R.id.menu_sell_client_add).getActionView().findViewById(R.id.client_name);
                            client_name.setText("");
                            client_name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable._ic_user_add, 0);
                            client_name.setBackground(null);
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_no), null)
                    .show();
        }

        if (id == R.id.menu_refresh) {
            // Reloads the tickets list held in fragment_tickets.
            fragment_tickets.reload();
        }

        if (id == R.id.menu_eye_off) {
            // The two eye items toggle each other: choosing "eye off" shows the "eye on" item and
            // hides itself, then sets view_type 1 and reloads the tickets. The branch below does
            // the reverse with view_type 0.
            for (int i = 0; i < top_menu.size(); i++) {
                if (top_menu.getItem(i).getItemId() == R.id.menu_eye_on) {
                    top_menu.getItem(i).setVisible(true);
                } else if (top_menu.getItem(i).getItemId() == R.id.menu_eye_off) {
                    top_menu.getItem(i).setVisible(false);
                }
            }
            fragment_tickets.view_type = 1;
            fragment_tickets.reload();
        }
        if (id == R.id.menu_eye_on) {
            for (int i = 0; i < top_menu.size(); i++) {
                if (top_menu.getItem(i).getItemId() == R.id.menu_eye_on) {
                    top_menu.getItem(i).setVisible(false);
                } else if (top_menu.getItem(i).getItemId() == R.id.menu_eye_off) {
                    top_menu.getItem(i).setVisible(true);
                }
            }
            fragment_tickets.view_type = 0;
            fragment_tickets.reload();
        }

        // Unhandled ids and every branch without an early return reach the superclass, which also
        // handles standard items.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Public hook that redraws the toolbar client label from fragment_sell, using the same
     * empty-id rule as onCreateOptionsMenu. Needs both top_menu and fragment_sell to be set.
     */
    public void reloadClientSell(){
        Log.e("reloadClientSell","TRUE");
        //head label
        TextView client_name = top_menu.findItem(R.id.menu_sell_client_add).getActionView().findViewById(R.id.client_name);
        if(fragment_sell.selectedClient.getId().equals("")){
            client_name.setText("");
            client_name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable._ic_user_add, 0);
            client_name.setBackground(null);
        }
        else {
            client_name.setText(fragment_sell.selectedClient.getName());
            client_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable._ic_user_selected, 0);
            client_name.setBackgroundResource(R.drawable.layout_border_white);
        }
    }

    public void restartApp(){
        // Builds an intent that clears the task and starts the launcher activity again, then ends
        // the process with exit(0). Static values such as AppUtils.sync_seconds_end are therefore
        // recomputed from stored settings when onCreate runs in the new process.
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        ComponentName mComponentName = mStartActivity.getComponent();
        Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
        startActivity(mIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Only navigates to the tickets section, through the same permission check as the drawer.
     */
    public void syncUpOrder(){
        goToTickets();
    }

    /**
     * The View parameter matches the signature used by layout onClick handlers; onActivityResult
     * calls this method with null.
     */
    public void toFragmentAccount(View v){
        Log.e("CLIC","ACCOUNT");
        SessionManager.validateSession(MainActivity.this);
        // Pops the whole back stack first, so the account screen becomes the only entry. A back
        // press from it then sees one non-sell fragment and returns to the first drawer entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, new AccountFragment());
        transaction.addToBackStack(null);
        transaction.commit();
        setTitle(R.string.menu_account);
        // -1 matches no case in top_menu_switch, so every toolbar action is hidden on the account
        // screen.
        top_menu_switch(-1);

        // The account screen has no drawer entry, so every drawer item is unchecked.
        for(int i = 0; i<navigationView.getMenu().size();i++){
            navigationView.getMenu().getItem(i).setChecked(false);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * The upgrade result returns as request_subscription_change and goes through the download and
     * validate chain in onActivityResult.
     */
    public void toFragmentSubscription(View v) {
        startActivityForResult(new Intent(MainActivity.this, Suscription_upgrade_free_pro.class), AppUtils.request_subscription_change);
    }

    /**
     * Builds the list of toolbar item ids allowed for the given section, then shows exactly those
     * items and hides all others, the eye items included. Example: inventory with the add and
     * filter permissions but not remove shows add and filter and hides minus. Ids without a case,
     * such as -1 or statistics, leave the list empty and hide everything. top_menu must not be
     * null.
     */
    public void top_menu_switch(int menu_id){
        ArrayList<Integer> visible_menu = new ArrayList<Integer>();
        switch(menu_id){
            case R.id.nav_clients:
                if(AppUtils.hasPermission(MainActivity.this, "menu_clients_add")){
                    visible_menu.add(R.id.menu_clients_add);
                }
                break;
            case R.id.nav_products:
                if(AppUtils.hasPermission(MainActivity.this, "menu_products_add")){
                    visible_menu.add(R.id.menu_products_add);
                }
                break;
            case R.id.nav_inventory:
                if(AppUtils.hasPermission(MainActivity.this, "menu_inventory_add")){
                    visible_menu.add(R.id.menu_inventory_add);
                }
                if(AppUtils.hasPermission(MainActivity.this, "menu_inventory_remove")){
                    visible_menu.add(R.id.menu_inventory_minus);
                }
                if(AppUtils.hasPermission(MainActivity.this, "menu_inventory_filter")){
                    visible_menu.add(R.id.menu_inventory_filter);
                }
                break;
            case R.id.nav_tickets:
                // Refresh is the only toolbar action for tickets and needs no permission.
                visible_menu.add(R.id.menu_refresh);
                break;
            case R.id.nav_sell:
                // Client selection and clearing are always offered on the sell screen; discount
                // and taxes each depend on their own permission.
                visible_menu.add(R.id.menu_sell_client_add);
                if(AppUtils.hasPermission(MainActivity.this, "menu_sell_discount")) {
                    visible_menu.add(R.id.menu_sell_discount);
                }if(AppUtils.hasPermission(MainActivity.this, "menu_sell_taxes")) {
                    visible_menu.add(R.id.menu_sell_taxes);
                }
                visible_menu.add(R.id.menu_sell_clear);
                break;
            case R.id.nav_users:
                if(AppUtils.hasPermission(MainActivity.this, "menu_users_manage")){
                    visible_menu.add(R.id.menu_users_add);
                }
                break;
            case R.id.nav_transactions:
                // One permission controls both the filter and the cash-closing actions.
                if(AppUtils.hasPermission(MainActivity.this, "menu_transactions_all")){
                    visible_menu.add(R.id.menu_transaction_filter);
                    visible_menu.add(R.id.menu_transaction_cashclosing);
                }
                break;

            case R.id.nav_sync:
                // The sync section shows only the settings action, which opens the frequency
                // dialog or the upgrade screen.
                visible_menu.add(R.id.menu_settings);
                break;

            default:
                break;
        }
        for (int i = 0; i < top_menu.size(); i++) {
            if(visible_menu.contains(top_menu.getItem(i).getItemId())){
                top_menu.getItem(i).setVisible(true);
            }else {
                top_menu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * Shows a dialog with a spinner of seven sync intervals, preselects the current one, and on
     * confirmation stores the chosen interval in seconds under "sync_frecuency" and restarts the
     * app so onCreate applies it. The selection is mapped back by its visible text, so the labels
     * here and in the click handler must stay identical.
     */
    public void updateSyncSettings()
    {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Cambiar frecuencia de actualización");

        // The spinner is added to a custom layout inflated without a parent, which then becomes
        // the dialog's content view.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);

        final Spinner sync_time_pro = new Spinner(this);
        sync_time_pro.setGravity(Gravity.TOP | Gravity.LEFT);
        sync_time_pro.setHorizontalScrollBarEnabled(false);
        sync_time_pro.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams sync_time = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels; only the top margin of 30 separates the spinner from the content
        // above it.
        sync_time.setMargins(0,30,0,0);
        sync_time_pro.setLayoutParams(sync_time);
        String[] items = new String[]{
                "30 segundos (Default)",
                "1 minuto",
                "5 minutos",
                "10 minutos",
                "20 minutos",
                "30 minutos",
                "Sincronización manual"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, items);
        // Spinner positions follow the order of the items array. Example: a sync_seconds_end of
        // 600 selects position 3, "10 minutos", and -1 selects position 6, the manual option.
        sync_time_pro.setAdapter(adapter);

        // Each stored value preselects its entry. Any other value opens on position 0.
        if (AppUtils.sync_seconds_end== -1) {
            sync_time_pro.setSelection(6);
        } else if (AppUtils.sync_seconds_end == 30) {
            sync_time_pro.setSelection(0);
        } else if (AppUtils.sync_seconds_end == 60) {
            sync_time_pro.setSelection(1);
        } else if (AppUtils.sync_seconds_end == 5 * 60) {
            sync_time_pro.setSelection(2);
        } else if (AppUtils.sync_seconds_end == 10 * 60) {
            sync_time_pro.setSelection(3);
        } else if (AppUtils.sync_seconds_end == 20 * 60) {
            sync_time_pro.setSelection(4);
        } else if (AppUtils.sync_seconds_end == 30 * 60) {
            sync_time_pro.setSelection(5);
        }


        layout.addView(sync_time_pro);


        alertDialog.setView(layout);


        // The positive button stores the choice and restarts the app; it does not add anything
        // despite its label resource.
        alertDialog.setPositiveButton(getString(R.string.btn_add),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getSelectedView returns the row view shown for the current selection;
                        // its text is matched against the labels below.
                        TextView selected_item_text = (TextView) sync_time_pro.getSelectedView();

                        // Each label maps to its interval in seconds, for example "5 minutos" to
                        // "300" and "Sincronización manual" to "-1", which keeps the sync service
                        // stopped after the restart. Text matching no label leaves the stored
                        // value unchanged.
                        if(selected_item_text.getText().toString().equals("30 segundos (Default)")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "30");
                        }else if(selected_item_text.getText().toString().equals("1 minuto")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "60");
                        }else if(selected_item_text.getText().toString().equals("5 minutos")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "300");
                        }else if(selected_item_text.getText().toString().equals("10 minutos")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "600");
                        }else if(selected_item_text.getText().toString().equals("20 minutos")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "1200");
                        }else if(selected_item_text.getText().toString().equals("30 minutos")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "1800");
                        }else if(selected_item_text.getText().toString().equals("Sincronización manual")) {
                            SessionManager.setValue(getApplicationContext(), "sync_frecuency", "-1");
                        }

                        // The restart happens even when the stored value did not change.
                        restartApp();
                    }
                });


        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancelling closes the dialog without storing anything or restarting.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // on pressing cancel button
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }
}
