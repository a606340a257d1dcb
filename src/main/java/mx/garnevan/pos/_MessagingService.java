/*
 * Receives push data messages, drops those not meant for this install, and posts a system
 * notification for the rest. onMessageReceived checks the optional targeting keys _lang, _id,
 * _role, _subscription, _min_version and _max_version in turn. Each is compared against the app's
 * language, session values, subscription and its version 1.1.56, and the method returns early on
 * the first mismatch; a missing or empty key never filters. Messages that pass go to
 * showNotification, either directly when there is no img_url or after Picasso fetches the image on
 * the main thread. The bitmap is included only if that load succeeds.
 */
package mx.garnevan.pos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.util.AppUtils;
import app.util.SessionManager;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class _MessagingService extends FirebaseMessagingService {
    public String TAG = "_MessagingService";
    // Picasso holds targets weakly; pending targets are kept here until a callback fires.
    // Static: the service itself may be destroyed (and collected) before Picasso calls back.
    private static final Set<Target> pendingTargets = new HashSet<>();


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG,"idioma:"+remoteMessage.getData().get("_lang"));
        // Only a non-empty _lang that differs from the selected language rejects; e.g. _lang "en"
        // with the app set to "es" is dropped, while _lang "" passes.
        if (remoteMessage.getData().containsKey("_lang") && !remoteMessage.getData().get("_lang").equals("") && !remoteMessage.getData().get("_lang").equals(AppUtils.getSelectedLang(this))) {
            Log.e(TAG,"Validar idioma de aplicación");
            return;
        }

        if (remoteMessage.getData().containsKey("_id") && !remoteMessage.getData().get("_id").equals("")) {
            String id = remoteMessage.getData().get("_id");
            // The target id passes if it matches any of the session's uid, cid or sid values, so
            // one key can address a user, a company or a session.
            if (
                    !id.equals(SessionManager.getValue(this, "uid")) &&
                            !id.equals(SessionManager.getValue(this, "cid")) &&
                            !id.equals(SessionManager.getValue(this, "sid"))) {
                Log.e(TAG,"Validar compania, usuario o sesión");
                return;
            }
        }

        if (remoteMessage.getData().containsKey("_role") && !remoteMessage.getData().get("_role").equals("")) {
            String role = remoteMessage.getData().get("_role");
            String id_role="";
            try {
                // If the stored role is not valid JSON or lacks id, id_role stays empty, so any
                // non-empty _role is then rejected.
                JSONObject role_obj = new JSONObject(SessionManager.getValue(this, "role"));
                id_role = role_obj.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (  !id_role.equals(role) ) {
                Log.e(TAG,"Validar rol de usuario");
                return;
            }
        }

        if (remoteMessage.getData().containsKey("_subscription") && !remoteMessage.getData().get("_subscription").equals("")) {
            String subscription = remoteMessage.getData().get("_subscription");
            // Exact string match against the current subscription; no partial or case-insensitive
            // match.
            if (  !AppUtils.getSuscription(this).equals(subscription) ) {
                Log.e(TAG,"Validar suscripción de usuario");
                return;
            }
        }

        // Passes only when AppUtils.greaterOrEqualThan returns true for the fixed app version
        // 1.1.56 as first argument and the message's minimum as second.
        if (remoteMessage.getData().containsKey("_min_version") && !remoteMessage.getData().get("_min_version").equals("") && !AppUtils.greaterOrEqualThan("1.1.56", remoteMessage.getData().get("_min_version")) ) {
            Log.e(TAG,"Validar min versión de aplicación");
            return;
        }
        // Same check with the arguments swapped: passes only when greaterOrEqualThan(maximum,
        // "1.1.56") is true, so a message whose minimum and maximum are both 1.1.56 reaches this
        // build if that method treats equal versions as equal.
        if (remoteMessage.getData().containsKey("_max_version") && !remoteMessage.getData().get("_max_version").equals("") && !AppUtils.greaterOrEqualThan(remoteMessage.getData().get("_max_version"), "1.1.56")) {
            Log.e(TAG,"Validar max versión de aplicación");
            return;
        }

        Log.e(TAG,"MENSAJE RECIBIDO");
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "Type: " + remoteMessage.getMessageType());

        // title and body come from the data payload, not a notification payload; a missing key
        // gives null.
        final String finalTitle= remoteMessage.getData().get("title");
        final String finalBody = remoteMessage.getData().get("body");
        // Defaults of "" let the image branch below and the action check in showNotification call
        // equals without a null.
        final String finalAction= remoteMessage.getData().containsKey("action") ? remoteMessage.getData().get("action") : "";
        final String finalImgUrl = remoteMessage.getData().containsKey("img_url") ? remoteMessage.getData().get("img_url") : "";


        if( finalImgUrl.equals("")) {
            showNotification(this, finalTitle, finalBody, finalAction,null, null);
        }else {


            // onMessageReceived runs off the main thread, while Picasso's into(Target) must be
            // called on the main thread, so the load is posted to the main Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Log.e(TAG, "onBitmapLoaded");
                            // Removing the target in both callbacks drops the strong reference
                            // once Picasso has delivered a result.
                            pendingTargets.remove(this);
                            showNotification(_MessagingService.this, finalTitle, finalBody, finalAction, bitmap, null);
                        }
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            Log.e(TAG, "onBitmapFailed");
                            pendingTargets.remove(this);
                            // A failed image load still shows the notification, only without the
                            // big picture.
                            showNotification(_MessagingService.this, finalTitle, finalBody, finalAction, null, null);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };
                    pendingTargets.add(target);
                    Picasso.with(_MessagingService.this).load(finalImgUrl).into(target);
                }
            });
        }

    }

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }



    /**
     * The id comes from Random.nextInt, so each call normally posts a separate notification
     * instead of replacing an earlier one. With an empty action a tap reopens SplashActivity;
     * otherwise the action is parsed as a URI and opened with ACTION_VIEW in a new task.
     */
    private void showNotification(Context context, String title, String message, String action, Bitmap image, Intent repeatListener) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Random generator = new Random();
        int id = generator.nextInt();
        String CHANNEL_ID = "edmtdev-911";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "EDMTDev";
            // On Android 8.0 and later a notification needs a channel; creating a channel whose id
            // already exists does not add a second one, so repeating this for every message leaves
            // a single channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));
        builder.setSmallIcon(R.drawable.bpos_logo);
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setAutoCancel(true);

        Intent notificationIntent = null;
        if (action.equals("")) {
            notificationIntent = new Intent(this, SplashActivity.class);
        }else{
            notificationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(action));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Wrapping the single intent in a TaskStackBuilder yields the activity PendingIntent used
        // for the tap.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(notificationIntent);

        Log.e("Build.VERSION_CODES",android.os.Build.VERSION.SDK_INT+">="+android.os.Build.VERSION_CODES.S);
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT, which refreshes the extras of a matching
        // PendingIntent with request code 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
        }

        // With an image, the expanded notification shows it as a big picture; without one only
        // title and text appear.
        if (image != null) {
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
            s.bigPicture(image); // Bitmap data
            builder.setStyle(s);
        }

        mNotificationManager.notify(id, builder.build());
    }

}
