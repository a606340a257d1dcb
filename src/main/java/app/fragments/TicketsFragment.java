/*
 * Lists open sales for the current company from the local SQLite database as tickets in a
 * two-column grid, with three filter buttons: all, scheduled, and web. Each button marks itself
 * active, stores its choice in filter_type and reloads the list. loadTransactionsPage picks one of
 * three queries from that choice, turns each row into a Ticket with formatted dates and a computed
 * total, and appends it to clientList, the list the adapter was built with. loadTransactionsCount
 * writes the scheduled and web counts into the second and third button labels, but only once at
 * creation.
 */
package app.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TicketAdapter;
import app.models.Ticket;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.R;

public class TicketsFragment extends Fragment {
    private static final String TAG = "fsell";
    /**
     * A new helper is created and opened on every load, and closed again when that load ends.
     */
    private AppDatabaseHelper db;


    public Button btn_tickettype_1;
    public Button btn_tickettype_2;
    public Button btn_tickettype_3;

    public String last_date = "";
    public int view_type = 0;
    public String client_id = "";

    private TicketAdapter mAdapter;

    private View rootView;


    public RecyclerView recycler_transactions;
    private List<Ticket> clientList = new ArrayList<>();
    private int totalPage = 0;


    /**
     * 1 means all open sales, 2 means those with a schedule date, and 3 means those whose source
     * is 'web'. Any other value falls back to the all-sales query.
     */
    private int filter_type = 1;


    private boolean isLoading = false;
    private boolean isLastPage = false;


    private int currentPage = 1;

    /**
     * Both counts use the same open-sale and company conditions as the list queries for filters 2
     * and 3, so each label matches the number of rows that filter would show.
     */
    private void loadTransactionsCount() {

        db = new AppDatabaseHelper(rootView.getContext());
        db.open();

        //Check for schedule
        try {
            SQLiteDatabase dbDel = db.getWritableDatabase();
            String query = "SELECT COUNT(id) from cnpr_sales where done = 0 and id_company = ? AND schedule_date IS NOT NULL AND schedule_date <> '' ORDER BY db_date DESC;";
            Cursor cursor = dbDel.rawQuery(query, new String[]{SessionManager.getValue(getContext(), "cid")});
            // COUNT returns a single row, so the loop sets the label once. A failing query is
            // logged and leaves the earlier label text in place.
            if (cursor.moveToFirst()) {
                do {
                    btn_tickettype_2.setText(getString(R.string.order_type_schedule) + " (" + cursor.getString(0) + ")");
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        //Check for WEB
        try {
            SQLiteDatabase dbDel = db.getWritableDatabase();
            String query = "SELECT COUNT(id) from cnpr_sales where done = 0 and id_company = ? AND source = 'web' ORDER BY db_date DESC;";
            Cursor cursor = dbDel.rawQuery(query, new String[]{SessionManager.getValue(getContext(), "cid")});
            if (cursor.moveToFirst()) {
                do {
                    btn_tickettype_3.setText("WEB" + " (" + cursor.getString(0) + ")");
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }

        db.close();
    }

    /**
     * Clears the adapter first, then appends matching rows to clientList and notifies the adapter
     * once at the end. The query argument does not change which SQL runs; filter_type does.
     */
    private void loadTransactionsPage(String query) {
        mAdapter.clear();

        Log.e("transactions_get", "-");
        db = new AppDatabaseHelper(rootView.getContext());
        db.open();

        try {
            SQLiteDatabase dbc = db.getWritableDatabase();

            String query_records = "SELECT id, COALESCE((SELECT name from cnpr_clients where id = id_client LIMIT 1),'') as client, datetime(db_date,'localtime'), subtotal, due_note,num_ticket, schedule_date, schedule_hour, datetime(schedule_date || ' ' || schedule_hour) AS schedule_date_hour, source, deliver_type, deliver_type_address, discount, taxes from cnpr_sales where done = 0 and id_company = ?  ORDER BY db_date DESC;";
            // The scheduled filter sorts by schedule date and hour, earliest first, so upcoming
            // orders come to the top. The other two filters sort by creation time, newest first.
            if (filter_type == 2) {
                query_records = "SELECT id, COALESCE((SELECT name from cnpr_clients where id = id_client LIMIT 1),'') as client, datetime(db_date,'localtime'), subtotal, due_note,num_ticket, schedule_date, schedule_hour, datetime(schedule_date || ' ' || schedule_hour) AS schedule_date_hour, source, deliver_type, deliver_type_address, discount, taxes from cnpr_sales where done = 0 and id_company = ?  AND schedule_date IS NOT NULL AND schedule_date <> '' ORDER BY datetime(schedule_date || ' ' || schedule_hour) ASC;";
            } else {
                if (filter_type == 3) {
                    query_records = "SELECT id, COALESCE((SELECT name from cnpr_clients where id = id_client LIMIT 1),'') as client, datetime(db_date,'localtime'), subtotal, due_note,num_ticket, schedule_date, schedule_hour, datetime(schedule_date || ' ' || schedule_hour) AS schedule_date_hour, source, deliver_type, deliver_type_address, discount, taxes from cnpr_sales where done = 0 and id_company = ?  AND source = 'web' ORDER BY db_date DESC;";
                }
            }

            Cursor cursor = dbc.rawQuery(query_records, new String[]{SessionManager.getValue(getContext(), "cid")});
            try {
            if (cursor.moveToFirst()) {
                do {
                    String sDate = cursor.getString(2);
                    Boolean with_schedule = false;
                    String schedule_date = "";
                    String schedule_hour = "";

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


                    // A row counts as scheduled only when schedule_date is present and not empty.
                    if (!cursor.isNull(6) && !cursor.getString(6).equals("")) {

                        // Column 8 is SQLite's datetime of date plus hour. When it is null, the
                        // date alone is parsed as midnight so the date can still be formatted.
                        Date dt = format.parse(cursor.isNull(8) ? cursor.getString(6) + " 00:00:00" : cursor.getString(8));
                        schedule_date = new SimpleDateFormat("dd-MMM-yyyy").format(dt);
                        schedule_hour = new SimpleDateFormat("HH:mm").format(dt);
                        // When the hour column is null or empty, the displayed hour is blanked, so
                        // the midnight time filled in above is never shown.
                        Boolean with_hour = !(cursor.isNull(7) || cursor.getString(7).equals(""));
                        if(!with_hour){
                            schedule_hour = "";
                        }
                        with_schedule = true;
                    }



                    // Column 2 already holds db_date converted to local time by SQLite, in the
                    // same yyyy-MM-dd HH:mm:ss pattern.
                    Date dt = format.parse(sDate);

                   String  sale_date = new SimpleDateFormat("dd-MMM-yyyy").format(dt);
                   String  sale_hour = new SimpleDateFormat("HH:mm").format(dt);

                    String  ticket_number = "#" + cursor.getString(5);
                    String due_note = cursor.getString(4);

                    // The total is subtotal minus discount plus taxes, so a subtotal of 100 with a
                    // discount of 10 and taxes of 16 gives 106.
                    Double  total = cursor.getDouble(3) - cursor.getDouble(12) + cursor.getDouble(13);

                    // Column order: 0 id, 1 client name ('' when no client matches), 9 source, 10
                    // deliver type, 11 deliver address.
                    Ticket ticket_recrod = new Ticket(cursor.getString(0), cursor.getString(1), sale_date,sale_hour,total,ticket_number,due_note,with_schedule,schedule_date,schedule_hour,cursor.getString(9),cursor.getString(10),cursor.getString(11));
                    clientList.add(ticket_recrod);

                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        db.close();

        isLoading = false;
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Reloads with whatever filter is currently selected.
     */
    public void reload() {
        currentPage = 1;

        loadTransactionsPage("");

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ftickets, container, false);
        recycler_transactions = (RecyclerView) rootView.findViewById(R.id.recycler_transactions_list);
        // The grid uses two columns, so tickets are laid out in pairs per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recycler_transactions.setLayoutManager(gridLayoutManager);
        mAdapter = new TicketAdapter
                (clientList);
        RecyclerViewUtils.setup(recycler_transactions);
        recycler_transactions.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_transactions);

        btn_tickettype_1 = (Button) rootView.findViewById(R.id.btn_tickettype_1);
        btn_tickettype_2 = (Button) rootView.findViewById(R.id.btn_tickettype_2);
        btn_tickettype_3 = (Button) rootView.findViewById(R.id.btn_tickettype_3);

        // The starting highlight matches the default filter_type of 1.
        btn_tickettype_1.setActivated(true);
        btn_tickettype_2.setActivated(false);
        btn_tickettype_3.setActivated(false);


        // The three listeners work alike: exactly one button stays activated, the filter is stored
        // before the reload, and the count labels are not recomputed.
        btn_tickettype_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_tickettype_2.setActivated(false);
                btn_tickettype_3.setActivated(false);
                btn_tickettype_1.setActivated(true);
                filter_type = 1;
                loadTransactionsPage("");
            }
        });

        btn_tickettype_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_tickettype_1.setActivated(false);
                btn_tickettype_2.setActivated(true);
                btn_tickettype_3.setActivated(false);
                filter_type = 2;
                loadTransactionsPage("");
            }
        });

        btn_tickettype_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_tickettype_1.setActivated(false);
                btn_tickettype_2.setActivated(false);
                btn_tickettype_3.setActivated(true);
                filter_type = 3;
                loadTransactionsPage("");
            }
        });


        // The list is loaded before the counts, and both run before the view is returned.
        loadTransactionsPage("");
        loadTransactionsCount();

        return rootView;
    }


}
