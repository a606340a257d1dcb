/*
 * Binds a list of UserItem rows into RecyclerView rows. onCreateViewHolder inflates the row
 * layout, the holder looks up its child views once, and onBindViewHolder fills text, opacity and
 * avatar for a position and installs a click listener. The list is kept as the same reference the
 * caller passed in, so later changes to it show only after the adapter is notified.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.models.UserItem;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Users.Users_add;
import mx.garnevan.pos.Helper.CircleImageView;
import mx.garnevan.pos.R;

/**
 * The company's users: label, e-mail, role and avatar, inactive ones dimmed. A tap opens the user in
 * Users_add (extra id_user) for a result with request_user_edit, which the hosting activity
 * handles.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

    private List<UserItem> usersList;

    public UsersAdapter(List<UserItem> usersList) {
        this.usersList = usersList;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fusers_adapter, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        final UserItem user = usersList.get(position);
        holder.name.setText(user.getName());
        holder.email.setText(user.getEmail());
        holder.role.setText(user.getRole());
        // Inactive users are shown dimmed.
        holder._view.setAlpha(user.getActive() == 1 ? 1.0f : 0.5f);

        // Stored picture bytes are decoded into a bitmap, and a null or empty array falls back to
        // the default user icon. Both branches set the image, so a recycled holder never keeps the
        // previous user's avatar. Bytes that do not decode give a null bitmap and a blank avatar.
        byte[] data = user.getImg();
        if (data != null && data.length > 0) {
            Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            holder.img.setImageBitmap(theImage);
        } else {
            holder.img.setImageDrawable(holder._view.getResources().getDrawable(R.drawable._ic_user));
        }

        // The listener captures this row's user, and each rebind replaces it. The view's context
        // is cast to Activity, so the list must sit in an Activity context or the click throws
        // ClassCastException.
        holder._view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(holder._view.getContext(), Users_add.class);
                intent.putExtra("id_user", user.getId());
                ((Activity) holder._view.getContext()).startActivityForResult(intent, AppUtils.request_user_edit);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so binding is never attempted on it.
        return usersList == null ? 0 : usersList.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public View _view;
        public TextView name;
        public TextView email;
        public TextView role;
        public CircleImageView img;

        public UserViewHolder(View view) {
            super(view);
            _view = view;
            name = view.findViewById(R.id.user_name);
            email = view.findViewById(R.id.user_email);
            role = view.findViewById(R.id.user_role);
            img = (CircleImageView) view.findViewById(R.id.user_avatar);
        }
    }
}
