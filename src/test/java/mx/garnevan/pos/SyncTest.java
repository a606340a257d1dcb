/*
 * Robolectric tests that drive the app against the local HTTPS server TestServer starts, covering
 * the full download after login, the sync screen's "sync now", background sync and the paid
 * sync-frequency setting. Each test signs up or logs in through AppFlow and writes rows with
 * AppDatabaseHelper. It then checks both the device tables and the server's copy, which it reads
 * through the test-only /test/rows path. Setup saves AppUtils' two static sync intervals and
 * teardown puts them back, so one test's changes to them do not reach the next. save and restore
 * snapshot one install's database files and its sesion and config prefs, so a test can return to
 * an earlier install after another install took over the session.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.FullDownload;
import mx.garnevan.pos.Activities.StatusActivity;
import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the stand-in server (full download, sync now, background sync, sync frequency). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copies of AppUtils.sync_seconds and sync_seconds_end taken before each test; the background
     * test sets the end interval to 0 and the frequency test expects it to become 300.
     */
    private int syncSeconds, syncSecondsEnd;

    @Before
    public void server() throws Exception {
        // Passing true asks for the server's test-only paths; if an earlier test already started a
        // server, start only points the app at its URL again.
        TestServer.start(true);
        syncSeconds = AppUtils.sync_seconds;
        syncSecondsEnd = AppUtils.sync_seconds_end;
    }

    @After
    public void statics() {
        // Put the statics back even when a test failed halfway, since the tests assign them
        // directly.
        AppUtils.sync_seconds = syncSeconds;
        AppUtils.sync_seconds_end = syncSecondsEnd;
    }

    // ------------------------------------------------------------------ helpers

    private String text(int id) {
        return app.getString(id);
    }

    /** First column of the first row, "" when none. */
    private String value(String sql, String... args) {
        // Each call opens its own helper and closes it in finally, so a failing query does not
        // leave the database open. The method returns "" both when no row matches and when the
        // first column is NULL, which is why a deleted row reads as "".
        AppDatabaseHelper db = new AppDatabaseHelper(app);
        db.open();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            db.close();
        }
    }

    /** A row made through the app's own helper (synced = 0, this session's company). */
    private String insert(String table, String column, String text) {
        AppDatabaseHelper db = new AppDatabaseHelper(app);
        db.open();
        ContentValues values = new ContentValues();
        values.put(column, text);
        // The id returned here is what later queries and the server-row checks search for.
        String id = db.insert(table, values);
        db.close();
        return id;
    }

    private String serverRows(String table) throws Exception {
        // The cid comes from the current session, so the rows read belong to whichever account is
        // logged in now. The reply is returned as raw text, and callers only test it with contains
        // on an id.
        return TestServer.admin("/test/rows", "{\"cid\":\"" + SessionManager.getValue(app, "cid") + "\",\"table\":\"" + table + "\"}");
    }

    /** The sync screen's "sync now": FullDownload(next=false), whose end the screen then shows. */
    private void syncNow(MainActivity main) throws Exception {
        // Opens the sync screen through the drawer handler and lets AppFlow.follow settle it
        // before the button is tapped.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_sync));
        AppFlow.follow(main);
        AppFlow.tap(main, "sync_button");
        ShadowActivity.IntentForResult sync = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FullDownload.class.getName(), sync.intent.getComponent().getClassName());
        // The screen gets RESULT_CANCELED back for its FullDownload request, and the next follow
        // runs what the screen does on that result.
        shadowOf(main).receiveResult(sync.intent, Activity.RESULT_CANCELED, null);
        AppFlow.follow(main);
        // The shown dates must match the session values, and both success markers must be visible
        // after the round trip.
        assertEquals(SessionManager.getValue(app, "sync_up_date"), ((TextView) main.findViewById(R.id.sync_up_date)).getText().toString());
        assertEquals(SessionManager.getValue(app, "sync_down_date"), ((TextView) main.findViewById(R.id.sync_down_date)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sync_up_success).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sync_down_success).getVisibility());
    }

    /** One install's data: its database files and its prefs. */
    private static final class Install {
        /**
         * Keyed by file name, so companion files in the databases folder are saved along with
         * database.db.
         */
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, Map<String, ?>> prefs = new HashMap<>();
    }

    private Install save() throws Exception {
        Install install = new Install();
        for (File f : app.getDatabasePath("database.db").getParentFile().listFiles()) install.files.put(f.getName(), Files.readAllBytes(f.toPath()));
        // Each prefs file is copied into a new map, so prefs written after the snapshot do not
        // change the saved values.
        for (String name : new String[]{"sesion", "config"}) install.prefs.put(name, new HashMap<>(app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()));
        return install;
    }

    @SuppressWarnings("unchecked")
    private void restore(Install install) throws Exception {
        File dir = app.getDatabasePath("database.db").getParentFile();
        // Every file is removed first, so files created after the snapshot do not survive next to
        // the restored ones.
        for (File f : dir.listFiles()) f.delete();
        for (Map.Entry<String, byte[]> e : install.files.entrySet()) Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
        for (Map.Entry<String, Map<String, ?>> p : install.prefs.entrySet()) {
            // clear() drops keys added since the snapshot; the saved entries are then written back
            // one by one.
            SharedPreferences.Editor editor = app.getSharedPreferences(p.getKey(), Context.MODE_PRIVATE).edit().clear();
            for (Map.Entry<String, ?> e : p.getValue().entrySet()) {
                Object v = e.getValue();
                // SharedPreferences holds only these six value types, so the runtime type of each
                // saved value picks the matching put call.
                if (v instanceof String) editor.putString(e.getKey(), (String) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
                else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
            }
            // commit writes synchronously, so the queries right after restore see the restored
            // prefs.
            editor.commit();
        }
    }

    /**
     * Depth-first search that checks the root first and then each child in order. It returns the
     * first view of the wanted type, or null if there is none. The tests use it to reach the
     * Spinner inside a dialog's decor view.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void fullDownloadAfterLoginShowsEachTableAndBringsTheRows() throws Exception {
        String email = AppFlow.newEmail();
        AppFlow.signUp(email, "secret1");
        // Log in on a second install (the account is in use on the first: forced login).
        AppFlow.logIn(AppFlow.newInstall(), email, "secret1");
        // Accepts the forced-login dialog, which the second install gets because the account is
        // open on the first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-looper work posted up to one second ahead, so the activity start it schedules
        // is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // FullDownload is built from the recorded intent, so it gets the same extras the login
        // screen sent.
        FullDownload download = Robolectric.buildActivity(FullDownload.class, next).setup().get();
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        // The watcher records every text the details view takes, so the test can check in-between
        // progress values and not only the last one.
        download.sync_down_details.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });

        // follow runs the download to its end, and it must land on MainActivity.
        assertEquals(MainActivity.class, AppFlow.follow(download).getClass());
        String permissions = text(R.string.sync_down_pre) + " " + text(R.string.sys_roles_permissions);
        // Progress is shown per table as a percentage; the permissions table must show both 50%
        // and 100%.
        assertTrue(shown.toString(), shown.contains(permissions + " 50%") && shown.contains(permissions + " 100%"));
        assertTrue(shown.toString(), shown.contains(text(R.string.sync_down_pre) + " " + text(R.string.cnpr_warehouse) + " 100%"));
        assertFalse(shown.toString(), shown.toString().contains("\u221e")); // tables with no rows show 100% too
        assertEquals("1", SessionManager.getValue(app, "sync_down_success"));
        String cid = SessionManager.getValue(app, "cid");
        // The warehouse row came down from the server for this company, which proves the download
        // wrote rows and not only progress.
        assertEquals("Principal", value("SELECT name FROM cnpr_warehouse WHERE id_company = ?", cid));
        assertTrue(AppUtils.hasPermission(app, "menu_sync_exec"));
        // A permission stored as "0" for role 3 must also arrive, so denied entries are downloaded
        // along with granted ones.
        assertEquals("0", value("SELECT value FROM sys_roles_permissions WHERE id_company = ? AND id_role = '3' AND permission = 'menu_users'", cid));
    }

    @Test
    public void syncNowCarriesRowsAndDeletionsBetweenTwoInstalls() throws Exception {
        String email = AppFlow.newEmail();
        AppFlow.signUp(email, "secret1");
        // Starting the app after sign-up runs the download that brings this company's permissions.
        MainActivity first = (MainActivity) AppFlow.start(); // the start's download brings the permissions
        String product = insert("cnpr_products", "name", "Café");
        String client = insert("cnpr_clients", "name", "Luis");
        String category = insert("cnpr_categories", "category", "Bebidas");
        String cid = SessionManager.getValue(app, "cid");
        AppDatabaseHelper db = new AppDatabaseHelper(app);
        db.open();
        ContentValues ticket = new ContentValues();
        ticket.put("ticket_message_text", "Gracias");
        // The company row gets a ticket message that must later survive the second install's
        // login.
        db.update("cnpr_company", "id = '" + cid + "'", ticket);
        db.close();
        syncNow(first);
        assertTrue(serverRows("cnpr_products").contains(product));
        assertTrue(serverRows("cnpr_clients").contains(client));
        // Snapshot of the first install taken after its upload, used at the end to switch back to
        // it.
        Install firstInstall = save();

        // The second install logs in with the same account, and confirm accepts the takeover.
        MainActivity second = (MainActivity) AppFlow.confirm(AppFlow.logIn(AppFlow.newInstall(), email, "secret1"));
        assertEquals("Café", value("SELECT name FROM cnpr_products WHERE id = ?", product));
        assertEquals("Luis", value("SELECT name FROM cnpr_clients WHERE id = ?", client));
        // The company row this install made from the login reply did not undo the first one's settings.
        assertEquals("Gracias", value("SELECT ticket_message_text FROM cnpr_company WHERE id = ?", cid));
        db = new AppDatabaseHelper(app);
        db.open();
        // The category is deleted on the second install only; the next sync must carry the
        // deletion to the server.
        db.delete("cnpr_categories", category);
        db.close();
        syncNow(second);
        assertFalse(serverRows("cnpr_categories").contains(category));

        // Back to the first install: its session was taken over, so it logs in again and downloads.
        restore(firstInstall);
        // The restored first install still has the category locally before it downloads again.
        assertEquals("Bebidas", value("SELECT category FROM cnpr_categories WHERE id = ?", category));
        // The first install's session was taken over, so starting it leads to StatusActivity and
        // not to the main screen.
        assertEquals(StatusActivity.class, AppFlow.start().getClass());
        assertEquals(MainActivity.class, AppFlow.confirm(AppFlow.logIn(AppFlow.start(), email, "secret1")).getClass());
        // The fresh download after logging in again removes the deleted category here too, while
        // the product stays.
        assertEquals("", value("SELECT category FROM cnpr_categories WHERE id = ?", category));
        assertEquals("Café", value("SELECT name FROM cnpr_products WHERE id = ?", product));
    }

    @Test
    public void backgroundSyncRunsOnItsTimerWhileInFrontAndRetriesWithoutNetwork() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret1");
        // Sign-up starts _SyncService, and the interval is the free plan's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(_SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(AppUtils.sync_seconds_free, AppUtils.sync_seconds);
        String product = insert("cnpr_products", "name", "Café");

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network, so the service's first run cannot reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppUtils.sync_seconds_end = 0; // no pause after a run: the test plays the timer's next tick itself
        _SyncService service = Robolectric.buildService(_SyncService.class, started).create().startCommand(0, 1).get();
        // Polls up to 100 times at 100 ms, about 10 seconds, until the service is no longer busy
        // and the download flag reads "0".
        for (int i = 0; i < 100 && (service.bussy || !SessionManager.getValue(app, "sync_down_success").equals("0")); i++) Thread.sleep(100);
        assertEquals("0", SessionManager.getValue(app, "sync_down_success"));
        // The failed run must leave the row marked unsynced, so a later run still uploads it.
        assertEquals("0", value("SELECT synced FROM cnpr_products WHERE id = ?", product));

        // Only while the app is in front.
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The real process list is kept so the app can be put back in front later.
        List<ActivityManager.RunningAppProcessInfo> front = new ArrayList<>(activities.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The only process reported is this package at IMPORTANCE_CACHED, so the app looks as if
        // it is in the background.
        shadowOf(activities).setProcesses(Collections.singletonList(behind));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The timer's runnable is called directly. With the network back but the app behind,
        // nothing may change.
        service.findinBackground.run();
        assertEquals("0", SessionManager.getValue(app, "sync_down_success"));
        assertEquals("0", value("SELECT synced FROM cnpr_products WHERE id = ?", product));

        shadowOf(activities).setProcesses(front);
        // Back in front, the same runnable now uploads the product, marks it synced and reports
        // success both ways.
        service.findinBackground.run();
        assertEquals("1", SessionManager.getValue(app, "sync_up_success"));
        assertEquals("1", SessionManager.getValue(app, "sync_down_success"));
        assertEquals("1", value("SELECT synced FROM cnpr_products WHERE id = ?", product));
        assertTrue(serverRows("cnpr_products").contains(product));
        assertTrue(AppUtils.hasPermission(app, "menu_sync"));
    }

    @Test
    public void syncFrequencyNeedsAPaidPlanAndIsStoredAndUsed() throws Exception {
        MainActivity main = (MainActivity) AppFlow.signUp(AppFlow.newEmail(), "secret1");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // On the free plan, settings leads to the upgrade screen and not to the frequency dialog.
        assertEquals(Suscription_upgrade_free_pro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppFlow.paidPlan(app);
        // Starting again after paidPlan lets the menu open the frequency dialog.
        main = (MainActivity) AppFlow.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(2); // "5 minutos"
        // Idling lets the spinner's selection listener run before the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // restartApp ends the process after asking for the launcher: the host's part, played here.
        SecurityManager host = new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(host);
        try {
            // Idling runs the restart posted by the dialog; getting past it without an exception
            // means no exit was attempted.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app did not restart");
        } catch (SecurityException restart) {
            // the process would end here
        } finally {
            // Removed in finally so later code in this JVM can run without it.
            System.setSecurityManager(null);
        }
        // Spinner position 2 is stored as "300" under sync_frecuency.
        assertEquals("300", SessionManager.getValue(app, "sync_frecuency"));

        main = (MainActivity) AppFlow.follow(main);
        // After the restart, the end interval is read from the stored choice.
        assertEquals(300, AppUtils.sync_seconds_end);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)); // the dialog opens on the stored choice
        assertEquals(2, find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Spinner.class).getSelectedItemPosition());
        Intent service = null;
        // Drains every recorded service start and keeps the last, which must be the restarted
        // _SyncService.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) service = i;
        assertEquals(_SyncService.class.getName(), service.getComponent().getClassName());
    }
}
