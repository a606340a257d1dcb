/*
 * Sends a normal account login with an email and password as a background HTTPS POST, and returns
 * the server's decoded reply. doInBackground joins the release base URL with urlString and
 * forwards its arguments to performPostCall. That method builds JSON with the email, the password
 * passed through AppUtils.getMd5, and the app version, origin and build, with no session values.
 * It posts that JSON Base64-encoded as the data form field, reads the reply for any status, and
 * decodes it from Base64 into UTF-8 text.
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

public class LoginApi extends AsyncTask<Object, Void, String> {
    private final String TAG = "BCloudApi_login";
    private Context context;

    public LoginApi(Context c) {
        this.context = c;
    }

    /**
     * Shares its path with ForcedLoginApi; here the payload carries no force field.
     */
    public String urlString = "/api/session/account/login";

    /**
     * Needs at least two arguments, email then password; a shorter array throws in the try and no
     * request is made.
     */
    public String performPostCall(String requestURL, Object... params) {

        URL url;
        String response = "";
        HttpsURLConnection conn = null;
        try {
            url = new URL(requestURL);

            conn = (HttpsURLConnection) url.openConnection();
            // Connecting and reading each stop after 15 seconds.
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
            jsonParam.put("email", params[0].toString());
            // The password is turned into its getMd5 value before it is sent.
            jsonParam.put("password", AppUtils.getMd5(params[1].toString()));
            jsonParam.put("origin", "android");
            jsonParam.put("version_app", "1.1.56");
            jsonParam.put("build", "release");


            // Encoded with Base64.DEFAULT, so the output carries line breaks and ends with a
            // newline.
            String encodedParams2 = Base64.encodeToString(jsonParam.toString().getBytes("UTF-8"),  Base64.DEFAULT);
            String encodedParams = "&data=" + encodedParams2;

            byte[] outputInBytes = encodedParams.getBytes("UTF-8");

            conn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

            OutputStream os = conn.getOutputStream();
            os.write(outputInBytes, 0, outputInBytes.length);
            os.close();


            int responseCode = conn.getResponseCode();
            Log.e(TAG + " code", String.valueOf(responseCode));

            // Only 200 uses the input stream; every other status body is read from the error
            // stream into the same result.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }
        } catch (Exception e) {
            Log.e(TAG + " e", e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The reply is decoded from Base64 outside the try, so a non-Base64 body makes the
        // exception leave this method.
        final byte[] decoded = android.util.Base64.decode(response, android.util.Base64.DEFAULT);
        try {
            response = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG + "_err64", e.getMessage());
        }
        Log.e(TAG + " resp2", response);

        return response;
    }

    @Override
    public String doInBackground(Object... arguments) {
        String response = "";
        try {

            context.getSharedPreferences("config", Context.MODE_PRIVATE);

            String base_url = AppUtils.request_url_release;

            response = performPostCall(base_url + this.urlString, arguments);
            Log.e(TAG + " url", base_url + urlString);

        } catch (Exception e) {
            Log.e(TAG, "Error ..." + e.getMessage());
        }
        return response;
    }
}
