/*
 * Robolectric tests that hand data messages straight to _MessagingService.onMessageReceived and
 * read back what lands in the shadowed NotificationManager, plus a test that reads the topic set
 * from FirebaseMessaging after two app starts. The helpers split the work: message builds each
 * RemoteMessage from key/value pairs, service creates the service, and notifications and tap read
 * the shown notifications and the intent their content PendingIntent carries. Each test first
 * signs up through AppFlow, so the session holds the cid, uid and language that the targeting keys
 * are filled from.
 */
package mx.garnevan.pos;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;

import app.util.AppUtils;
import app.util.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to _MessagingService, and the topics the start subscribes to. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A data message as FCM hands it over: key, value, key, value... */
    static RemoteMessage message(String... pairs) {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key; ("title", "Hola", "body", "x") puts title=Hola and body=x.
        Bundle bundle = new Bundle();
        // Gives every test message a topic sender, as FCM sets for a topic message.
        bundle.putString("from", "/topics/all");
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    static _MessagingService service() {
        // create() runs the service's onCreate before any message is delivered, as the FCM event
        // intent would trigger on a device.
        return Robolectric.buildService(_MessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")).create().get();
    }

    static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The activity a tap on the notification opens (the top of its task stack). */
    static Intent tap(Notification notification) {
        // getSavedIntents returns every intent saved in the PendingIntent; a single-intent
        // PendingIntent yields an array of one, so the last index is also the first.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void aMessageForThisInstallShowsItsNotificationAndATapOpensTheAppOrItsAddress() throws Exception {
        Activity main = AppFlow.signUp(AppFlow.newEmail(), "secret12");
        _MessagingService service = service();
        // Every targeting key is set to this install's value: language and company id from the
        // session, role 1, subscription 1, and a version window from 1.1.9 to 1.2 that the app's
        // version must fall inside for the test to pass.
        service.onMessageReceived(message("title", "Hola", "body", "Tu plan", "_lang", AppUtils.getSelectedLang(main),
                "_id", SessionManager.getValue(main, "cid"), "_role", "1", "_subscription", "1",
                "_min_version", "1.1.9", "_max_version", "1.2"));
        assertEquals(1, notifications(main).size());
        Notification shown = notifications(main).getAllNotifications().get(0);
        assertEquals("Hola", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu plan", shown.extras.getString(Notification.EXTRA_TEXT));
        // A message without an action opens SplashActivity when tapped.
        assertEquals(SplashActivity.class.getName(), tap(shown).getComponent().getClassName());

        // No targeting keys at all, plus an action URL, so this message reaches everyone and its
        // tap should open the address.
        service.onMessageReceived(message("title", "Oferta", "body", "Mira", "action", "https://shop.example/promo"));
        // The count rises to 2, so the second notification is posted beside the first rather than
        // replacing it.
        assertEquals(2, notifications(main).size());
        for (Notification n : notifications(main).getAllNotifications()) {
            // Skips the Hola notification; only the Oferta one carries the view intent.
            if (!"Oferta".equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
            assertEquals(Uri.parse("https://shop.example/promo"), tap(n).getData());
        }
    }

    @Test
    public void aMessageWhoseTargetingDoesNotMatchThisInstallIsDropped() throws Exception {
        Activity main = AppFlow.signUp(AppFlow.newEmail(), "secret12");
        _MessagingService service = service();
        // Each pair mismatches exactly one key; the version window is broken from both sides, a
        // minimum of 1.2.0 above the app and a maximum of 1.1.55 below it.
        String[][] others = {{"_lang", "xx"}, {"_id", "someone-else"}, {"_role", "3"}, {"_subscription", "2"},
                {"_min_version", "1.2.0"}, {"_max_version", "1.1.55"}};
        // One message per pair, with only that key set, so each drop is owed to that key alone.
        for (String[] other : others) service.onMessageReceived(message("title", "x", "body", "y", other[0], other[1]));
        assertEquals(0, notifications(main).size());

        // An empty key targets everyone.
        service.onMessageReceived(message("title", "x", "body", "y", "_lang", "", "_id", "", "_role", "", "_subscription", ""));
        assertEquals(1, notifications(main).size());
    }

    @Test
    public void theStartSubscribesToTheTopicsOfThisInstall() throws Exception {
        AppFlow.signUp(AppFlow.newEmail(), "secret12");
        // The sign-up stores no country for the company: the first start's sync brings it down.
        AppFlow.start();
        // The second start is the one whose subscriptions can include the country saved by the
        // first start's sync.
        Activity main = AppFlow.start();
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        String cid = SessionManager.getValue(main, "cid");
        String uid = SessionManager.getValue(main, "uid");
        // Fixed topic all, company_ and client_ built from the session ids, and role,
        // subscription, country and currency all 1; contains is checked, so extra topics do not
        // fail the test.
        for (String topic : new String[]{"all", "company_" + cid, "client_" + uid, "role_1", "subscription_1", "country_1", "currency_1"}) {
            assertTrue(topic + " in " + topics, topics.contains(topic));
        }
    }
}
