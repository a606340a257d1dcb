/*
 * Shows a paged, searchable list of the active clients of the session's company (`cid`) and
 * returns the picked client's id and name to the caller with RESULT_OK. Each change of the filter
 * text sets `currentPage` to 1 and calls `loadClientPage`, which rebuilds `clientList` and
 * recounts `totalPage`. Scrolling down raises `currentPage` through `EndlessScrollListener` and
 * appends the next page to the same list, which the adapter shares. `isLoading` is set before a
 * deferred page load and cleared when the load ends. The menu can open the client edit screen, and
 * any client id and name it returns are passed straight back through `selectClient`.
 */
package mx.garnevan.pos.Activities.Sell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ClientListAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;

import ui.RecyclerViewUtils;

import app.models.Client;

import mx.garnevan.pos.Activities.Clients.Clients_EditActivity;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

import java.util.ArrayList;
import java.util.List;

public class Sell_ClientSelect extends AppCompatActivity {

    public RecyclerView recycler_account;
    /**
     * `onCreate` hands this same list object to the adapter; `loadClientPage` clears and fills it
     * in place and then notifies the adapter, so the field must not be reassigned.
     */
    private List<Client> clientList = new ArrayList<>();
    private ClientListAdapter mAdapter;
    /**
     * Page size: it sets the LIMIT of each page query and the step of its OFFSET, and it divides
     * the row count to get `totalPage`.
     */
    private int client_limit =8;
    private int totalPage = 0;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * One-based page index. A value of 1 makes `loadClientPage` clear the list and recount the
     * pages, and each higher value appends one more page.
     */
    private int currentPage = 1;
    private LinearLayoutManager LinearLayoutManager;

    public Menu top_menu;


    private CustomEditText client_filter;
    private AppDatabaseHelper DB;

    /**
     * Builds an OR of name LIKE clauses from the filter words and recounts pages when on page 1.
     * It then loads one page of clients with sale count, average ticket and credit, and appends
     * them to `clientList`. Both queries share the same bound arguments, so the placeholders must
     * stay in the same order in both.
     */
    private void loadClientPage(String query){
        String query_string ="";
        // Filter words are bound as query arguments
        List<String> query_args = new ArrayList<>();
        Log.e("clients_get", "-");
        // Example: "ana  lopez" gives " AND (name LIKE ? OR name LIKE ?)" with arguments "%ana%"
        // and "%lopez%". An empty filter still splits to one empty word, giving a single clause
        // with "%%", which matches any non-null name.
        String[] query_words = query.trim().split("\\s+");
        for (int i =0;i<query_words.length;i++){
            if (query_string.equals("")){
                query_string += "";
            }else{
                query_string +=" OR ";
            }
            query_string = query_string + "name LIKE ?";
            query_args.add("%"+query_words[i]+"%");
        }
        if (!query_string.equals("")){
            query_string = " AND (" + query_string + ")";
        }
        String[] args = query_args.toArray(new String[0]);

        // A new helper is opened on every call and closed at the end, so no connection stays open
        // between pages.
        DB = new AppDatabaseHelper(this);
        DB.open();

        // On a fresh search the list is reset and starts with a "no client" entry with an empty
        // id, so the first row always offers selling without a client.
        if(currentPage == 1){
            clientList.clear();
            Client noClient = new Client("",this.getString(R.string.client_none),null,0,"",0.0,0);
            clientList.add(noClient);
            isLastPage = false;
            try {
                SQLiteDatabase db = DB.getWritableDatabase();
                String sql = "SELECT count(*) as count from cnpr_clients where active = 1 and id_company = '"+SessionManager.getValue(this,"cid")+"' "+query_string;
                Cursor cursor = db.rawQuery(sql,args);
                if (cursor.moveToFirst()) {
                    do {
                        // Example: 17 matching clients with a limit of 8 gives 17 / 8 = 2, then 3
                        // after the increment. The count query returns a single row, so the loop
                        // body runs once.
                        totalPage = cursor.getInt(0) / client_limit;
                        totalPage++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
        }

        try {
            SQLiteDatabase db = DB.getWritableDatabase();
            // Column order matters for the index reads below: 0 id, 1 name, 2 img, 3 sale count, 4
            // sales total, 5 credit sum, 6 credit_has. Example of the OFFSET: page 3 skips (3 - 1)
            // * 8 = 16 rows.
            String sql = "SELECT id, name, img," +
                    "(SELECT count(id) from cnpr_sales where id_client = c.id) as cant_ventas," +
                    "(SELECT sum(total) from cnpr_sales where id_client = c.id) as total_venta, " +
                    "(select sum(total) from cnpr_clients_credit where id_client = c.id) as credit, " +
                    "credit_has " +
                    "from cnpr_clients c where active = 1 and id_company = '"+SessionManager.getValue(this,"cid")+"' "+query_string+
                    " ORDER BY lower(name) ASC "
                    + "LIMIT "+client_limit+" "
                    +"OFFSET "+((currentPage-1)*client_limit)+";";
            Cursor cursor = db.rawQuery(sql,args);
            if (cursor.moveToFirst()) {
                do {
                    Double prom = 0.0;
                    // The average ticket is sales total divided by sale count, computed only when
                    // the total is positive. Example: 300 over 4 sales gives 75, and clients with
                    // no sales show 0.0.
                    if (cursor.getDouble(4) > 0){
                        prom = cursor.getDouble(4) / cursor.getInt(3);
                    }
                    String prom_msg = this.getString(R.string.client_ticket_prom)+" "+ AppUtils.getMoneyFormat(String.valueOf(prom),getApplicationContext());
                    Client client = new Client(cursor.getString(0),cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), prom_msg,cursor.getDouble(5),cursor.getInt(6));
                    clientList.add(client);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        DB.close();

        // Clearing the flag here lets the scroll listener ask for the next page again. Because it
        // is cleared even after a caught query error, a failure does not block further loading.
        isLoading=false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult 3", ":"+String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the client edit screen are handled. When it returns both a name and an
        // id, that client is selected at once and this screen closes.
        if(requestCode==AppUtils.request_client_edit){
            if (data != null) {
                if (data.hasExtra("client_name") && data.hasExtra("client_id")) {
                    String client_name = data.getStringExtra("client_name");
                    String client_id = data.getStringExtra("client_id");
                    this.selectClient(client_id,client_name);
                }
            }
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_client_select);

        final  Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        setTitle(getString(R.string.sell_client_select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        client_filter = (CustomEditText) findViewById(R.id.client_filter);
        // A LEFT swipe on the field's drawable clears the filter only while the field has focus.
        // Clearing the text fires the text watcher, which reloads the full list, and then the
        // keyboard is hidden.
        client_filter.setDrawableClickListener(new mx.garnevan.pos.Helper.SwipeListener() {
            public void onClick(SwipeListener.SwipeDirection swipeDirection) {
                switch (swipeDirection) {
                    default:
                        break;
                    case LEFT:
                        if (client_filter.hasFocus()) {
                            client_filter.setText("");
                            client_filter.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindow().getAttributes().token, 0);
                        }
                        break;
                }
            }
        });

        client_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Resetting to page 1 before loading makes `loadClientPage` clear the list and
                // recount the pages for the new filter, instead of appending to the old results.
                currentPage = 1;
                loadClientPage(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }

            @Override
            public void afterTextChanged(Editable s) {      }
        });


        recycler_account = (RecyclerView)findViewById(R.id.recycler_client_list);

        mAdapter = new ClientListAdapter(clientList,this);
        LinearLayoutManager LinearLayoutManager =  new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recycler_account.setLayoutManager(LinearLayoutManager);
        RecyclerViewUtils.setup(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_account);

        recycler_account.addOnScrollListener(new EndlessScrollListener(LinearLayoutManager) {
            @Override
            public int getTotalPageCount() {
                return totalPage;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void loadMoreItems() {
                // `isLoading` is set before the page number goes up, so the listener sees a load
                // in progress until `loadClientPage` clears it.
                if(currentPage <= totalPage){
                    isLoading = true;
                    currentPage ++;
                    // Posting with zero delay runs the load on a later turn of the main thread's
                    // message queue, not inside the current scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadClientPage(client_filter.getText().toString());
                        }
                    }, 0);
                }
            }
        });
        // First load with the field's current text, after the adapter and the scroll listener are
        // in place.
        loadClientPage(client_filter.getText().toString());

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clients, menu);
        top_menu=menu;

        // Every item of the shared clients menu is hidden first, then only the item for opening
        // the client edit screen is shown.
        for (int i = 0; i < top_menu.size(); i++) {
            MenuItem m = top_menu.getItem(i);
            m.setVisible(false);
        }
        top_menu.findItem(R.id.menu_client_note).setVisible(true);

        MenuItem menu_client_note = menu.findItem(R.id.menu_client_note);
        menu_client_note.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent= new Intent(getApplicationContext(),Clients_EditActivity.class);
                // Its answer arrives in `onActivityResult` under the same request code.
                startActivityForResult(intent, AppUtils.request_client_edit);
                return false;
            }
        });
        return true;
    }

    /**
     * Sends the chosen id and name back as extras and closes. The "no client" row carries an empty
     * id.
     */
    public void selectClient(String client_id,String client_name){
        Log.e("selectClient",client_id+" - "+client_name);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("client_id",client_id);
        returnIntent.putExtra("client_name",client_name);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

}
