/*
 * Uploads one table's data to the sync "up" endpoint as a POST on an AsyncTask worker thread and
 * returns the reply decoded from Base64. doInBackground joins AppUtils.request_url_release and
 * urlString and passes its params to performPostCall. The payload is SessionManager values plus
 * the table name and data given by the caller, encoded the same way as the download requests. A
 * failure before the body is read leaves the reply empty, and that decodes to an empty string.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.util.AppUtils;
import app.util.SessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SyncUpTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private final String TAG = "BCloudApi_sync_up";

    public String urlString = "/api/sync/up";

    public SyncUpTask(Context context) {
        this.context = context;
    }


    /**
     * params[0] is the table name and params[1] the table data, both converted with toString(). If
     * either is missing, the index error is caught and the method returns an empty string.
     */
    public String performPostCall(String requestURL, Object... params) {
        URL url;
        String reply = "";
        HttpsURLConnection urlConnection = null;
        BufferedReader in;

        try {
            url = new URL(requestURL);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // These limits are tighter than the download requests: 6 seconds to read and 1 second
            // to connect.
            urlConnection.setReadTimeout(6000);
            urlConnection.setConnectTimeout(1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");

            JSONObject data = new JSONObject();
            data.put("sid", SessionManager.getValue(context, "sid"));
            data.put("uid", SessionManager.getValue(context, "uid"));
            data.put("cid", SessionManager.getValue(context, "cid"));
            data.put("table_name", params[0].toString());
            // The table data is sent as a plain string field, so it is escaped within the payload
            // JSON rather than nested.
            data.put("table_data", params[1].toString());
            data.put("version_app", "1.1.56");
            data.put("origin", "android");
            data.put("build", "release");
            String dataparse = "";

            dataparse = "&data=" + Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);

            // The body is re-encoded for each use. All three encodings give the same bytes, so
            // Content-Length matches what is written.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(dataparse.getBytes("UTF-8").length));
            urlConnection.getOutputStream().write(dataparse.getBytes("UTF-8"), 0, dataparse.getBytes("UTF-8").length);
            urlConnection.getOutputStream().close();

            int statusCode = urlConnection.getResponseCode();
            Log.e("BCloudApi_sync_up code", String.valueOf(statusCode));
            if (statusCode == 200) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line = "";
                while ((line = in.readLine()) != null) reply = reply + line;
                in.close();
            } else {

                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line = "";
                while ((line = in.readLine()) != null) reply = reply + line;
            }

        } catch (Exception e) {
            Log.e("BCloudApi_sync_up_err", e.getMessage());

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Lines were joined without breaks, which Base64 decoding skips. Invalid Base64 throws
        // from here and is caught in doInBackground.
        byte[] data_byte = Base64.decode(reply, Base64.DEFAULT);
        try {
            reply = new String(data_byte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("BCloudApi_sync_up_err64", e.getMessage());
        }
        Log.e("BCloudApi_sync_up resp", reply);
        return reply;
    }

    /**
     * Its return value becomes the task's result, which is empty if performPostCall threw.
     */
    @Override
    public String doInBackground(Object... params) {
        String response = "";
        try {
            this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String url = AppUtils.request_url_release;

            response = performPostCall(url + this.urlString, params);
            Log.e("BCloudApi_sync_up url", url + this.urlString);
        } catch (Exception e) {
            Log.e("BCloudApi_sync_up", "Error ...");
        }
        return response;
    }

}
