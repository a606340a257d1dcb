/*
 * Posts the stored sid and uid, with app and database versions, to the session validation endpoint
 * on a background thread and returns the decoded reply. doInBackground builds the URL from
 * AppUtils.request_url_release and urlString and calls performPostCall. performPostCall writes the
 * body, reads the reply and Base64-decodes it. Exceptions are logged and end in an empty string.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.SessionManager;

public class ValidateSessionTask extends AsyncTask<Object, Void, String> {

    private final String TAG = "BCloudApi_validate";

    public String urlString = "/api/session/account/validate";

    /**
     * Read by SessionManager for the sid and uid values.
     */
    private Context context;

    public ValidateSessionTask(Context context){
        this.context = context;
    }

    public String performPostCall(String requestURL,  Object... values) {
        URL url;
        String response = "";
        HttpsURLConnection conn = null;
        try {
            url = new URL(requestURL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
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
            dataip.put("version_app", "1.1.56");
            // Same fields as SessionTokenTask; only the path differs.
            dataip.put("version_db", AppUtils.version_db);
            dataip.put("build", "release");
            // Base64.DEFAULT puts a line break after every 76 characters and at the end, and these
            // are sent inside the field.
            String data="&data="+Base64.encodeToString(dataip.toString().getBytes("UTF-8"), Base64.DEFAULT);


            byte[] outputInBytes = data.getBytes("UTF-8");
            // The data string is ASCII, so its byte count equals its length.
            conn.setRequestProperty("Content-Length", Integer.toString( outputInBytes.length ));
            OutputStream os = conn.getOutputStream();
            os.write( outputInBytes, 0, outputInBytes.length);
            os.close();

            BufferedReader br;
            String line;
            int responseCode = conn.getResponseCode();

            Log.e(TAG+" code", String.valueOf(responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                // Closed inside each branch, because the error branch may open no reader at all.
                br.close();
            }
            else {
                response = "";

                // getErrorStream returns null when the server sent no error body. In that case the
                // reply stays empty and decodes to an empty string; for example, a 500 status with
                // no body yields "".
                InputStream es = conn.getErrorStream();
                if (es != null) {
                    br = new BufferedReader(new InputStreamReader(es));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                }
            }

        }
        catch (Exception e){
            Log.e(TAG+" e", e.getMessage());

            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The server answers with a Base64-encoded body.
        byte[] decodedBytes  = Base64.decode(response,Base64.DEFAULT);

        // The decode above turns an empty reply into an empty string. Invalid Base64 throws there,
        // and doInBackground catches it and returns an empty string.
        try {
            response = new String(decodedBytes,"UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG+"_e64",e.getMessage());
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
