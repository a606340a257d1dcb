/*
 * Sends a contact message, subject and body, through ContactApi and reports the outcome with a
 * toast. sendMessage validates both fields, starts the task, hides the button and shows a loading
 * image. A plain thread waits for the task's result and posts sendMessageAction to a Handler; that
 * runnable parses the JSON on the UI thread and restores the button. mAuthTask stops a second send
 * until sendMessageAction or a validation failure clears it.
 */
package app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.api.ContactApi;

import mx.garnevan.pos.R;

import org.json.JSONObject;

/**
 * Help fragment
 */
public class HelpFragment extends Fragment {

    public String TAG="fhelp";
    public View rootView;
    public TextView contact_subject;
    public TextView contact_message;
    public Button contact_button;
    /**
     * True from the start of a send until its result is handled or validation fails.
     */
    public Boolean mAuthTask = false;
    /**
     * Created in sendMessage on the UI thread, so runnables posted to it run there.
     */
    public Handler updateHandler;
    public ImageView loading_gif;
    /** Text returned by the last ContactApi task, read by sendMessageAction on the UI thread. */
    private volatile String contactResponse = "";

    // Called when the view is needed.
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fhelp, container, false);

        contact_subject = (TextView) rootView.findViewById(R.id.contact_subject);
        contact_message = (TextView) rootView.findViewById(R.id.contact_message);

        contact_button = (Button) rootView.findViewById(R.id.contact_button);
        contact_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });

        loading_gif=(ImageView) rootView.findViewById(R.id.loading);
        // Hidden until a send starts.
        loading_gif.setVisibility(View.GONE);

        return rootView;
    }


    // Attempts to send the contact message.
    public void sendMessage() {
        // A click while a send is pending does nothing.
        if (mAuthTask) {
            return;
        }
        mAuthTask=true;
        contact_button.setEnabled(false);

        // Reset errors.
        contact_subject.setError(null);
        contact_message.setError(null);

        boolean cancel = false;
        View focusView = null;


        // Check for a subject.
        if (TextUtils.isEmpty(contact_subject.getText().toString())) {
            contact_subject.setError(getString(R.string.error_field_required));
            focusView = contact_subject;
            cancel = true;
        }

        // Check for a message.
        if (TextUtils.isEmpty(contact_message.getText().toString())) {
            contact_message.setError(getString(R.string.error_field_required));
            // Keeps the subject as the focus target when both fields are empty, so the first
            // invalid field gets focus.
            focusView = (focusView==null ? contact_message : focusView);
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send and focus the first
            // form field with an error.
            focusView.requestFocus();
            mAuthTask = false;
            contact_button.setEnabled(true);

        } else {
            // Show the loading indicator and post the send action.
            contact_button.setVisibility(View.GONE);
            loading_gif.setVisibility(View.VISIBLE);

            updateHandler = new Handler();
            // The request's result is awaited on a worker thread, then sendMessageAction reads it
            // on the UI thread. mAuthTask and the hidden button keep a second send out meanwhile.
            final AsyncTask<Object, Void, String> task = new ContactApi(rootView.getContext()).execute( contact_subject.getText().toString(), contact_message.getText().toString());
            new Thread(new Runnable() {
                public void run() {
                    String response = "";
                    try {
                        // get blocks until the task finishes, which is why it runs on this thread
                        // and not the UI thread; on failure response stays empty, and the JSON
                        // parse then rejects it as a server error.
                        response = task.get();
                    } catch (Exception e) {
                        Log.e(TAG+" Exception", String.valueOf(e.getMessage()));
                    }
                    contactResponse = response;
                    // contactResponse is volatile, so the value written here is visible to the
                    // runnable on the UI thread.
                    updateHandler.post(sendMessageAction);
                }
            }).start();
        }
    }
    public Runnable sendMessageAction = new Runnable() {
        public void run() {
            // The screen may have been left while the request was pending; getString needs it.
            if (!isAdded()) return;
            String request_status ="";

            String error_unknown = getString(R.string.signin_error_uknown);
            String error_server = getString(R.string.error_server_connection);

            try {
                //Get JSON
                JSONObject jobj = new JSONObject(contactResponse);
                Log.e(TAG+" LOGIN",jobj.toString());
                // getBoolean throws when success is missing or can't be read as a boolean, which
                // leads to the server-error branch.
                boolean s = jobj.getBoolean("success");
                request_status = (s ? "1" : "0" );
            } catch (Exception ex) {
                Log.e(TAG+" Exception",ex.getMessage());
                ex.getStackTrace();
                mAuthTask = false;
                contact_button.setEnabled(true);
                contact_button.setVisibility(View.VISIBLE);
                loading_gif.setVisibility(View.GONE);
                Toast.makeText(rootView.getContext(), error_server , Toast.LENGTH_SHORT).show();
                return;
            } catch (Throwable th) {
                mAuthTask = false;
                contact_button.setEnabled(true);
                contact_button.setVisibility(View.VISIBLE);
                loading_gif.setVisibility(View.GONE);
                Toast.makeText(rootView.getContext(), error_server , Toast.LENGTH_SHORT).show();
                throw th;
            }

            // Reached only after a parse that set request_status, so the form is restored before
            // the outcome toast.
            mAuthTask = false;
            contact_button.setEnabled(true);
            contact_button.setVisibility(View.VISIBLE);
            loading_gif.setVisibility(View.GONE);

            // "0" means the server answered but reported failure; any other status clears both
            // fields, since the message was sent.
            if (request_status == "") {
                Toast.makeText(rootView.getContext(), error_server , Toast.LENGTH_SHORT).show();
            }
            else if (request_status == "0") {
                Toast.makeText(rootView.getContext(), error_unknown , Toast.LENGTH_SHORT).show();
            } else {
                contact_subject.setText("");
                contact_message.setText("");
                Toast.makeText(rootView.getContext(), R.string.contact_success , Toast.LENGTH_SHORT).show();
            }
        }
    };
}
