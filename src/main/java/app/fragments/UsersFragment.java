/*
 * Lists the users of the session's company in a RecyclerView, read from the local database with
 * each role's display name resolved. onCreateView binds the adapter to usersList and loads once.
 * Loading only appends, so reload() clears the list before loading again.
 */
package app.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.UsersAdapter;
import app.models.UserItem;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

public class UsersFragment extends Fragment {

    public RecyclerView recycler_users_list;
    private UsersAdapter mAdapter;
    public boolean isLoading = false;
    private List<UserItem> usersList = new ArrayList<>();

    private View rootView;
    private AppDatabaseHelper DB;
    private static final String TAG = "fusers";

    /**
     * Runs on the calling thread and appends to usersList, so callers clear the list first when
     * they replace its contents.
     */
    private void loadUsers() {
        new UserItem();

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try {
            SQLiteDatabase sql_db = DB.getWritableDatabase();
            // The role name comes from sys_roles, or an empty string when no role row matches the
            // user.
            String Query = "SELECT id,name, img, email, COALESCE((SELECT role_name from sys_roles where id = id_role limit 1),'') as role, active, num_emp FROM cnpr_users where id_company = ?";
            Log.e(TAG, "query:" + Query);
            Cursor cur = sql_db.rawQuery(Query, new String[]{String.valueOf(SessionManager.getValue(getContext(), "cid"))});
            try {
            Log.e(TAG, "results:" + cur.getCount());
            if (cur.moveToFirst()) {
                do {
                    // The role column holds the name of a string resource that is resolved at
                    // runtime. A name with no matching resource is shown as stored. The label is
                    // built as "#num_emp - name".
                    int roleId = getResources().getIdentifier(cur.getString(4), "string", getContext().getPackageName());
                    UserItem myItem2 = new UserItem(cur.getString(0), "#"+cur.getString(6)+" - " + cur.getString(1), cur.getBlob(2), cur.getString(3), roleId != 0 ? getString(roleId) : cur.getString(4), cur.getInt(5));
                    usersList.add(myItem2);
                } while (cur.moveToNext());
            }
            } finally {
                // Closed in finally, so a failure while reading rows still releases the cursor,
                // and the outer catch keeps the rows added so far.
                cur.close();
            }
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();
        // The flag is cleared and the adapter refreshed even after an error.
        this.isLoading = false;
        Log.e(TAG, "end:" + usersList.size());
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fusers, container, false);
        recycler_users_list = rootView.findViewById(R.id.recycler_users_list);

        mAdapter = new UsersAdapter(usersList);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_users_list.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_users_list);
        recycler_users_list.setAdapter(mAdapter);


        loadUsers();
        return rootView;
    }

    /**
     * Clearing first keeps users from being listed twice.
     */
    public void reload() {
        usersList.clear();
        loadUsers();
    }
}
