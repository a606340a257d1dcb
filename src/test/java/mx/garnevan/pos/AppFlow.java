package mx.garnevan.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host and a person do, for the start command and the tests: launch the app from its
 * launcher, follow each activity that it starts, type, pick and tap.
 */
public final class AppFlow {
    private static final AtomicInteger accounts = new AtomicInteger();

    private AppFlow() {
    }

    /** Launches the manifest's launcher activity, as the host does, and follows it. */
    public static Activity start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
    }

    /** Runs the main looper and background work until the app stops starting activities. */
    public static Activity follow(Activity current) throws Exception {
        for (int quiet = 0; quiet < 20; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                quiet = 0;
            } else if (next != null) {
                System.out.println("AppFlow: outside intent " + next);
            } else {
                Thread.sleep(100);
            }
        }
        return current;
    }

    public static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "mx.garnevan.pos");
    }

    public static void type(Activity activity, String viewId, String text) {
        ((TextView) activity.findViewById(id(viewId))).setText(text);
    }

    public static void pick(Activity activity, String viewId, int position) throws Exception {
        ((AdapterView<?>) activity.findViewById(id(viewId))).setSelection(position);
        follow(activity);
    }

    public static Activity tap(Activity activity, String viewId) throws Exception {
        activity.findViewById(id(viewId)).performClick();
        return follow(activity);
    }

    /** An e-mail no other test of this run has used (the stand-in server lives for the whole run). */
    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + accounts.incrementAndGet() + "@example.com";
    }

    /** The app's data as a new install has it (no database, no prefs), started up to the login screen. */
    public static Activity newInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("database.db");
        app.getSharedPreferences("sesion", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
        return tap(start(), "btn_change_lang");
    }

    public static Activity logIn(Activity login, String email, String password) throws Exception {
        type(login, "login_email", email);
        type(login, "login_password", password);
        return tap(login, "btn_account_login");
    }

    /** Yes in the dialog on screen (for example "already in use elsewhere": forced login). */
    public static Activity confirm(Activity current) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return follow(current);
    }

    /** From the start: chooses the language, signs up with a new account and lands on MainActivity. */
    public static Activity signUp(String email, String password) throws Exception {
        TestServer.start(true);
        Activity current = tap(start(), "btn_change_lang");
        current = tap(current, "btn_action_signin");
        type(current, "signin_name", "Ana");
        type(current, "signin_email", email);
        type(current, "signin_password", password);
        type(current, "signin_password_repeat", password);
        pick(current, "account_country", 1);
        return tap(current, "account_signin");
    }

    /**
     * The test alone sets the paid plan (the stand-in server is always on the free one): it writes
     * the app's own stored plan, and the paid plan's permissions by role, that AppUtils reads.
     */
    public static void paidPlan(Context context) {
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        helper.open();
        SQLiteDatabase db = helper.getWritableDatabase();
        Object[] cid = {SessionManager.getValue(context, "cid")};
        db.execSQL("UPDATE cnpr_company SET id_subscription = '2' WHERE id = ?", cid);
        db.execSQL("UPDATE sys_roles_permissions SET value = 1 WHERE id_company = ? AND permission IN"
                + " ('scan_fluid', 'menu_subscription_pro_detail', 'menu_statistics_full', 'setting_store_ticket_full')"
                + " AND (id_role = '1' OR (id_role = '2' AND permission <> 'menu_subscription_pro_detail') OR permission = 'scan_fluid')", cid);
        helper.close();
    }
}
