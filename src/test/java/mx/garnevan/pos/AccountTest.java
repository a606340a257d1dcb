/*
 * Robolectric tests that drive the account screens through AppFlow helpers against TestServer.
 * They check which activity each step lands on, field errors, toasts, dialog messages and the
 * session values kept by SessionManager. Most tests sign up an address from AppFlow.newEmail and
 * work from there. TestServer.admin posts to test paths that read the server's mail outbox or
 * stored messages, or set an account's state.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ForcedLoginApi;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Account.Account_PasswordChangeActivity;
import mx.garnevan.pos.Activities.StatusActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The account jobs against the stand-in server (sign up, log in, passwords, status, session, contact). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context, used to resolve string resources and to read the session values the
     * activities under test write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // Runs before every test, so each test starts against a running server.
        TestServer.start(true);
    }

    /**
     * Resolves a string resource, so assertions compare against the text the user sees rather than
     * hard-coded words.
     */
    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Asks the main screen for the account fragment with a null argument. It returns what
     * AppFlow.follow yields from main, which the tests use as the account screen.
     */
    private Activity openAccountScreen(MainActivity main) throws Exception {
        main.toFragmentAccount(null);
        return AppFlow.follow(main);
    }

    @Test
    public void signUpStartsTheSessionAndOpensTheMainScreen() throws Exception {
        String email = AppFlow.newEmail();
        Activity main = AppFlow.signUp(email, "secret1");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(email, SessionManager.getValue(app, "email"));
        // A non-empty sid shows the server opened a session at sign-up.
        assertNotEquals("", SessionManager.getValue(app, "sid"));
        // The sign-up downloads the company first: its permissions fill the drawer.
        assertTrue(((MainActivity) main).navigationView.getMenu().findItem(R.id.nav_products).isVisible());
    }

    @Test
    public void signUpShowsEachFormError() throws Exception {
        String taken = AppFlow.newEmail();
        AppFlow.signUp(taken, "secret1");
        // The form is built after the first sign-up, so the taken email already exists on the
        // server.
        Activity form = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The name is left empty and the two passwords differ, so one tap should flag three fields
        // at once: name required, email format and password repeat.
        AppFlow.pick(form, "account_country", 1);
        AppFlow.type(form, "signin_email", "not-an-email");
        AppFlow.type(form, "signin_password", "secret1");
        AppFlow.type(form, "signin_password_repeat", "secret2");
        AppFlow.tap(form, "account_signin");
        assertEquals(text(R.string.error_field_required), ((TextView) form.findViewById(R.id.signin_name)).getError().toString());
        assertEquals(text(R.string.error_email_format), ((TextView) form.findViewById(R.id.signin_email)).getError().toString());
        assertEquals(text(R.string.error_password_repeat), ((TextView) form.findViewById(R.id.signin_password_repeat)).getError().toString());

        AppFlow.type(form, "signin_name", "Ana");
        AppFlow.type(form, "signin_email", taken);
        AppFlow.type(form, "signin_password_repeat", "secret1");
        // With every field valid the tap stays on the form, and the only error left is the
        // server's email-exists toast.
        assertEquals(form, AppFlow.tap(form, "account_signin"));
        assertEquals(text(R.string.signin_error_emailexist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutEndsTheSessionAndLogInDownloadsAndOpensTheMainScreen() throws Exception {
        String email = AppFlow.newEmail();
        MainActivity main = (MainActivity) AppFlow.signUp(email, "secret1");
        Activity account = openAccountScreen(main);
        RecyclerView menu = account.findViewById(R.id.recycler_account);
        // The last row of the account menu holds the sign-out action. Its view holder is looked up
        // by adapter position, so that row must be laid out.
        menu.findViewHolderForAdapterPosition(menu.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.nav_action).performClick();
        // Sign-out asks for confirmation; only after it is accepted does the login screen show
        // with an empty sid.
        Activity login = AppFlow.confirm(account);
        assertEquals(LogInActivity.class, login.getClass());
        assertEquals("", SessionManager.getValue(app, "sid"));

        // A wrong password keeps the login screen and shows the password toast.
        assertEquals(login, AppFlow.logIn(login, email, "wrong"));
        assertEquals(text(R.string.signin_error_password), ShadowToast.getTextOfLatestToast());
        // The server ended the old session, so no "already in use" question comes.
        Activity main2 = AppFlow.logIn(login, email, "secret1");
        assertEquals(MainActivity.class, main2.getClass());
        assertNotEquals("", SessionManager.getValue(app, "sid"));
        // A sync_down_success of "1" shows that the login also ran the download.
        assertEquals("1", SessionManager.getValue(app, "sync_down_success"));
    }

    @Test
    public void logInToAnAccountInUseElsewhereOffersTheForcedLogin() throws Exception {
        String email = AppFlow.newEmail();
        AppFlow.signUp(email, "secret1");
        String firstSid = SessionManager.getValue(app, "sid");

        // Logging in from a new install while the first session is live brings up the
        // already-in-use dialog instead of the main screen.
        Activity login = AppFlow.logIn(AppFlow.newInstall(), email, "secret1");
        assertEquals(LogInActivity.class, login.getClass());
        assertEquals(text(R.string.signin_error_alreadyexist),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        Activity main = AppFlow.confirm(login);
        assertEquals(MainActivity.class, main.getClass());
        // Accepting the dialog replaces the session, so the sid differs from the first one.
        assertNotEquals(firstSid, SessionManager.getValue(app, "sid"));
    }

    @Test
    public void passwordResetByEmail() throws Exception {
        String email = AppFlow.newEmail();
        AppFlow.signUp(email, "secret1");
        // The reset screen is reached from the login screen of a new install.
        Activity reset = AppFlow.tap(AppFlow.newInstall(), "btn_action_password");
        assertEquals(PasswordActivity.class, reset.getClass());

        // An unknown address is tried first and must be rejected before the known one is used.
        AppFlow.type(reset, "reset_email", AppFlow.newEmail());
        AppFlow.tap(reset, "btn_account_reset");
        assertEquals(text(R.string.signin_error_notexist), ShadowToast.getTextOfLatestToast());

        AppFlow.type(reset, "reset_email", email);
        AppFlow.tap(reset, "btn_account_reset");
        assertEquals(text(R.string.success_password_reset), ShadowToast.getTextOfLatestToast());
        // The server outbox for this email must hold a password_reset entry.
        assertTrue(TestServer.admin("/test/outbox", "{\"email\":\"" + email + "\"}").contains("password_reset"));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        String email = AppFlow.newEmail();
        AppFlow.signUp(email, "secret1");
        Activity change = Robolectric.buildActivity(Account_PasswordChangeActivity.class).setup().get();
        // The new password goes into the fields with ids change_email and change_email_repeat, the
        // same value in both.
        AppFlow.type(change, "change_email", "secret2");
        AppFlow.type(change, "change_email_repeat", "secret2");
        AppFlow.tap(change, "btn_password_change");
        assertEquals(text(R.string.success_password_change), ShadowToast.getTextOfLatestToast());

        // The old password no longer works from a new install. The new one reaches the main screen
        // only after confirm, as the first install's session is still open.
        Activity login = AppFlow.logIn(AppFlow.newInstall(), email, "secret1");
        assertEquals(text(R.string.signin_error_password), ShadowToast.getTextOfLatestToast());
        AppFlow.logIn(login, email, "secret2");
        assertEquals(MainActivity.class, AppFlow.confirm(login).getClass());
    }

    @Test
    public void blockedAccountShowsItsErrorAndItsButtonLogsOut() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret1");
        // Marks the company, found by its cid, as blocked on the server, so the next start lands
        // on the status screen.
        TestServer.admin("/test/state", "{\"cid\":\"" + SessionManager.getValue(app, "cid") + "\",\"state\":\"blocked\"}");

        Activity status = AppFlow.start();
        assertEquals(StatusActivity.class, status.getClass());
        assertEquals(text(R.string.status_error_blocked), ((TextView) status.findViewById(R.id.message_error)).getText().toString());
        // On the blocked screen the logout button is shown; once confirmed, it clears the sid.
        status.findViewById(R.id.btn_action_logout).performClick();
        assertEquals(LogInActivity.class, AppFlow.confirm(status).getClass());
        assertEquals("", SessionManager.getValue(app, "sid"));
    }

    @Test
    public void sessionTakenElsewhereIsEndedAtStartAndByTheAccountScreen() throws Exception {
        String email = AppFlow.newEmail();
        MainActivity main = (MainActivity) AppFlow.signUp(email, "secret1");
        // Another install takes the account over: this install's session is no longer known.
        new ForcedLoginApi(app).execute(email, "secret1").get();

        openAccountScreen(main);
        // Opening the account screen checks the session with the server. The closed-session dialog
        // is shown, and the sid is already cleared before it is confirmed.
        assertEquals(text(R.string.session_error_closed),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", SessionManager.getValue(app, "sid"));
        assertEquals(LogInActivity.class, AppFlow.confirm(main).getClass());

        // At start, the status call of an unknown session (logout 1) ends it at once.
        Activity login = AppFlow.logIn(AppFlow.newInstall(), email, "secret1");
        AppFlow.confirm(login); // in use elsewhere: forced login
        // A second forced login from elsewhere makes this install's new session unknown before the
        // start.
        new ForcedLoginApi(app).execute(email, "secret1").get();
        Activity status = AppFlow.start();
        assertEquals(StatusActivity.class, status.getClass());
        assertEquals(text(R.string.session_error_invalid), ((TextView) status.findViewById(R.id.message_error)).getText().toString());
        // Unlike the blocked case, the logout button is hidden here and the sid is already empty.
        assertEquals(View.GONE, status.findViewById(R.id.btn_action_logout).getVisibility());
        assertEquals("", SessionManager.getValue(app, "sid"));
    }

    @Test
    public void contactMessageReachesTheServer() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret1");
        MainActivity main = (MainActivity) AppFlow.start(); // the start's download brings the permissions
        // The help item is selected by calling onNavigationItemSelected directly rather than by
        // tapping the drawer.
        MenuItem help = main.navigationView.getMenu().findItem(R.id.nav_help);
        main.onNavigationItemSelected(help);
        AppFlow.follow(main);

        AppFlow.type(main, "contact_subject", "Printer");
        AppFlow.tap(main, "contact_button");
        // A subject alone is not enough: the message field reports that it is required.
        assertEquals(text(R.string.error_field_required), ((TextView) main.findViewById(R.id.contact_message)).getError().toString());

        AppFlow.type(main, "contact_message", "It prints nothing");
        AppFlow.tap(main, "contact_button");
        assertEquals(text(R.string.contact_success), ShadowToast.getTextOfLatestToast());
        // The messages the server stored for the company must contain both the subject and the
        // body.
        String messages = TestServer.admin("/test/messages", "{\"cid\":\"" + SessionManager.getValue(app, "cid") + "\"}");
        assertTrue(messages, messages.contains("It prints nothing") && messages.contains("Printer"));
    }
}
