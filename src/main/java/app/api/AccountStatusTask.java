/*
 * Posts the stored session identifiers to the account status endpoint on a background thread and
 * returns the server's decoded reply. doInBackground joins AppUtils.request_url_release with
 * urlString and calls performPostCall. performPostCall writes the form body, reads the reply and
 * Base64-decodes it. Exceptions are logged rather than thrown, so callers receive an empty string
 * instead of an exception.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.SessionManager;

public class AccountStatusTask extends AsyncTask<Object, Void, String> {

    private final String TAG = "BCloudApi_sync_sts";

    /**
     * Public and mutable, and appended to the base URL on each doInBackground call, so changing it
     * before execute() changes the path requested.
     */
    public String urlString = "/api/account/status";

    /**
     * SessionManager needs this to read the stored sid, uid and cid when the body is built.
     */
    private Context context;

    public AccountStatusTask(Context context){
        this.context = context;
    }

    public String performPostCall(String requestURL,  Object... values) {
        URL url;
        String response = "";
        HttpsURLConnection conn = null;
        try {
            url = new URL(requestURL);
            conn = (HttpsURLConnection) url.openConnection();
            // Two-second limits, shorter than the fifteen seconds the other tasks use, so a slow
            // server quickly ends in an empty result.
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(2000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");

            // The request body is the JSON payload, Base64-encoded, in the "data" form field.
            JSONObject dataip = new JSONObject();
            dataip.put("sid", SessionManager.getValue(context,"sid"));
            dataip.put("uid", SessionManager.getValue(context,"uid"));
            dataip.put("cid", SessionManager.getValue(context,"cid"));
            dataip.put("origin", "android");
            dataip.put("version_app", "1.1.56");
            dataip.put("build", "release");
            // Base64.DEFAULT adds a line break after every 76 characters and one at the end, and
            // those breaks are sent inside the field. For example, a 90-byte JSON becomes 120
            // characters, 122 with breaks, and 128 with the six-character prefix.
            String data="&data="+Base64.encodeToString(dataip.toString().getBytes("UTF-8"), Base64.DEFAULT);


            // Counted in UTF-8 bytes rather than characters, so the header matches the bytes
            // written next.
            conn.setRequestProperty("Content-Length", Integer.toString( data.getBytes("UTF-8").length ));
            conn.getOutputStream().write(data.getBytes("UTF-8"), 0, data.getBytes("UTF-8").length);
            conn.getOutputStream().close();

            BufferedReader br;
            String line;
            int responseCode = conn.getResponseCode();

            Log.e(TAG+" code", String.valueOf(responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }
            else {
                response = "";

                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }

        }
        catch (Exception e){
            Log.e(TAG+"_err", e.getMessage());
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The reply is decoded below even if the request failed. An empty reply decodes to an
        // empty string. Text that is not valid Base64 makes decode throw; that escapes this
        // method, and doInBackground catches it and returns an empty string.
        Log.e(TAG+" resp", ":"+response);

        // The server answers with a Base64-encoded body.
        byte[] decodedBytes  = Base64.decode(response,Base64.DEFAULT);

        // Every Java platform must support UTF-8, so this catch is not expected to run; if it did,
        // the undecoded reply would be returned.
        try {
            response = new String(decodedBytes,"UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG+"_er4",e.getMessage());
        }
        Log.e(TAG+" resp", response);

        return response;
    }

    @Override
    public String doInBackground(Object... values) {
        String postResponse = "";
        try {
            context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String BASE_URL = AppUtils.request_url_release;
            // values is forwarded, but this request's body does not read it.
            postResponse = performPostCall(BASE_URL + urlString, values);
            Log.e(TAG+" url", BASE_URL + urlString);
        }catch (Exception e ){
            Log.e(TAG,"Error ...");
        }

        return postResponse;
    }
}
