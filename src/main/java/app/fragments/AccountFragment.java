/*
 * Builds the account screen from session values and the local database. onCreateView fills the
 * user's name, loads the profile picture, resolves the role label, and fills a
 * permission-dependent menu list. That list is shared with the adapter and refilled in place, so
 * prepareMovieData must run after mAdapter exists because it notifies the adapter. A
 * password-change button opens a separate activity and is hidden when the user lacks the matching
 * permission.
 */
package app.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AccountMenuAdapter;
import app.models.MenuAction;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import ui.RecyclerViewUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.Activities.Account.Account_PasswordChangeActivity;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private static final String TAG = "faccount";
    public RecyclerView recycler_account;
    public CircleImageView account_image;
    private View rootView;
    /**
     * Handed to the adapter by reference and only cleared and refilled, so reassigning it would
     * detach the adapter from later updates.
     */
    private List<MenuAction> movieList = new ArrayList<>();
    private AccountMenuAdapter mAdapter;
    /**
     * Static, but every getAccountImage call replaces it with a new helper, opens it and closes it
     * before returning.
     */
    private static AppDatabaseHelper DB;


    /**
     * Rebuilds the menu from scratch; clearing first keeps repeated calls from duplicating
     * entries. The account and store entries depend on permissions, and sign-out is added
     * unconditionally as the last entry. For example, a user holding only "setting_store" gets two
     * rows: company, then logout.
     */
    private void prepareMovieData() {

        movieList.clear();

        if(AppUtils.hasPermission(getContext(), "setting_account")){
            MenuAction movie = new MenuAction(getString(R.string.action_account), R.color.textDark, "myaccount");
            movieList.add(movie);
        }

        if(AppUtils.hasPermission(getContext(), "setting_store")){
            MenuAction movie = new MenuAction(getString(R.string.action_company), R.color.textDark, "mystore");
            movieList.add(movie);
        }

        MenuAction movie = new MenuAction(getString(R.string.action_logout), R.color.colorDanger, "signout");
        movieList.add(movie);

        // mAdapter must already be set, which onCreateView ensures by creating it before calling
        // this method.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the user row whose id equals the session "uid" and decodes column 4 (img) as a bitmap
     * into account_image. If several rows match, each is decoded and the last one remains
     * displayed. Any exception is logged and swallowed, and the helper is still closed afterwards.
     */
    public void getAccountImage() {

        DB = new AppDatabaseHelper(getContext());
        DB.open();
        try {

            SQLiteDatabase database = DB.getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT name, email, phone, address, img from cnpr_users where id = '" + SessionManager.getValue(getContext(), "uid") + "';", null);

            try {
            if (cursor.moveToFirst()) {
                do {
                    InputStream inputStream = new ByteArrayInputStream(cursor.getBlob(4));
                    final Bitmap bm = BitmapFactory.decodeStream(inputStream);
                    account_image.setImageBitmap(bm);
                } while (cursor.moveToNext());
            }
            } finally {
                // Runs in finally so the cursor is released even when blob decoding throws.
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("account_get_error", e.getMessage());
        }
        DB.close();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.faccount, container, false);

        TextView name = rootView.findViewById(R.id.account_name);
        name.setText(String.valueOf(SessionManager.getValue(getContext(), "name")));

        account_image = rootView.findViewById(R.id.account_image);
        // account_image must be assigned before this call, because getAccountImage writes the
        // bitmap into it.
        getAccountImage();

        try {
            // The session "role" value is JSON text. Its role_name is used as the name of a string
            // resource in the app package; for example, "admin" resolves to the text of
            // R.string.admin. If parsing fails, only the stack trace is printed and the role view
            // keeps its layout text.
            JSONObject obj = new JSONObject(SessionManager.getValue(getContext(), "role"));
            TextView role = rootView.findViewById(R.id.account_role);

            role.setText(getText(getResources().getIdentifier(String.valueOf(obj.get("role_name")), "string", rootView.getContext().getPackageName())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recycler_account = rootView.findViewById(R.id.recycler_account);
        mAdapter = new AccountMenuAdapter(movieList, getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_account.setLayoutManager(layoutManager);
        RecyclerViewUtils.configure(recycler_account);
        recycler_account.setAdapter(mAdapter);
        // Runs after setAdapter so the notifyDataSetChanged inside reaches the attached adapter.
        prepareMovieData();

        TextView btn_password = rootView.findViewById(R.id.btn_action_password_change);

        // Only hides the button; the click listener below is attached either way.
        if(!AppUtils.hasPermission(getContext(), "setting_password")){
            btn_password.setVisibility(View.GONE);
        }

        btn_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(rootView.getContext(), Account_PasswordChangeActivity.class);
                startActivity(intent);

            }
        });

        return rootView;
    }
}
