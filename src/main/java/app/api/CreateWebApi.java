/*
 * Registers a web address with an active flag on the server through an HTTPS POST run as a
 * background task, and returns the decoded reply. doInBackground joins the release base URL with
 * urlString and hands its arguments to performPostCall. That method wraps the session ids and the
 * two fields in JSON, Base64-encodes it as the data form field, and posts it. Each stream here
 * sits in try/finally, so it is closed even if a write or read throws. The reply is Base64-decoded
 * to UTF-8 text.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.SessionManager;

public class CreateWebApi extends AsyncTask<Object, Void, String> {
    private final String TAG = "Web_add_BCloudApi";
    private Context context;

    public CreateWebApi(Context c) {
        this.context = c;
    }

    /**
     * Path added to AppUtils.request_url_release; public and changeable before the task runs.
     */
    public String urlString = "/api/admin/createweb";

    /**
     * params[0] is the address and params[1] the active flag, both sent as strings from toString;
     * missing entries throw inside the try.
     */
    public String performPostCall(String requestURL, Object... params) {

        URL url;
        String response = "";
        HttpsURLConnection conn = null;
        try {

            url = new URL(requestURL);

            conn = (HttpsURLConnection) url.openConnection();
            // Connect and read each time out after 15 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");


            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sid", SessionManager.getValue(this.context, "sid"));
            jsonParam.put("uid", SessionManager.getValue(this.context, "uid"));
            jsonParam.put("cid", SessionManager.getValue(this.context, "cid"));
            jsonParam.put("url", params[0].toString());
            jsonParam.put("active", params[1].toString());
            jsonParam.put("version_app", "1.1.56");
            jsonParam.put("origin", "android");
            jsonParam.put("build", "release");


            // The JSON is Base64-encoded with DEFAULT flags, so long payloads are split into lines
            // of 76 characters ending in newlines.
            String encodedParams2 = Base64.encodeToString(jsonParam.toString().getBytes("UTF-8"), Base64.DEFAULT);
            String encodedParams = "&data=" + encodedParams2;

            byte[] outputInBytes = encodedParams.getBytes("UTF-8");

            conn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

            OutputStream os = conn.getOutputStream();
            // The finally closes the output stream even when the write fails, before the exception
            // reaches the outer catch.
            try {
                os.write(outputInBytes, 0, outputInBytes.length);
            } finally {
                os.close();
            }


            int responseCode = conn.getResponseCode();
            Log.e(TAG + "cod", String.valueOf(responseCode));

            // A 200 reply comes from the input stream and anything else from the error stream;
            // either reader is closed in its finally.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } finally {
                    br.close();
                }
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream()));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } finally {
                    br.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG + " e", e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The joined reply is decoded from Base64; a reply that is not valid Base64 throws here,
        // outside the catch.
        final byte[] decoded = android.util.Base64.decode(response, android.util.Base64.DEFAULT);

        try {
            response = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG + "_err64", e.getMessage());
        }

        Log.e(TAG + "rsp", response);

        return response;
    }

    @Override
    public String doInBackground(Object... arguments) {

        String response = "";
        try {

            context.getSharedPreferences("config", Context.MODE_PRIVATE);

            String base_url = AppUtils.request_url_release;

            response = performPostCall(base_url + this.urlString, arguments);

            Log.e(TAG + "url", base_url + urlString);

        } catch (Exception e) {
            Log.e(TAG, "Error ...");
        }

        return response;

    }
}
