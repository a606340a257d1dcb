/*
 * Sends a partial download-sync request for a caller-chosen set of tables as a POST on an
 * AsyncTask worker thread and returns the reply decoded from Base64. doInBackground joins
 * AppUtils.request_url_release and urlString and passes its params to performPostCall. The payload
 * combines SessionManager values, the "all" value, and a table map supplied by the caller.
 * Failures inside the request are logged and swallowed, so callers see an empty or partial string
 * instead of an exception.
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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SyncDownPartTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private final String TAG = "BCloudApi_sync_dpart";

    public String urlString = "/api/sync/down_part";


    public SyncDownPartTask(Context context) {
        this.context = context;
    }


    /**
     * params[0] becomes "all". params[1] must be the text of a JSON object, because it is parsed
     * before anything is sent.
     */
    public String performPostCall(String requestURL, Object... params) {
        URL url;
        String reply = "";
        HttpsURLConnection urlConnection = null;
        BufferedReader in;

        try {
            url = new URL(requestURL);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Same limits as the paginator request: 30 seconds to read, 2 seconds to connect.
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setConnectTimeout(2 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");


            // Text that is not a JSON object throws JSONException here. The catch below then
            // leaves the reply empty, and nothing is posted.
            JSONObject table_ids = new JSONObject(params[1].toString());

            JSONObject data = new JSONObject();
            data.put("sid", SessionManager.getValue(context, "sid"));
            data.put("uid", SessionManager.getValue(context, "uid"));
            data.put("cid", SessionManager.getValue(context, "cid"));
            data.put("version_app", "1.1.56");
            // Unlike the paginator, the table map is sent as a nested JSON object, not as escaped
            // text.
            data.put("sync", table_ids);
            data.put("all", params[0].toString());
            data.put("origin", "android");
            data.put("build", "release");
            String dataparse = "";
            // The form body has a single field; the whole payload is Base64 text after "&data=".
            dataparse = "&data=" + Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);

            byte[] outputInBytes = dataparse.getBytes("UTF-8");
            // The length comes from the array that is written, so header and body agree.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

            OutputStream os = urlConnection.getOutputStream();
            os.write(outputInBytes, 0, outputInBytes.length);
            os.close();

            int statusCode = urlConnection.getResponseCode();
            Log.e("BCloudApi_sync_dpartcode", String.valueOf(statusCode));
            if (statusCode == 200) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line = "";
                while ((line = in.readLine()) != null) reply = reply + line;
                in.close();
            } else {

                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line = "";
                while ((line = in.readLine()) != null) reply = reply + line;
                in.close();
            }

        } catch (Exception e) {
            Log.e("BCloudApi_sync_dpart_err", e.getMessage());

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Invalid Base64 throws IllegalArgumentException from here, outside the try, and only
        // doInBackground's catch stops it.
        byte[] data_byte = Base64.decode(reply, Base64.DEFAULT);
        try {
            reply = new String(data_byte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("BCloudApi_sync_dpart_e4", e.getMessage());

        }
        Log.e("BCloudApi_sync_dpartresp", reply);
        return reply;
    }

    /**
     * The result passes through as the task's result, or is empty when an exception reached this
     * catch.
     */
    @Override
    public String doInBackground(Object... params) {
        String response = "";
        try {
            this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String url = AppUtils.request_url_release;

            response = performPostCall(url + this.urlString, params);
            Log.e("BCloudApi_sync_dpart ur", url + this.urlString);
        } catch (Exception e) {
            Log.e("BCloudApi_sync_dpart", "Error ...");
        }
        return response;
    }
}
