/*
 * Lists one client's notes newest first, in pages of notes_limit rows grouped under day headers,
 * and deletes a note after confirmation. loadNotesPage builds the query, appends rows to
 * notesList, which the adapter holds, and notifies the adapter; page one also clears the list and
 * recounts. The scroll listener requests each later page after a one-second delay, and reload
 * restarts from page one after a delete. client_id must be set before the view is created.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClientNotesAdapter;
import app.models.ClientNote;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.EndlessScrollListener;
import app.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.R;

public class ClientNotesFragment extends Fragment {

    public View rootView;
    private AppDatabaseHelper DB;

    private ClientNotesAdapter mAdapter;
    public RecyclerView recycler_account;

    public String client_id="";

    private List<ClientNote> notesList = new ArrayList<>();

    private  int notes_limit=8;
    /**
     * Computed as count / notes_limit + 1 in integer division, so 20 notes give 3.
     */
    private  int totalPage=0;
    private boolean isLoading=false;
    private boolean isLastPage=false;

    private  int currentPage=1;
    /**
     * Day label of the last added note, kept across pages so a day that continues onto the next
     * page gets no repeated header.
     */
    public String last_date="";

    /**
     * Load a page of client notes
     */
    private void loadNotesPage(String search) {

        String sql_clause="";
        List<String> clause_args = new ArrayList<>();

        // Each space-separated token becomes an ORed "note LIKE ?" term, so "pago cliente" gives
        // AND (note LIKE ? OR note LIKE ?) with %pago% and %cliente%. An empty search still splits
        // into one empty token, which gives note LIKE '%%' and matches every non-null note.
        String[] mTokens = search.split(" ");
        for (int i = 0; i < mTokens.length; i++) {
            sql_clause+=(sql_clause.equals("") ? "" : " OR ")+"note LIKE ?";
            clause_args.add("%"+mTokens[i]+"%");
        }
        if(!sql_clause.equals("")){
            sql_clause=" AND ("+sql_clause+")";
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        if(currentPage==1){
            last_date="";
            notesList.clear();
            isLastPage=false;
            try {
                List<String> query_args = new ArrayList<>();
                // Argument order follows the placeholders: client id, company id, then the token
                // patterns.
                query_args.add(String.valueOf(client_id));
                query_args.add(String.valueOf(SessionManager.getValue(getContext(),"cid")));
                query_args.addAll(clause_args);
                String COUNT_MEASUREMENT="SELECT count(id) as count from cnpr_clients_notes where id_client = ? and id_company = ? "+sql_clause;
                Cursor c_clients = DB.getWritableDatabase().rawQuery(COUNT_MEASUREMENT,query_args.toArray(new String[0]));
                if(c_clients.moveToFirst())
                {
                    do {
                        totalPage=(c_clients.getInt(0)/notes_limit)+1;
                    } while(c_clients.moveToNext());
                }
                c_clients.close();
            }catch(Exception e){
                Log.e("update error", e.getMessage());
            }
        }

        try {
            List<String> query_args = new ArrayList<>();
            query_args.add(String.valueOf(client_id));
            query_args.add(String.valueOf(SessionManager.getValue(getContext(),"cid")));
            query_args.addAll(clause_args);
            // The user name comes from cnpr_users and falls back to '-'; OFFSET is (currentPage -
            // 1) * notes_limit, so page 2 skips 8 rows.
            String LOAD_CLIENTS="SELECT n.id, " +
                    "coalesce((SELECT u.name FROM cnpr_users u WHERE u.id = n.Id_user),'-') as id_user, " +
                    "datetime(n.db_date,'localtime'), " +
                    "n.note " +
                    "from cnpr_clients_notes n " +
                    "WHERE n.id_client = ? and n.id_company = ? "+sql_clause+" ORDER BY n.db_date DESC LIMIT "+notes_limit+" OFFSET "+((currentPage-1)*notes_limit)+";";
            Cursor c_clients = DB.getWritableDatabase().rawQuery(LOAD_CLIENTS,  query_args.toArray(new String[0]));
            try {
            if(c_clients.moveToFirst())
            {
                do {
                  // The per-row try means a date that fails to parse skips only that note, and the
                  // loop goes on with the next row.
                  try {
                    String date_header="";
                    Date db_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c_clients.getString(2));
                    // Only a day's first note gets a header; the day's other notes get an empty
                    // one.
                    if(!last_date.equals(new SimpleDateFormat("dd-MMM-yyyy").format(db_date))){
                        last_date=new SimpleDateFormat("dd-MMM-yyyy").format(db_date);
                        date_header=new SimpleDateFormat("dd-MMM-yyyy").format(db_date);
                    }



                    String hour_part=new SimpleDateFormat("HH:mm").format(db_date);

                    ClientNote item=new ClientNote(c_clients.getString(0), c_clients.getString(1), date_header,hour_part, c_clients.getString(3));
                    notesList.add(item);
                  }catch(Exception e){
                    Log.e("update error", String.valueOf(e.getMessage()), e);
                  }
                }while(c_clients.moveToNext());
            }
            } finally {
                // The finally closes the cursor even when reading the rows throws.
                c_clients.close();
            }
        }catch(Exception e){
            Log.e("update error", String.valueOf(e.getMessage()), e);
        }
        DB.close();

        // Cleared only after the delayed load has run, so the listener can then ask for the next
        // page.
        isLoading=false;
        mAdapter.notifyDataSetChanged();

    }


    /**
     * Delete a note
     */
    public void deleteNote(final String id_note) {
        // Asks for confirmation; yes deletes the note by id and reloads from page one, and no only
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

        String message="¿Deseas eliminar la nota?";

        dialog.setMessage(message);
        dialog.setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface eliminar, int id2) {
                DB = new AppDatabaseHelper(rootView.getContext());
                DB.open();
                DB.delete("cnpr_clients_notes", id_note);
                DB.close();
                eliminar.dismiss();

                reload();
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface eliminar, int id) {
                eliminar.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = layoutInflater.inflate(R.layout.fclients_edit_notes, container, false);

        recycler_account = (RecyclerView) rootView.findViewById(R.id.recycler_notes_list);

        mAdapter = new ClientNotesAdapter(notesList,this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_account.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_account);

        recycler_account.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_account);

        recycler_account.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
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
                if(currentPage<=totalPage) {
                    isLoading = true;
                    currentPage+=1;
                    // The Handler is created on the UI thread, so the delayed load runs there;
                    // isLoading stays true through the one-second delay, which blocks repeat
                    // requests.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            loadNotesPage("");
                        }
                    }, 1000);

                }

            }
        });

        // Loads page one; mAdapter must exist first, because loading notifies it.
        loadNotesPage("");

        return rootView;
    }



    /**
     * Resetting currentPage to 1 makes loadNotesPage clear the list and recount.
     */
    public void reload(){
        currentPage=1;
        loadNotesPage("");
    }

}
