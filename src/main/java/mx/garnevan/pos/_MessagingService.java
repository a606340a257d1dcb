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

import java.io.File;
import java.util.Random;

import o5.x_2;

import org.json.JSONException;
import org.json.JSONObject;

import s.j_2;
import s.l_2;

import t.a_2;

import v6.b0_2;
import v6.c0_2;
import v6.k_2;
import v6.n_2;
import v6.q_2;
import v6.r_2;
import v6.t_2;
import v6.u_2;
import v6.v_2;
import v6.y_2;
import v6.z_2;

/**
 * Receives data messages and drops any that fail the targeting keys. Survivors are shown as
 * notifications, with an optional image.
 */
public class _MessagingService extends FirebaseMessagingService {
    public String TAG = "_MessagingService";


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(x_2 remoteMessage) {

        Log.e(TAG,"idioma:"+remoteMessage.t().get("_lang"));
        // Each targeting key below filters only when present and non-empty; a mismatch drops the
        // message. Here _lang must equal the selected app language.
        if (remoteMessage.t().containsKey("_lang") && !remoteMessage.t().get("_lang").equals("") && !remoteMessage.t().get("_lang").equals(AppUtils.getSelectedLang(this))) {
            Log.e(TAG,"Validar idioma de aplicación");
            return;
        }

        // _id matches if it equals any one of the stored uid, cid or sid.
        if (remoteMessage.t().containsKey("_id") && !remoteMessage.t().get("_id").equals("")) {
            String id = remoteMessage.t().get("_id");
            if (
                    !id.equals(SessionManager.getValue(this, "uid")) &&
                            !id.equals(SessionManager.getValue(this, "cid")) &&
                            !id.equals(SessionManager.getValue(this, "sid"))) {
                Log.e(TAG,"Validar compania, usuario o sesión");
                return;
            }
        }

        if (remoteMessage.t().containsKey("_role") && !remoteMessage.t().get("_role").equals("")) {
            String role = remoteMessage.t().get("_role");
            // If the stored role is not valid JSON, id_role stays "". Any non-empty _role then
            // fails the comparison.
            String id_role="";
            try {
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

        if (remoteMessage.t().containsKey("_subscription") && !remoteMessage.t().get("_subscription").equals("")) {
            String subscription = remoteMessage.t().get("_subscription");
            if (  !AppUtils.getSuscription(this).equals(subscription) ) {
                Log.e(TAG,"Validar suscripción de usuario");
                return;
            }
        }

        // The app version here ("1.1.56") must be at least _min_version; for example, _min_version
        // "1.2.0" drops the message. This literal must be kept equal to the version shown in
        // SplashActivity.
        if (remoteMessage.t().containsKey("_min_version") && !remoteMessage.t().get("_min_version").equals("") && !AppUtils.greaterOrEqualThan("1.1.56", remoteMessage.t().get("_min_version")) ) {
            Log.e(TAG,"Validar min versión de aplicación");
            return;
        }
        // _max_version must be at least the app version "1.1.56" for the message to pass.
        if (remoteMessage.t().containsKey("_max_version") && !remoteMessage.t().get("_max_version").equals("") && !AppUtils.greaterOrEqualThan(remoteMessage.t().get("_max_version"), "1.1.56")) {
            Log.e(TAG,"Validar max versión de aplicación");
            return;
        }

        Log.e(TAG,"MENSAJE RECIBIDO");
        Log.e(TAG, "From: " + remoteMessage.l.getString("from"));
        Log.e(TAG, "Type: " + remoteMessage.l.getString("message_type"));

        // title and body are null when the message omits them.
        final String finalTitle= remoteMessage.t().get("title");
        final String finalBody = remoteMessage.t().get("body");
        final String finalAction= remoteMessage.t().containsKey("action") ? remoteMessage.t().get("action") : "";
        final String finalImgUrl = remoteMessage.t().containsKey("img_url") ? remoteMessage.t().get("img_url") : "";


        // With no img_url the notification is shown at once. With one, the load runs on the main
        // looper and the notification is shown from the target callbacks. Success or failure both
        // notify, so the image only changes the style.
        if( finalImgUrl.equals("")) {
            showNotification(this, finalTitle, finalBody, finalAction,null, null);
        }else {


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Create the shared image loader on first use
                    Context context = _MessagingService.this;
                    // This check-and-create runs only inside a Runnable posted to the main looper,
                    // so it is not raced from this service.
                    if (r_2.k == null) {
                        if (context == null) {
                            throw new IllegalArgumentException("Context must not be null.");
                        }
                        Context applicationContext = context.getApplicationContext();
                        k_2 downloader;
                        try {
                            // The downloader is chosen by whether OkHttpClient is on the
                            // classpath; without it, the fallback downloader is used.
                            Class.forName("com.squareup.okhttp.OkHttpClient");
                            File cacheDir = c0_2.c(applicationContext);
                            downloader = new q_2(cacheDir, c0_2.a(cacheDir));
                        } catch (ClassNotFoundException e) {
                            downloader = new b0_2(applicationContext);
                        }
                        n_2 cache = new n_2(applicationContext);
                        t_2 executor = new t_2();
                        r_2.e_2 transformer = r_2.e_2.a;
                        v6.x_2 stats = new v6.x_2(cache);
                        v6.j_2 dispatcher = new v6.j_2(applicationContext, executor, r_2.j, downloader, cache, stats);
                        r_2.k = new r_2(applicationContext, dispatcher, cache, null, transformer, stats, false);
                    }
                    r_2 imageLoader = r_2.k;
                    String imageUrl = finalImgUrl;
                    v_2 requestCreator;
                    if (imageUrl == null) {
                        requestCreator = new v_2(imageLoader, null, 0);
                    } else {
                        if (imageUrl.trim().length() == 0) {
                            throw new IllegalArgumentException("Path must not be empty.");
                        }
                        Uri uri = Uri.parse(imageUrl);
                        requestCreator = new v_2(imageLoader, uri, 0);
                    }
                    // The target is created before the request is dispatched, so both the cached
                    // path and the network path report through the same two callbacks.
                    y_2 target = new y_2() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, r_2.d_2 from) {
                            Log.e(TAG, "onBitmapLoaded");
                            showNotification(_MessagingService.this, finalTitle, finalBody, finalAction, bitmap, null);
                        }
                        @Override
                        public void onBitmapFailed() {
                            Log.e(TAG, "onBitmapFailed");
                            showNotification(_MessagingService.this, finalTitle, finalBody, finalAction, null, null);
                        }
                    };
                    u_2.b_2 requestData = requestCreator.b;
                    if (requestData.a == null && requestData.b == 0) {
                        requestCreator.a.a(target);
                    } else {
                        r_2 loader = requestCreator.a;
                        u_2 request = requestData.a();
                        loader.d(request);
                        String requestKey = c0_2.d(request);
                        Bitmap cached = requestCreator.a.c(requestKey);
                        if (cached != null) {
                            // Image already in the memory cache
                            requestCreator.a.a(target);
                            target.onBitmapLoaded(cached, r_2.d_2.MEMORY);
                        } else {
                            z_2 action = new z_2(requestCreator.a, target, request, false, requestKey);
                            requestCreator.a.b(action);
                        }
                    }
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
     * A random id keeps each notification separate instead of replacing the previous one; negative
     * ids are allowed.
     */
    private void showNotification(Context context, String title, String message, String action, Bitmap image, Intent repeatListener) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Random generator = new Random();
        int id = generator.nextInt();
        String CHANNEL_ID = "edmtdev-911";

        // Notification channels exist only from Android O. Creating an existing channel id again
        // is allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "EDMTDev";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);

        }

        l_2 builder = new l_2(context, CHANNEL_ID);

        builder.e(title);
        builder.d(message);
        builder.f(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));
        builder.r.icon = R.drawable.bpos_logo;
        builder.n = a_2.b(context, R.color.colorPrimary);
        builder.c(true);

        Intent notificationIntent = null;
        // An empty action opens SplashActivity. Otherwise the action is parsed as a URI and opened
        // with ACTION_VIEW.
        if (action.equals("")) {
            notificationIntent = new Intent(this, SplashActivity.class);
        }else{
            notificationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(action));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(notificationIntent);

        Log.e("Build.VERSION_CODES",android.os.Build.VERSION.SDK_INT+">="+android.os.Build.VERSION_CODES.S);
        // From Android S a PendingIntent must declare mutability. All notifications use request
        // code 0, so equal intents share one PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
            builder.f = pendingIntent;
        } else {
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.f = pendingIntent;
        }

        // The image is attached only when a bitmap was delivered.
        if (image != null) {
            j_2 s = new j_2();
            s.b = image; // Bitmap data
            builder.g(s);
        }

        mNotificationManager.notify(id, builder.a());
    }

}
