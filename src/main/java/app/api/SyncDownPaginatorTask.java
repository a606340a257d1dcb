/*
 * Sends a paginated download-sync request as a POST on an AsyncTask worker thread and returns the
 * server's reply after decoding it from Base64. doInBackground joins AppUtils.request_url_release
 * and urlString and passes its params to performPostCall. performPostCall builds a JSON payload
 * from SessionManager values, the caller's "all" and "limit" values, and the last sync time of
 * each table in AppUtils.table_sync. If a failure happens before any body is read, the reply stays
 * empty and the method returns an empty string.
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

public class SyncDownPaginatorTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private final String TAG = "BCloudApi_sync_dpag";

    public String urlString = "/api/sync/down_paginator";


    public SyncDownPaginatorTask(Context context) {
        this.context = context;
    }


    /**
     * Returns the decoded reply. params[0] becomes "all" and params[1] becomes "limit", each
     * through toString(). With fewer than two params, the index error is caught below and the
     * result is an empty string.
     */
    public String performPostCall(String requestURL, Object... params) {
        URL url;
        String reply = "";
        HttpsURLConnection urlConnection = null;
        BufferedReader in;

        try {
            url = new URL(requestURL);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Reading may take up to 30 seconds, but the connection has only 2 seconds to open.
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setConnectTimeout(2 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");

            // Last sync time of every synced table, keyed by table name
            JSONObject table_sync = new JSONObject();
            // If a table name appears twice, put() keeps only the later value.
            for (int i = 0; i < AppUtils.table_sync.length; i++)
                table_sync.put(AppUtils.table_sync[i], AppUtils.getLastSync(context, AppUtils.table_sync[i]));

            Log.e("pag", table_sync.toString());

            JSONObject data = new JSONObject();
            data.put("sid", SessionManager.getValue(context, "sid"));
            data.put("uid", SessionManager.getValue(context, "uid"));
            data.put("cid", SessionManager.getValue(context, "cid"));
            data.put("version_app", "1.1.56");
            // The table map goes out as escaped JSON text inside a string field, not as a nested
            // object.
            data.put("sync", AppUtils.escapeString(table_sync.toString()));
            data.put("all", params[0].toString());
            data.put("limit", params[1].toString());
            data.put("origin", "android");
            data.put("build", "release");
            String dataparse = "";
            // Example: 30 bytes of JSON become 40 Base64 characters plus the newline that
            // Base64.DEFAULT appends, so the body is 6 + 41 = 47 bytes.
            dataparse = "&data=" + Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);

            byte[] outputInBytes = dataparse.getBytes("UTF-8");
            // Content-Length is taken from the same array that is written next, so the two match.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

            OutputStream os = urlConnection.getOutputStream();
            os.write(outputInBytes, 0, outputInBytes.length);
            os.close();

            int statusCode = urlConnection.getResponseCode();
            Log.e("BCloudApi_sync_dpagcode", String.valueOf(statusCode));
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
            Log.e("BCloudApi_sync_dpag_err", e.getMessage());

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // This decode runs outside the try. A reply that is not valid Base64 throws
        // IllegalArgumentException, which doInBackground catches, returning an empty string.
        byte[] data_byte = Base64.decode(reply, Base64.DEFAULT);
        try {
            reply = new String(data_byte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("BCloudApi_sync_dpag_er4", e.getMessage());
        }
        Log.e("BCloudApi_sync_dpagresp", reply);
        return reply;
    }


    /**
     * Runs on the AsyncTask worker thread. Its return value is the task's result, which is empty
     * if performPostCall threw.
     */
    @Override
    public String doInBackground(Object... params) {
        String response = "";
        try {
            this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String url = AppUtils.request_url_release;

            response = performPostCall(url + this.urlString, params);
            Log.e("BCloudApi_sync_dpag url", url + this.urlString);
        } catch (Exception e) {
            Log.e("BCloudApi_sync_dpag", "Error ...");
        }
        return response;
    }
}
