/*
 * Shows the portal's upgrade information page inside a WebView and, for accounts with the default
 * role, offers a button that opens the paid upgrade in an external browser. The page is loaded
 * with a POST of the session's user, session and company values. The button first fetches a
 * session token through SessionTokenTask, waiting for its result, and then passes that token to
 * the upgrade page as a query parameter. The options menu only offers a close item, which acts
 * like the back key.
 */
package mx.garnevan.pos.Activities.Suscription;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.api.SessionTokenTask;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import app.models.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mx.garnevan.pos.R;

public class Suscription_upgrade_free_pro extends BaseActivity {
    private AppDatabaseHelper DB;
    private List<Printer> printerList = new ArrayList<>();
    public AlertDialog dialog;
    public Context current_context;

    public String TAG = "Transactions_ticket_cancel";
    public String ticket_id = "";
    public LinearLayout ticket_content;
    public Menu top_menu;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsuscription_upgrade);

        // Portrait is locked on every API level except Android 8.0 (O), where the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        current_context = this;

        //settings toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.upgrade_current));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        WebView wv = (WebView) findViewById(R.id.subscription_webview);
        // The form body carries the session's uid, sid and cid as plain key=value pairs.
        // getBytes() converts it with the platform's default charset.
        String postData = "uid="+SessionManager.getValue(this, "uid")+"&sid="+SessionManager.getValue(this, "sid")+"&cid="+SessionManager.getValue(this, "cid");
        wv.postUrl("https://portal.example/upgrade_info", postData.getBytes());
        Button btn_upgrade_subscription = (Button) findViewById(R.id.subscription_upgrade_btn);
        // Only users whose role equals AppUtils.default_role keep the upgrade button; any other
        // role sees the information page without it.
        if (!AppUtils.getRole(this).equals(AppUtils.default_role)){
            btn_upgrade_subscription.setVisibility(View.GONE);
        } else {
            btn_upgrade_subscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //recuperar token
                    String token="";
                    try {
                        SessionTokenTask sessionTokenTask=new SessionTokenTask(getBaseContext());

                        // get() waits on the calling (UI) thread until the task finishes. If it
                        // throws, the error is only printed and token stays "", so the browser
                        // still opens with an empty token parameter.
                        token = sessionTokenTask.execute(SessionManager.getValue(getApplicationContext(), "uid"), SessionManager.getValue(getApplicationContext(), "sid")).get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String url = "https://portal.example/upgrade";
                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    // appendQueryParameter URL-encodes the token value before adding it to the
                    // upgrade address.
                    uri.appendQueryParameter("token", token);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri.build());
                    startActivity(browserIntent);
                }
            });
        }

    }




    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.upgrade, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_close:
                // The close item is handled like the back key; the event is still passed on to the
                // superclass afterwards.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
