/*
 * Shows a form for creating a user or editing an existing one, with name, email, an active switch
 * and a role spinner. onCreate reads an optional id_user extra; when one is given, loadUserInfo
 * fills the fields and sets id_role before getRoles builds the spinner, because getRoles needs
 * id_role to pick the preselected entry and the owner lock. Saving validates the form and maps the
 * chosen label back to a role id through getRoleId. It then runs CreateUserApi, waits for the
 * answer on a worker thread and posts account_action to the UI thread. account_action parses the
 * reply, then either closes the screen or shows an error. mAuthTask and the save button's enabled
 * state keep a second save from starting while one is in progress.
 */
package mx.garnevan.pos.Activities.Users;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.api.CreateUserApi;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import validation.FieldValidator;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Set;

import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

import org.json.JSONObject;

public class Users_add extends AppCompatActivity {

    /**
     * Reassigned to the spinner's selected view on every save; getRoleId compares this view's text
     * against the role names.
     */
    public TextView account_role;

    public Spinner dropdown_role;

    public  String id_user = "";
    public  String id_role = "";
    /**
     * Spinner index of the user's current role, written by getRoles as a decimal string; stays
     * empty when no row matches id_role.
     */
    public  String role_position = "";
    /**
     * Set by getRoles when a returned role has level "0". The query admits such a row only when
     * its id equals id_role, so this marks a user whose current role has level 0.
     */
    public  Boolean isOwner = false;

    private AppDatabaseHelper DB;
    public Handler updateHandler;
    /** Text returned by the last save task, read by account_action on the UI thread. */
    private volatile String saveResponse = "";

    public String TAG = "Users_add";
    public Button btn_account_save;
    /**
     * True from the moment a save passes the double-tap guard until validation fails or
     * account_action finishes.
     */
    public boolean mAuthTask = false;

    //view
    public CircleImageView account_ImageView;
    public EditText account_email;
    public EditText account_name;
    public Switch account_active;



    /**
     * Parses saveResponse as JSON. If "success" is true, it leaves the screen. Otherwise the
     * "error" text is looked up as the name of a string resource, and the raw text is shown when
     * there is no such resource. An empty or non-JSON response makes JSONObject throw, so the
     * generic connection-error toast is shown instead.
     */
    public Runnable account_action = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"SAVE USER");
            try {
                String result = saveResponse;
                JSONObject json_result = new JSONObject(result);
                Log.e(TAG + " LOGIN", json_result.toString());
                String display_error = "";

                if (json_result.getBoolean("success")) {

                    Log.e("bcloudApi_createUser:", json_result.toString());
                    onBackPressed();

                } else {

                    if (!json_result.getString("error").equals("")) {
                        String error_code = json_result.getString("error");
                        // getIdentifier returns 0 when no string resource has that name; the raw
                        // error text is then used instead.
                        int id = getResources().getIdentifier(error_code, "string", getPackageName());
                        display_error = id != 0 ? getString(id) : "";
                        if (display_error.equals("")) {
                            display_error = json_result.getString("error");
                        }
                    }

                }
                Log.e("DISPLAY_ERROR",":"+display_error);
                if (!display_error.equals("")) {

                    Toast.makeText(getBaseContext(), display_error, Toast.LENGTH_SHORT).show();

                }
            }catch (Exception e)
            {
                Toast.makeText(getBaseContext(), getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show();
                Log.e(TAG+"_e", e.getMessage().toString());

            }
            // Runs after both the success path and the failure path, so the save button comes back
            // whatever the outcome.
            mAuthTask = false;
            btn_account_save.setEnabled(true);
            btn_account_save.setVisibility(View.VISIBLE);
        }

    };

    public void account_exec_action()
    {
        Log.e("Client","create");


        // Ignores taps while a save is already in flight.
        if (mAuthTask) {
            return;
        }
        mAuthTask=true;
        btn_account_save.setEnabled(false);

        // The cast needs the spinner's selected item view to be a TextView.
        account_role=(TextView)dropdown_role.getSelectedView();
        // Reset errors.
        account_name.setError(null);
        account_email.setError(null);
        account_role.setError(null);


        boolean cancel = false;

        View focusView = null;

        // Check  user name is valid
        if (TextUtils.isEmpty(account_name.getText().toString())) {
            account_name.setError(getString(R.string.error_field_required));
            focusView = account_name;
            cancel = true;
        }

        // Check  email
        if (TextUtils.isEmpty(account_email.getText().toString())) {
            account_email.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = account_email;
            }
            cancel = true;
        }
        // The format check runs only when the field is not empty, so an empty email gets just the
        // required-field error.
        if (!(FieldValidator.isEmpty(account_email, "")) && !isEmailValid(account_email.getText().toString()))
        {
            account_email.setError(getString(R.string.error_email_format));
            if (focusView == null) {
                focusView = account_email;
            }
            cancel = true;
        }


        // An empty id means no row's translated name matched the selected label, as when the
        // prompt at index 0 is still selected.
        if(getRoleId(account_role.getText().toString()).equals(""))
        {
            account_role.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = account_role;
            }
            cancel = true;
        }


        // focusView holds the first failing field in the order name, email, role.
        if (cancel) {

            focusView.requestFocus();
            mAuthTask = false;
            btn_account_save.setEnabled(true);

        } else {

            // The button stays hidden until account_action restores it. The answer is awaited on
            // a worker thread, then account_action reads it on this thread.
            btn_account_save.setVisibility(View.GONE);
            // A Handler created here, on the UI thread, binds to the main looper, so the posted
            // account_action runs on the UI thread.
            updateHandler = new Handler();
            String active = account_active.isChecked() ? "1" : "0";
            // Arguments in order: id_user (empty for a new user), name, email, role id and active
            // as "1" or "0".
            final AsyncTask<Object, Void, String> task = new CreateUserApi(Users_add.this).execute(id_user,account_name.getText().toString(),account_email.getText().toString(),getRoleId(account_role.getText().toString()),active );
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = "";
                    try {
                        // get() blocks this worker thread, not the UI thread. On an exception the
                        // response stays "", and account_action reports that as a connection
                        // error.
                        response = task.get();
                    } catch (Exception e) {
                        Log.e(TAG + "_e", String.valueOf(e.getMessage()));
                    }
                    // saveResponse is volatile, so the UI thread sees this write when it runs
                    // account_action.
                    saveResponse = response;
                    updateHandler.post(account_action);
                }
            }).start();

        }

    }

    /**
     * Matches the text of account_role against each row's role_name, resolved as a string
     * resource, and returns the matching id or "". If two rows resolve to the same label, the one
     * later in level order wins.
     */
    public  String getRoleId(String role_label)
    {
        AppDatabaseHelper appDB1 = new AppDatabaseHelper(getBaseContext());
        appDB1.open();
        String role_id = "";
        try {
            SQLiteDatabase db = appDB1.getWritableDatabase();
            Cursor cursor;

            // Uses the same filter and order as getRoles, so the ids correspond to the spinner's
            // labels: the subscription's roles with level above 0, plus the user's current role.
            cursor = db.rawQuery("SELECT id, role_name from sys_roles where id IN (select id_role from sys_subscriptions_roles where id_subscription = ?) and (level > 0 or id = ?) order by level ASC;", new String[]{String.valueOf(AppUtils.getSuscription(this)), String.valueOf(id_role)});
            if (cursor.moveToFirst())
            {
                do {
                    // If a role_name is not a string resource name, getText throws. The catch
                    // below then returns whatever id was found before that row.
                    if(account_role.getText().equals((String) getText(getResources().getIdentifier(cursor.getString(1), "string", getPackageName()))))
                    {
                        role_id = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("update error", e.getMessage());

        }
        appDB1.close();

        Log.e(TAG,"getRoleId:"+role_id);
        return  role_id;
    }

    /**
     * Builds the spinner labels: a prompt at index 0, then one translated role name per row in
     * ascending level. As side effects it records role_position and isOwner.
     */
    public  String[] getRoles()
    {
        AppDatabaseHelper appDB1 = new AppDatabaseHelper(getBaseContext());
        appDB1.open();
        String[] values = new String[0];
        try {
            SQLiteDatabase db = appDB1.getWritableDatabase();
            Cursor cursor;
            cursor = db.rawQuery("SELECT id, role_name, level from sys_roles where id IN (select id_role from sys_subscriptions_roles where id_subscription = ?) and (level > 0 or id = ?) order by level ASC;", new String[]{String.valueOf(AppUtils.getSuscription(this)), String.valueOf(id_role)});

            // One slot more than the row count, for the prompt; for example, 3 rows give 4
            // entries.
            values=new String[cursor.getCount() + 1];
            values[0]=getString(R.string.account_spinner_role);
            if (cursor.moveToFirst())
            {
                int i = 1;
                do	{

                    values[i] =(String) getText(getResources().getIdentifier(cursor.getString(1), "string", getPackageName()));

                    // If the user's role is the second row returned, role_position becomes "2".
                    // This depends on loadUserInfo having set id_role first.
                    if(id_role.equals(cursor.getString(0)))
                    {
                        role_position = String.valueOf(i);
                    }
                    if(cursor.getString(2).equals("0"))
                    {
                        isOwner = true;
                    }
                    i++;

                }while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {
            Log.e("update error", e.getMessage());

        }
        appDB1.close();
        return  values;
    }

    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Loads the user with id_user in the session's company ("cid") into the form and sets id_role
     * from the row. When no row matches, the fields are left unchanged.
     */
    public void loadUserInfo() {
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            Cursor cursor;

            cursor = db.rawQuery("SELECT name, email,active,id_role, img  from cnpr_users where id = ? and id_company = ?;", new String[]{String.valueOf(id_user), String.valueOf(SessionManager.getValue(Users_add.this, "cid"))});

            if(cursor.moveToFirst())
            {
                do {
                    account_name.setText(cursor.getString(0));
                    account_email.setText(cursor.getString(1));
                    if(cursor.getInt(2)==1) {
                        account_active.setChecked(true);
                    }else{
                        account_active.setChecked(false);
                    }

                    id_role = cursor.getString(3);

                    // A null image blob leaves the view's existing image in place.
                    byte[] imagen_byte = cursor.getBlob(4);

                    if (imagen_byte != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imagen_byte));
                        account_ImageView.setImageBitmap(bitmap);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("clients_get_error", e.getMessage());
        }
        DB.close();
    }

    /**
     * The order matters here. loadUserInfo must run before getRoles, which reads id_role, and the
     * spinner must have its adapter before role_position and isOwner are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fusers_users_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionbar = getSupportActionBar();

        Bundle bundle=getIntent().getExtras();

        if (bundle!=null)
        {
            // Only the "id_user" extra is used; without it id_user stays "" and the screen works
            // in add mode.
            Set keys= bundle.keySet();
            for(Iterator it=keys.iterator(); it.hasNext();)
            {
                String key = (String) it.next();

                if(key.equals("id_user"))
                {
                    id_user= (String) bundle.get(key);
                }

            }
        }

        account_name = (EditText)findViewById(R.id.account_name);
        account_email = (EditText)findViewById(R.id.account_email);
        account_active = (Switch) findViewById(R.id.account_active);
        account_ImageView = (CircleImageView) findViewById(R.id.account_ImageView);

        if(!id_user.equals(""))
        {
            // In edit mode the email cannot be changed.
            account_email.setEnabled(false);
            actionbar.setTitle(R.string.action_users_edit);
            loadUserInfo();
        }else{
            actionbar.setTitle(R.string.action_users_add);
        }
        actionbar.setDisplayHomeAsUpEnabled(true);

        dropdown_role = findViewById(R.id.account_role);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_select, getRoles());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropdown_role.setAdapter(adapter);

        btn_account_save = (Button) findViewById(R.id.btn_account_save);
        btn_account_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                account_exec_action();
            }
        });

        Log.e("role_position",":"+ role_position);
        if(!role_position.equals(""))
        {
            // role_position always holds a decimal index written by getRoles, matching the
            // adapter's positions.
            dropdown_role.setSelection(Integer.parseInt(role_position));
        }
        // An owner's active flag, role and name are locked; in edit mode the email is already
        // locked above.
        if(isOwner)
        {
            account_active.setEnabled(false);
            dropdown_role.setEnabled(false);
            account_name.setEnabled(false);
        }


    }

}
