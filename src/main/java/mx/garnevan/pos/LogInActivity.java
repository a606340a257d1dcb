/*
 * Signs a user in: attemptLogin checks the fields and runs a LoginApi task, and attemptLoginAction
 * parses its JSON reply, starts a session through SessionManager and opens FullDownload. When the
 * reply's error is signin_error_alreadyexist, a dialog can run a ForcedLoginApi task whose reply
 * goes to attemptLoginAction_force. awaitThenPost waits for either task on a worker thread, stores
 * the reply in loginResponse and posts the runnable through updateHandler. mAuthTask, the login
 * button and the progress bar are shared by these steps and restored in each runnable's finally
 * block.
 */
package mx.garnevan.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.api.ForcedLoginApi;

import app.api.LoginApi;

import app.util.SessionManager;

import app.util.AppUtils;

import mx.garnevan.pos.Activities.FullDownload;

import org.json.JSONObject;

public class LogInActivity extends BaseActivity {
	public String TAG = "LogInActivity";
	public TextView login_email, login_password;
	public ProgressBar loading_gif;
	public TextView btn_account_login;
	public Handler updateHandler;
	/**
	 * Guards against overlapping logins: it is set before a task starts and cleared in each result
	 * runnable's finally block, or at once when validation fails.
	 */
	public boolean mAuthTask = false;
	/** Text returned by the last login task, read by the runnable posted after it. */
	private volatile String loginResponse = "";
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Button btnlang = ((Button) findViewById(R.id.btn_lang));
        // Shows the selected language code upper-cased. This activity finishes when opening the
        // language screen, which starts a fresh one after a change, so the label is rebuilt here
        // in onCreate.
        btnlang.setText(AppUtils.getSelectedLang(this).toUpperCase()+" ");
        btnlang.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
	    		Intent i = new Intent(LogInActivity.this,LanguageActivity.class);
	    		startActivity(i);
	    		finish();
        	}
        });
        TextView btnPassword = (TextView) findViewById(R.id.btn_action_password);
        btnPassword.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
	    		Intent i = new Intent(LogInActivity.this, PasswordActivity.class);
	    		startActivity(i);
        	}
        });
        
        Button btnSingIn = (Button) findViewById(R.id.btn_action_signin);
        btnSingIn.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
	    		Intent i = new Intent(LogInActivity.this, SignInActivity.class);
	    		startActivity(i);
        	}
        });
        
        login_email = (TextView)findViewById(R.id.login_email);
        login_password = (TextView)findViewById(R.id.login_password);
        loading_gif = (ProgressBar) findViewById(R.id.loading);
        loading_gif.setVisibility(View.GONE);
        
        btn_account_login = (Button) findViewById(R.id.btn_account_login);
        btn_account_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}
	public void attemptLogin() {
		// A second tap while a task is running returns here; the button is also disabled until the
		// runnable finishes.
		if(mAuthTask) return;
		mAuthTask=true;
		btn_account_login.setEnabled(false);
		// Reset errors.
		login_email.setError(null);
		login_password.setError(null);

		View focusView = null;
		boolean cancel = false;

		if (TextUtils.isEmpty(login_email.getText().toString())) {
			login_email.setError(getString(R.string.error_field_required));
			focusView = login_email;
			cancel = true;
		}
		// An empty email also fails this pattern, so its error ends as the format message,
		// replacing the required-field one set just above.
		if (!isEmailValid(login_email.getText().toString())) {
			login_email.setError(getString(R.string.error_email_format));
			if(focusView == null) focusView = login_email;
			cancel = true;
		}
		if (TextUtils.isEmpty(login_password.getText().toString())) {
			login_password.setError(getString(R.string.error_field_required));
			if(focusView == null) focusView = login_password;
			cancel = true;
		}
		if (cancel) {
			// focusView is the first failing field, checking email before password, so it is never
			// null when cancel is true.
			focusView.requestFocus();
			mAuthTask=false;
			btn_account_login.setEnabled(true);
		} else {
			btn_account_login.setVisibility(View.GONE);
			loading_gif.setVisibility(View.VISIBLE);
			// The task's answer is awaited off the main thread; the runnable then reads it there.
			updateHandler = new Handler();
			awaitThenPost(new LoginApi(getBaseContext())
					.execute(login_email.getText().toString(), login_password.getText().toString()), attemptLoginAction);
		}
	}
	/** Waits for the task on a worker thread, keeps its text in loginResponse and posts action. */
	private void awaitThenPost(final AsyncTask<Object, Void, String> task, final Runnable action) {
		new Thread(new Runnable() {
			public void run() {
				String response = "";
				try {
					// Blocks this worker thread until the task's background work returns. If get
					// throws, response stays empty, the JSON parse in the runnable fails and the
					// user sees the server-connection toast.
					response = task.get();
				} catch (Exception e) {
					Log.e(TAG + " Exception", String.valueOf(e.getMessage()));
				}
				loginResponse = response;
				// Requires updateHandler to be set; attemptLogin creates it before the first call.
				updateHandler.post(action);
			}
		}).start();
	}
	public boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Handles the forced login reply the same way as attemptLoginAction, but without the
	 * already-exists dialog, and marks the FullDownload intent with full set to true.
	 */
	public Runnable attemptLoginAction_force = new Runnable() {
		public void run() {
			String msg = getString(R.string.signin_error_uknown);
			String rs = "";
			try {
				JSONObject response = new JSONObject(loginResponse);
				Log.e(TAG + " LOGIN", response.toString());
				if(response.getBoolean("success")==true){
					if(SessionManager.start(getBaseContext(), response.getJSONObject("customer"))){
						rs = "1";
					}
		        } else {
		        	rs = "0";
			    	if(response.getString("error")!=""){
			    		if(response.getString("error").equals("signin_error_alreadyexist")){}
			    		int idmsg = getResources().getIdentifier(response.getString("error"), "string", getPackageName());
			    		if(idmsg!=0) msg = getString(idmsg);
			    	}
		        }
			} catch (final Exception ex) {
				Log.e(TAG+" Exception", ex.getMessage());
				ex.getStackTrace();
			} finally {
				mAuthTask=false;
				btn_account_login.setEnabled(true);
				btn_account_login.setVisibility(View.VISIBLE);
		        loading_gif.setVisibility(View.GONE);
				if(rs!=""){
					if(rs=="0"){
			        	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			        } else {
			        	Intent i = new Intent(LogInActivity.this,FullDownload.class);
			        	i.putExtra("full", true);
	        			startActivity(i);
	        			finish();
			        }
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
				}
			}
	     }
	};
	public Runnable attemptLoginAction = new Runnable() {
		@Override
		public void run() {
			String msg = getString(R.string.signin_error_uknown);
			Boolean already = false;
			// rs stays empty if parsing throws or SessionManager.start returns false. It becomes 0
			// for a reply with success false and 1 for a started session. For example,
			// {success:false, error:signin_error_alreadyexist} gives 0 with already set to true,
			// and a reply with success false but no error key also leaves 0 with the unknown-error
			// message.
			String rs = "";
			try {
				JSONObject response = new JSONObject(loginResponse);
				Log.e(TAG + " LOGIN", response.toString());
				if(response.getBoolean("success")==true){
					if(SessionManager.start(getBaseContext(), response.getJSONObject("customer"))){
						rs = "1";
					}
		        } else {
		        	rs = "0";
			    	if(response.getString("error")!=""){
			    		if(response.getString("error").equals("signin_error_alreadyexist")){
			    			already=true;
			    		}
			    		// Maps the error text to a string resource of the same name; when none
			    		// exists, getIdentifier gives 0 and the generic unknown-error message
			    		// stays.
			    		int idmsg = getResources().getIdentifier(response.getString("error"), "string", getPackageName());
			    		if(idmsg!=0) msg = getString(idmsg);
			    	}
		        }
			} catch (final Exception ex) {
				Log.e(TAG+" Exception", ex.getMessage());
				ex.getStackTrace();
			} finally {
				// Runs on every path, so the form is usable again before any toast, dialog or
				// navigation below.
				mAuthTask=false;
				btn_account_login.setEnabled(true);
				btn_account_login.setVisibility(View.VISIBLE);
		        loading_gif.setVisibility(View.GONE);
				if(rs!=""){
					if(rs=="0"){
						if(already){
							// Offer to log in anyway when the account is already in use.
							new AlertDialog.Builder(LogInActivity.this)
							    .setIcon(android.R.drawable.ic_dialog_alert)
							    .setMessage(msg)
							    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        	// Reuses the handler from attemptLogin. mAuthTask blocks a
							        	// second login until the forced run's finally clears it.
							        	mAuthTask=true;
							        	awaitThenPost(new ForcedLoginApi(getBaseContext())
							        			.execute(login_email.getText().toString(), login_password.getText().toString()), attemptLoginAction_force);
							        }
							    })
							    .setNegativeButton("No", null)
							    .show();
						} else
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			        } else {
	        			// Unlike the forced path, no full extra is added here.
	        			Intent i = new Intent(LogInActivity.this,FullDownload.class);
	        			startActivity(i);
	        			finish();
			        }
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	@Override
	public void onBackPressed(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_close_app_msg);
		builder.setCancelable(true);
		builder.setPositiveButton(
		        R.string.dialog_close_app_yes, 
		        new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        minimizeApp();
		    }
		});
		builder.setNegativeButton(
				R.string.dialog_close_app_no, null);
		AlertDialog alert11 = builder.create();
		alert11.show();
    }
	/**
	 * Starts the home screen as a new task without finishing this activity.
	 */
	public void minimizeApp(){
    	Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    }
}
