/*
 * Drives the app's main screen end to end under Robolectric, each test starting from a freshly
 * signed-up owner whose start-up sync brings the company's rows. The static helpers are shared by
 * every test: open taps a drawer item and returns the fragment in root_frame, permission rewrites
 * one downloaded role permission, and restarts lets a step end the process without ending the test
 * JVM. Covered are the drawer and its header, a denied menu entry that opens the upgrade screen
 * instead, Back on Sell, the upgrade page and the sync after it, the account screen by permission,
 * and the review prompt.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.adapters.AccountMenuAdapter;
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
import mx.garnevan.pos.Activities.Account.Account_PasswordChangeActivity;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.Settings.Settings_account_edit;
import mx.garnevan.pos.Activities.Settings.Settings_store_edit;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (drawer, permission gate, upgrade screen, account screen, Back, review). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A new owner signs up, then starts the app again: the start syncs the company's rows down. */
    static MainActivity ownerMain() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        return (MainActivity) AppFlow.start();
    }

    static Fragment open(MainActivity main, int navId) {
        // The tap goes through the menu item's identifier action as a drawer tap would; idling the
        // main looper lets the posted fragment transaction commit before root_frame is read.
        main.navigationView.getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return screen(main);
    }

    static Fragment screen(MainActivity main) {
        // Whatever fragment sits in root_frame now, or null if no transaction has committed yet.
        return main.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets one permission of the session's role as a downloaded sys_roles_permissions row does. */
    static void permission(Activity activity, String key, boolean value) throws Exception {
        AppDatabaseHelper db = new AppDatabaseHelper(activity);
        db.open();
        try (Cursor row = db.getWritableDatabase().rawQuery("SELECT id FROM sys_roles_permissions WHERE id_company = ? AND id_role = ? AND permission = ?",
                new String[]{SessionManager.getValue(activity, "cid"), AppUtils.getRole(activity), key})) {
            assertTrue(row.moveToFirst());
            db.updateOrInsert("sys_roles_permissions", new JSONObject().put("id", row.getString(0))
                    .put("id_company", SessionManager.getValue(activity, "cid")).put("id_role", AppUtils.getRole(activity))
                    .put("permission", key).put("value", value));
        }
        db.close();
    }

    /** The activity asked for the upgrade screen, for the result that MainActivity acts on. */
    static Intent assertUpgradeStarted(Activity activity) {
        // A for-result start is checked first for its target class and for
        // AppUtils.request_subscription_change as request code, since MainActivity only acts on a
        // result carrying that code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Suscription_upgrade_free_pro.class.getName(), started.intent.getComponent().getClassName());
        assertEquals((int) AppUtils.request_subscription_change, started.requestCode);
        // The same start is also taken from the plain started-activity queue, so a later
        // getNextStartedActivity sees what comes after it; that intent is returned so callers can
        // build the upgrade screen from it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensEachScreenAndItsHeaderShowsUserStoreAndPlan() throws Exception {
        MainActivity main = ownerMain();
        // A fresh owner lands on Sell, with the header showing the signed-up name for both user
        // and store and the free plan.
        assertEquals(SellFragment.class, screen(main).getClass());
        assertEquals("Ana", text(main, R.id.account_name_1));
        assertEquals(main.getString(R.string.role_owner), text(main, R.id.account_role));
        assertEquals("Ana", text(main, R.id.nav_company_name));
        assertEquals("FREE", text(main, R.id.nav_subscription_current));
        // On the free plan the subscription end line is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.subscription_end).getVisibility());

        // items and screens are parallel arrays, index for index; nav_sell comes last so the loop
        // finishes back on Sell.
        int[] items = {R.id.nav_tickets, R.id.nav_transactions, R.id.nav_products, R.id.nav_inventory, R.id.nav_clients,
                R.id.nav_statistics, R.id.nav_users, R.id.nav_settings, R.id.nav_help, R.id.nav_sync, R.id.nav_sell};
        Class<?>[] screens = {TicketsFragment.class, TransactionsFragment.class, ProductsFragment.class, InventoryFragment.class,
                ClientsFragment.class, StatisticsFragment.class, UsersFragment.class, SettingsFragment.class, HelpFragment.class,
                SyncFragment.class, SellFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(main.navigationView.getMenu().findItem(items[i]).isVisible());
            assertEquals(screens[i], open(main, items[i]).getClass());
            // Each screen takes its drawer item's title as the activity title.
            assertEquals(main.navigationView.getMenu().findItem(items[i]).getTitle(), main.getTitle());
        }

        ((View) main.findViewById(R.id.account_name_1).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountFragment.class, screen(main).getClass());
        assertEquals(main.getString(R.string.menu_account), main.getTitle());
    }

    @Test
    public void aDeniedScreenOpensTheUpgradeScreenAndLeavesTheCurrentOne() throws Exception {
        MainActivity main = ownerMain();
        open(main, R.id.nav_clients);
        // The permission is revoked after Clients is open, so Clients is the screen a denied tap
        // must leave in place.
        permission(main, "menu_statistics", false);

        Fragment before = screen(main);
        // The same fragment instance comes back and the title still says Clients, so the denied
        // item replaced nothing.
        assertEquals(before, open(main, R.id.nav_statistics));
        assertEquals(main.getString(R.string.menu_clients), main.getTitle());
        assertUpgradeStarted(main);

        // Without menu_subscription_pro_detail the denied entry is not even shown.
        permission(main, "menu_subscription_pro_detail", false);
        // A newly built MainActivity sets its menu up from the stored permissions; once
        // menu_subscription_pro_detail is also denied the statistics item is hidden while allowed
        // items stay visible.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup().get();
        assertTrue(!again.navigationView.getMenu().findItem(R.id.nav_statistics).isVisible());
        assertTrue(again.navigationView.getMenu().findItem(R.id.nav_clients).isVisible());
    }

    @Test
    public void backReturnsToSellAndOnSellClosesTheSearchThenAsksBeforeLeaving() throws Exception {
        MainActivity main = ownerMain();
        open(main, R.id.nav_products);
        // Back from any screen other than Sell returns to Sell.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        SellFragment sell = (SellFragment) screen(main);

        // The search click shows the product list; the first Back only hides it again and opens no
        // dialog.
        main.findViewById(R.id.sell_search).performClick();
        assertEquals(View.VISIBLE, sell.sell_product_list_scroll.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, sell.sell_product_list_scroll.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second Back on Sell asks before leaving; the positive button sends the user to the
        // home screen through a CATEGORY_HOME intent.
        main.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_close_app_msg), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** Runs a step that restarts the app (a new task from the launcher, then Runtime.exit): the exit is stopped here. */
    static void restarts(Runnable step) {
        SecurityManager host = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Any System.exit or Runtime.exit inside step turns into this exception instead of
                // ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(host);
        try {
            step.run();
            // An AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it when step returns without exiting.
            throw new AssertionError("the app did not restart");
        } catch (RuntimeException e) {
            // The SecurityException may reach here wrapped in other runtime exceptions, so the
            // cause chain is walked until one is found.
            Throwable cause = e;
            while (cause != null && !(cause instanceof SecurityException)) cause = cause.getCause();
            assertTrue(String.valueOf(e), cause != null);
        } finally {
            // Runs on every path, so later tests run without the exit trap.
            System.setSecurityManager(null);
        }
    }

    /** The portal can't be had: the WebView keeps what the page would post to it. */
    @Implements(WebView.class)
    public static class PortalWebView extends ShadowWebView {
        /**
         * As a Robolectric shadow of WebView, postUrl only records its URL and body here and loads
         * nothing, so the test can read what the upgrade page sent.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    @Config(shadows = PortalWebView.class)
    public void upgradeScreenPostsTheSessionAndOpensTheBrowserWithAToken() throws Exception {
        MainActivity main = ownerMain();
        // The drawer's subscription button starts the upgrade screen for a result, just as a
        // denied item does.
        main.findViewById(R.id.nav_subscription_button).performClick();
        Intent intent = assertUpgradeStarted(main);
        Suscription_upgrade_free_pro upgrade = Robolectric.buildActivity(Suscription_upgrade_free_pro.class, intent).setup().get();

        PortalWebView page = Shadow.extract(upgrade.findViewById(R.id.subscription_webview));
        assertEquals("https://portal.example/upgrade_info", page.postedUrl);
        // The body is form-encoded and carries the session's uid, sid and cid in that order.
        assertEquals("uid=" + SessionManager.getValue(main, "uid") + "&sid=" + SessionManager.getValue(main, "sid")
                + "&cid=" + SessionManager.getValue(main, "cid"), new String(page.postedData));

        upgrade.findViewById(R.id.subscription_upgrade_btn).performClick();
        Intent browser = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Clearing the query compares only the base address; the token must be exactly 32
        // lowercase hex characters.
        assertEquals("https://portal.example/upgrade", browser.getData().buildUpon().clearQuery().build().toString());
        assertTrue(browser.getData().getQueryParameter("token").matches("[0-9a-f]{32}"));
    }

    @Test
    public void backFromTheUpgradeTheOwnerSyncsAndAChangedPlanRestartsTheApp() throws Exception {
        MainActivity main = ownerMain();
        // Calling toFragmentSubscription directly stands in for any of its triggers; its View
        // argument is passed as null.
        main.toFragmentSubscription(null);
        Intent intent = assertUpgradeStarted(main);
        // Even a cancelled upgrade makes MainActivity start a full download for the owner, to
        // check whether the plan changed.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.IntentForResult sync = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FullDownload.class.getName(), sync.intent.getComponent().getClassName());
        // The download is told not to continue with a next step, and it reports back under
        // request_subscription_change_validate.
        assertEquals(false, sync.intent.getBooleanExtra("next", true));
        assertEquals((int) AppUtils.request_subscription_change_validate, sync.requestCode);
        // Takes the same start off the plain queue so it is not mistaken for a later one.
        shadowOf(main).getNextStartedActivity();
        Activity download = Robolectric.buildActivity(FullDownload.class, sync.intent).setup().get();
        AppFlow.follow(download);
        assertTrue(download.isFinishing());
        // The plan is changed after the download finished, so delivering its result finds a plan
        // different from the one the app started with.
        AppFlow.paidPlan(main); // the paid plan, as the download of a company that paid brings it

        // The changed plan makes MainActivity restart the app, and restarts stops the exit that
        // ends that restart.
        restarts(() -> shadowOf(main).receiveResult(sync.intent, Activity.RESULT_CANCELED, null));
        // The activity that follow returns is the new main screen, whose header now shows the paid
        // plan.
        MainActivity restarted = (MainActivity) AppFlow.follow(main);
        assertEquals("PRO", text(restarted, R.id.nav_subscription_current));
    }

    static void tapRow(MainActivity main, RecyclerView list, int position) {
        ((AccountMenuAdapter.AccountMenuViewHolder) list.findViewHolderForAdapterPosition(position)).action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void accountScreenOffersMyAccountMyStorePasswordAndSignOutByPermission() throws Exception {
        MainActivity main = ownerMain();
        main.toFragmentAccount(null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_account);
        // An owner with every permission sees three rows.
        assertEquals(3, list.getAdapter().getItemCount());
        tapRow(main, list, 0);
        // My account opens for a result under request_account_edit, so the same start is then also
        // taken off the plain queue by started.
        ShadowActivity.IntentForResult account = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings_account_edit.class.getName(), account.intent.getComponent().getClassName());
        assertEquals((int) AppUtils.request_account_edit, account.requestCode);
        assertEquals(Settings_account_edit.class.getName(), started(main));
        tapRow(main, list, 1);
        assertEquals(Settings_store_edit.class.getName(), started(main));
        main.findViewById(R.id.btn_action_password_change).performClick();
        assertEquals(Account_PasswordChangeActivity.class.getName(), started(main));

        // With setting_store and setting_password denied, the reopened screen lists two rows and
        // hides the password button.
        permission(main, "setting_store", false);
        permission(main, "setting_password", false);
        main.toFragmentAccount(null);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.recycler_account);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.btn_action_password_change).getVisibility());

        // With the store row gone, position 1 is now sign-out; confirming it opens LogInActivity
        // and ends the session.
        tapRow(main, list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogInActivity.class.getName(), started(main));
        assertTrue(!SessionManager.isActive(main));
    }

    @Test
    public void theReviewPromptRunsOnTheTenthLaunchThroughAStoreWithNoReviewToShow() throws Exception {
        MainActivity main = ownerMain();
        // review_count lives in the private config preferences and is raised once per launch, so
        // the loop stops one launch short of AppUtils.review_first.
        SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
        while (config.getInt("review_count", 0) < AppUtils.review_first - 1) {
            Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No launch below the threshold reached the review flow, so nothing is logged under
        // review_result.
        assertTrue(ShadowLog.getLogsForTag("review_result").isEmpty());

        // The next launch reaches review_first: one review_info and one review_result log show the
        // flow ran, and the activity keeps running when there is no review to show.
        MainActivity tenth = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("review_info").size());
        assertEquals(1, ShadowLog.getLogsForTag("review_result").size());
        assertTrue(!tenth.isFinishing());
    }
}
