/*
 * Shows a paged, searchable list of the current company's active clients from the local SQLite
 * store, with a toggle between all clients and clients carrying an outstanding credit balance.
 * Every reload goes through loadClientPage, which reads filter_type, currentPage and the filter
 * text. Page 1 clears the list, recounts both tab labels and, for the credit view, the total;
 * every page then appends up to client_limit rows. Tab clicks and text changes reset currentPage
 * to 1 before loading, and the endless-scroll listener advances it. clientList is shared with the
 * adapter and mutated in place, then the adapter is notified.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClientAdapter;
import app.models.Client;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;
import ui.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

public class ClientsFragment extends Fragment {

    private static final String TAG = "fclients";
    public RecyclerView recycler_account;
    public Button btn_total;
    private View rootView;
    private List<Client> clientList = new ArrayList<>();
    private ClientAdapter mAdapter;
    private CustomEditText client_filter;
    private Button btn_clienttype_1;
    private Button btn_clienttype_2;

    /**
     * 1 lists all clients; 2 adds the condition that the computed credit balance is above zero,
     * and also triggers computing the credit total.
     */
    private int filter_type = 1;
    /**
     * Page size, used both for LIMIT and for computing OFFSET and totalPage.
     */
    private int client_limit = 8;


    private AppDatabaseHelper DB;
    private LinearLayoutManager LinearLayoutManager;

    // indicates the current page which Pagination is fetching.
    private int currentPage = 1;

    // indicates the total recorded pages.
    private int totalPage = 0;

    // indicates the End of List reached and NO MORE data to load.
    private boolean isLastPage = false;

    // indicates data is being loaded, used to disable load more.
    private boolean isLoading = false;

    /**
     * Builds a WHERE fragment from the filter. The text is split on whitespace, and each word,
     * after AppUtils.removeAccents and doubling of single quotes, is matched with LIKE against the
     * lowercased name. In that name, accented vowels and ç are replaced by plain letters, so
     * "López" in the data matches the word "lopez". Words are joined with OR, so a match on any
     * single word is enough.
     */
    private void loadClientPage(String filter) {

        String creditStatus = "";
        if (filter_type == 2) {
            // Relies on the queries below defining credit as a per-client select-list alias, total
            // minus paid from cnpr_clients_credit.
            creditStatus = " AND credit > 0 ";
        }
        Log.e("clients_get", "-");
        String QWHERE = "";

        // An empty or blank filter trims to "", which splits into one empty word, so the clause
        // becomes LIKE '%%' and matches any non-null name.
        String[] filterLike = filter.trim().split("\\s+");
        for (int i = 0; i < filterLike.length; i++) {
            if (!QWHERE.equals("")) {
                QWHERE = QWHERE + " OR ";
            }

            // single quotes are doubled so the term stays inside its SQL literal
            String term = String.valueOf(AppUtils.removeAccents(filterLike[i])).replace("'", "''");
            QWHERE = QWHERE + " replace(replace(replace(replace(replace(replace(replace(replace(\n" + "replace(replace(replace( lower(name), '\u00e1','a'), '\u00e3','a'), '\u00e2','a'), '\u00e9','e'), '\u00ea','e'), '\u00ed','i'),\n" + "'\u00f3','o') ,'\u00f5','o') ,'\u00f4','o'),'\u00fa','u'), '\u00e7','c') LIKE '%" + term + "%'";

        }
        if (!QWHERE.equals("")) {
            // The parentheses keep the OR chain from binding across the preceding AND conditions.
            QWHERE = " AND (" + QWHERE + ")";
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        // Counts and totals run only for a fresh search; later pages just append rows.
        if (currentPage == 1) {
            // Clear old data from list on search
            clientList.clear();

            isLastPage = false;
            try {

                SQLiteDatabase database = DB.getWritableDatabase();

                // This count applies the name filter but not creditStatus, so it drives both
                // totalPage and the "all" tab label.
                Cursor cursor_cant = database.rawQuery("SELECT count(*) as count from cnpr_clients where active = 1 and id_company = '" + SessionManager.getValue(getContext(), "cid") + "' " + QWHERE, null);

                if (cursor_cant.moveToFirst()) {
                    do {
                        // Integer division plus one; for example, 20 matching clients with a page
                        // size of 8 give 20/8 + 1 = 3.
                        totalPage = (cursor_cant.getInt(0) / client_limit) + 1;
                        btn_clienttype_1.setText(getString(R.string.clients_list_all) + " (" + cursor_cant.getInt(0) + ")");
                    } while (cursor_cant.moveToNext());
                }
                cursor_cant.close();

                // Counts clients with a positive credit balance for the credit tab label. The
                // WHERE clause refers to the correlated credit alias, and only column 0 is read.
                cursor_cant = database.rawQuery("SELECT count(*) as count," +
                        "(select (sum(total)-sum(paid)) from cnpr_clients_credit where id_company = '" + SessionManager.getValue(getContext(), "cid") + "') as total_credit, " +
                        "(select (sum(total)-sum(paid)) from cnpr_clients_credit where id_client = c.id) as credit " +
                        "from cnpr_clients c where credit > 0 and active = 1 and id_company = '" + SessionManager.getValue(getContext(), "cid") + "' " + creditStatus + QWHERE, null);

                if (cursor_cant.moveToFirst()) {
                    do {
                        btn_clienttype_2.setText(getString(R.string.clients_list_credit) + " (" + cursor_cant.getInt(0) + ")");
                    } while (cursor_cant.moveToNext());
                }
                cursor_cant.close();

                if (filter_type == 2) {

                    Double total_credit = 0.0;

                    // Only for the credit view: sums each matching client's balance and shows it
                    // on btn_total formatted as money.
                    cursor_cant = database.rawQuery("SELECT (select (sum(total)-sum(paid)) from cnpr_clients_credit where id_client = c.id) as credit " +
                            "from cnpr_clients c where credit > 0 and active = 1 and id_company = '" + SessionManager.getValue(getContext(), "cid") + "' " + creditStatus + QWHERE, null);

                    if (cursor_cant.moveToFirst()) {
                        do {
                            total_credit += cursor_cant.getDouble(0);
                        } while (cursor_cant.moveToNext());
                    }
                    cursor_cant.close();

                    btn_total.setText("TOTAL: " + AppUtils.getMoneyFormat(String.valueOf(total_credit), getContext()));
                }
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
        }
        // Runs for every page. OFFSET is (currentPage - 1) * client_limit, so page 3 with limit 8
        // skips 16 rows and returns rows 17 to 24. Ordering by lower(name) keeps the page
        // boundaries consistent between calls.
        try {

            SQLiteDatabase database = DB.getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT id, name, img,(SELECT count(id) from cnpr_sales where id_client = c.id and done = 1 and id_company = c.id_company) as cant_ventas," +
                    "(SELECT sum(subtotal-discount+taxes) from cnpr_sales where id_client = c.id and done = 1 and id_company = c.id_company) as total_venta, (select (sum(total)-sum(paid)) as total from cnpr_clients_credit where id_client = c.id) as credit, credit_has " +
                    "from cnpr_clients c where active = 1 and id_company = '" + SessionManager.getValue(getContext(), "cid") + "' " + creditStatus + QWHERE + " ORDER BY lower(name) ASC LIMIT " + client_limit + " OFFSET " + ((currentPage - 1) * client_limit) + ";", null);

            if (cursor.moveToFirst()) {
                do {

                    Double prom_ticket = 0.0;
                    // The average ticket is total sales divided by the count of completed sales. A
                    // positive sum implies at least one sale, so the divisor is non-zero; for
                    // example, 3 sales totalling 450 give 150.
                    if (cursor.getDouble(4) > 0) {
                        prom_ticket = cursor.getDouble(4) / cursor.getInt(3);
                    }

                    String prom_ticket_txt = getString(R.string.client_ticket_prom) + " " + AppUtils.getMoneyFormat(String.valueOf(prom_ticket), getContext());

                    // Column order follows the SELECT: id, name, img blob, sale count, formatted
                    // average, credit balance, credit_has.
                    Client movie = new Client(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getBlob(2),
                            cursor.getInt(3),
                            prom_ticket_txt,
                            cursor.getDouble(5),
                            cursor.getInt(6)
                    );
                    clientList.add(movie);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        DB.close();

        // Cleared here so the scroll listener can request the next page.
        isLoading = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fclients, container, false);

        btn_clienttype_1 = rootView.findViewById(R.id.btn_clienttype_1);
        btn_clienttype_2 = rootView.findViewById(R.id.btn_clienttype_2);

        // Without the permission both tabs are hidden and filter_type stays 1, so only the
        // all-clients list is reachable.
        if (!AppUtils.hasPermission(getContext(), "menu_clients_credit")) {
            btn_clienttype_1.setVisibility(View.GONE);
            btn_clienttype_2.setVisibility(View.GONE);
        }

        btn_clienttype_1.setActivated(true);
        btn_clienttype_2.setActivated(false);

        client_filter = rootView.findViewById(R.id.client_filter);
        btn_total = rootView.findViewById(R.id.btn_total);

        // Switching tabs restarts at page 1 so the list is cleared and the counts are recomputed
        // for the new mode.
        btn_clienttype_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_clienttype_2.setActivated(false);
                btn_clienttype_1.setActivated(true);
                filter_type = 1;
                currentPage = 1;
                btn_total.setVisibility(View.GONE);
                loadClientPage(client_filter.getText().toString());

            }
        });

        btn_clienttype_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_clienttype_1.setActivated(false);
                btn_clienttype_2.setActivated(true);
                filter_type = 2;
                currentPage = 1;
                btn_total.setVisibility(View.VISIBLE);

                loadClientPage(client_filter.getText().toString());
            }
        });

        // A tap on the left drawable clears the field and hides the keyboard, but only while the
        // field has focus. setText("") fires the text watcher, which reloads from page 1.
        client_filter.setDrawableClickListener(new SwipeListener() {
            @Override
            public void onClick(SwipeListener.SwipeDirection target) {
                switch (target) {
                    case LEFT:

                        if (client_filter.hasFocus()) {
                            client_filter.setText("");
                            client_filter.clearFocus();
                            InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        client_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts at page 1, clearing the list and recounting before the
                // new first page is loaded.
                currentPage = 1;
                loadClientPage(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recycler_account = rootView.findViewById(R.id.recycler_client_list);
        mAdapter = new ClientAdapter(clientList);
        // This local variable shadows the field of the same name; the scroll listener receives
        // this local instance.
        LinearLayoutManager LinearLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_account.setLayoutManager(LinearLayoutManager);
        RecyclerViewUtils.configure(recycler_account);
        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.configure(recycler_account);

        // Loads the next page while currentPage has not passed totalPage. isLoading is set before
        // incrementing so the listener does not fire again until loadClientPage resets it.
        recycler_account.addOnScrollListener(new EndlessScrollListener(LinearLayoutManager) {
            @Override
            public void loadMoreItems() {

                if (ClientsFragment.this.currentPage <= ClientsFragment.this.totalPage) {
                    ClientsFragment.this.isLoading = true;
                    ClientsFragment.this.currentPage += 1;
                    loadClientPage(client_filter.getText().toString());
                }
            }

            @Override
            public int getTotalPageCount() {
                return ClientsFragment.this.totalPage;
            }

            @Override
            public boolean isLastPage() {
                return ClientsFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return ClientsFragment.this.isLoading;
            }
        });

        // Initial load with the field's current text, normally empty, which shows the first page
        // of all clients.
        loadClientPage(client_filter.getText().toString());

        return rootView;
    }
}
