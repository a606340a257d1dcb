/*
 * Shows a client form as tabs in a ViewPager. With no client_id extra, only the info fragment is
 * added and the tab strip is collapsed to zero height. Otherwise the info, sales, credit and notes
 * fragments all receive the id. The options menu is inflated once; top_menu_switch then hides
 * every item and shows only the one that fits the selected page and the user's permissions. Menu
 * actions soft-delete the client by setting active to 0, insert a note into cnpr_clients_notes and
 * reload the notes tab, or pass a payment to the credit fragment. selectClient ends the activity,
 * returning the chosen id and name to the caller; request codes 200 and 203 are forwarded to the
 * info fragment.
 */
package mx.garnevan.pos.Activities.Clients;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapters.ClientTabsAdapter;

import app.fragments.ClientEditInfoFragment;
import app.fragments.ClientNotesFragment;
import app.fragments.ClientCreditFragment;
import app.fragments.TransactionsFragment;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;

import mx.garnevan.pos.R;

public class Clients_EditActivity extends AppCompatActivity {
    public String TAG = "Clients_EditActivity";
    public Menu top_menu;
    /**
     * Holds the activity itself, so dialog and menu listeners can build dialogs and open the
     * database where this would refer to the listener.
     */
    public Context current_context;
    /**
     * A new helper is assigned and opened for each delete or note insert, then closed when that
     * operation ends.
     */
    private AppDatabaseHelper DB;
    /**
     * Read from the extras and copied onto the info fragment before the tabs are built.
     */
    public Boolean client_select = false;

    //Section for the menu tabs
    public ViewPager viewPager;
    public ClientTabsAdapter adapter;
    public TabLayout tabLayout;
    public ClientEditInfoFragment fclients_info;
    public TransactionsFragment fclients_sales;
    public ClientCreditFragment fclients_credit;
    public ClientNotesFragment fclients_notes;

    //LOGIC
    public String client_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fclients_edit);
        current_context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //Get fields from the intent extras.
            for (String key : extras.keySet()) {
                if(key.equals("client_id")){
                    // Any extra type is turned into text with toString, so an int id of 12 arrives
                    // here as "12".
                    client_id = extras.get(key).toString();
                }else if(key.equals("client_select")){
                    // parseBoolean yields true only for "true" in any letter case; every other
                    // value gives false.
                    client_select = Boolean.parseBoolean(extras.get(key).toString());
                }
            }
        } else {
            Log.e(TAG, "BUNDLE IS NULL");
        }
        Log.e("client_id", ":" + client_id);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        fclients_info = new ClientEditInfoFragment();
        // The info fragment is the only one created in both modes; it receives the select flag and
        // this activity either way.
        fclients_info.client_select = client_select;
        fclients_info.activity = this;

        //Section for the  tabs menu
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new ClientTabsAdapter(getSupportFragmentManager());
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // Add mode uses one tab with no setupWithViewPager, and the tab strip's height is set to 0
        // so it takes no space.
        if (client_id != null && client_id.equals("")) {
            //Set default fragment
            adapter.addFragment(fclients_info, "Información");
            actionBar.setTitle(R.string.clients_add);
            viewPager.setAdapter(adapter);

            //Change size of tabs
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            // The cast requires the TabLayout's parent in the layout to be a LinearLayout; any
            // other parent would throw ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            params.height = 0;
            tabLayout.setLayoutParams(params);
        } else {
            //Change menu text to edit
            actionBar.setTitle(R.string.clients_edit);

            //Instantiate each fragment
            fclients_sales = new TransactionsFragment();
            fclients_credit = new ClientCreditFragment();
            fclients_notes = new ClientNotesFragment();

            //Send the selected client
            fclients_info.client_id = client_id;
            fclients_sales.client_id = client_id;
            fclients_credit.client_id = client_id;
            fclients_notes.client_id = client_id;

            //Add the fragments to the tabs.
            adapter.addFragment(fclients_info, getString(R.string.client_menu_information));
            adapter.addFragment(fclients_sales, getString(R.string.client_menu_sells));
            adapter.addFragment(fclients_credit, getString(R.string.client_menu_credit));
            adapter.addFragment(fclients_notes, getString(R.string.client_menu_notes));
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        }

        // Page selection drives top_menu_switch, so the visible menu items follow the current tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                top_menu_switch(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clients, menu);
        // top_menu must be stored before top_menu_switch(0), which does nothing while top_menu is
        // null; the call sets the items for the first page.
        top_menu = menu;
        top_menu_switch(0);

        //Credit
        MenuItem menu_client_credit = top_menu.findItem(R.id.menu_client_credit);
        // The span covers the whole title, from 0 to its length, so the credit item's text is
        // drawn in white.
        SpannableString s = new SpannableString(getString(R.string.clients_credit_payment));
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        menu_client_credit.setTitle(s);

        //Delete permissions
        if (!AppUtils.hasPermission(this, "menu_clients_delete")) {
            top_menu.findItem(R.id.menu_client_delete).setVisible(false);
        }

        top_menu.findItem(R.id.menu_client_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AlertDialog.Builder builder = new AlertDialog.Builder(current_context);
                builder.setTitle("Delete");
                builder.setMessage("Are you sure you want to delete?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The helper is opened here and closed after the try, whether the
                                // update succeeded or threw.
                                DB = new AppDatabaseHelper(current_context);
                                DB.open();

                                try {
                                    DB.getWritableDatabase();
                                    ContentValues update = new ContentValues();
                                    update.put("active", 0);
                                    // The row is kept and only its active flag becomes 0.
                                    // client_id is quoted with sqlEscapeString, so an id of 12
                                    // gives the clause id = '12'.
                                    DB.update("cnpr_clients", " id = " + DatabaseUtils.sqlEscapeString(client_id) + " ", update);
                                    dialog.dismiss();
                                    // The editor is left only when the update did not throw;
                                    // otherwise the exception is logged and the user stays on this
                                    // screen.
                                    onBackPressed();
                                } catch (Exception exc) {
                                    Log.e("update_error", exc.getMessage());
                                }
                                DB.close();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Show the confirmation dialog
                builder.show();
                // Returning false leaves the item unconsumed, so the activity's default item
                // handling still runs after the dialog is shown.
                return false;
            }
        });

        //Add note permissions
        if (!AppUtils.hasPermission(this, "menu_clients_notes")) {
            top_menu.findItem(R.id.menu_client_note).setVisible(false);
        }
        top_menu.findItem(R.id.menu_client_note).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(current_context);

                alertDialog.setTitle(getString(R.string.client_note) + ":");
                LayoutInflater inflater = getLayoutInflater();
                LinearLayout custom_layout = (LinearLayout) inflater.inflate(R.layout._layout_dialog_custom, null);

                // The input shows four lines and can grow to ten, with text anchored at the top
                // left; it is added into the inflated custom layout.
                final EditText input = new EditText(current_context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setSingleLine(false);
                input.setLines(4);
                input.setMaxLines(10);
                input.setGravity(Gravity.LEFT | Gravity.TOP);
                input.setHorizontalScrollBarEnabled(false);
                input.setVisibility(View.VISIBLE);

                custom_layout.addView(input);
                alertDialog.setView(custom_layout);

                alertDialog.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "agregar nota: " + input.getText().toString());
                        // The note is inserted first and the notes tab is reloaded afterwards, so
                        // the new note appears in its list.
                        note_to_insert(input.getText().toString());
                        fclients_notes.reload();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                return true;
            }
        });

        // Add payment permissions
        if (!AppUtils.hasPermission(this, "menu_clients_credit_pay")) {
            top_menu.findItem(R.id.menu_client_credit).setVisible(false);
        }
        top_menu.findItem(R.id.menu_client_credit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The payment flow belongs to the credit fragment; this item is shown only on page
                // 2 in edit mode, where that fragment exists.
                fclients_credit.addPayment();
                return true;
            }
        });
        return true;
    }

    /**
     * Every item is hidden first. Page 0 then shows delete only for an existing client with
     * permission; page 1 (sales) shows nothing; pages 2 and 3 show credit payment and note, each
     * gated by its own permission.
     */
    public void top_menu_switch(int position) {
        if (top_menu != null) {
            //Show different menus for different fragments
            for (int i = 0; i < top_menu.size(); ++i) {
                top_menu.getItem(i).setVisible(false);
            }
            switch (position) {
                case 0:
                    if (!client_id.equals("") && AppUtils.hasPermission(this, "menu_clients_delete")) {
                        top_menu.findItem(R.id.menu_client_delete).setVisible(true);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    top_menu.findItem(R.id.menu_client_credit).setVisible(AppUtils.hasPermission(this, "menu_clients_credit_pay"));
                    break;
                case 3:
                    top_menu.findItem(R.id.menu_client_note).setVisible(AppUtils.hasPermission(this, "menu_clients_notes"));
                    break;
            }
        }
    }

    //Other methods
    public void selectClient(String client_id, String client_name) {
        // Returns the id and name as the client_id and client_name extras with RESULT_OK, then
        // closes this activity.
        Log.e("SELECTCLIENT 2", client_id + "-" + client_name);

        Intent intent = new Intent();
        intent.putExtra("client_id", client_id);
        intent.putExtra("client_name", client_name);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 reaches the info fragment only on RESULT_OK, but the scanner request 203 is
        // forwarded with any result code, so the fragment must check it.
        if (requestCode == 200) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                fclients_info.onActivityResult(requestCode, resultCode, data);
            }
        }
        //Receive a scanner result
        if (requestCode == 203) {
            fclients_info.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Links the note to the current client_id. DB.insert returns the new row id as a string, which
     * is only logged. Any exception is logged, and the database is closed either way.
     */
    private void note_to_insert(String note) {
        DB = new AppDatabaseHelper(this);
        DB.open();
        try {
            ContentValues insert_data = new ContentValues();
            insert_data.put("id_client", client_id);
            insert_data.put("note", note);
            String last_id = DB.insert("cnpr_clients_notes", insert_data);
            Log.e("notes_insert", String.valueOf(last_id));
        } catch (Exception exc) {
            Log.e("update_error", exc.getMessage());
        }
        //Close database
        DB.close();
    }
}
