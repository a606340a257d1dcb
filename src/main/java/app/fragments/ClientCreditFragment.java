/*
 * Shows one client's credit ledger: a balance on a button, a paged list of sales and payments from
 * cnpr_clients_credit grouped by day, and a dialog to record a payment. loadTotal computes the
 * balance, resets paging and loads page one. The endless scroll listener then asks for later pages
 * through loadTransactionsPage, which appends to clientList, the list the adapter holds, and
 * notifies the adapter. client_id must be set before the view is created, and the company id
 * always comes from the session value "cid". Each database step opens its own helper and closes it
 * before it returns.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClientCreditAdapter;
import app.models.ClientCreditItem;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.R;

public class ClientCreditFragment extends Fragment {

    public View rootView;
    private AppDatabaseHelper DB;
    public RecyclerView recycler_transactions;
    private ClientCreditAdapter mAdapter;
    /**
     * Re-entry guard for the amount field's TextWatcher: the reformatting replace fires
     * afterTextChanged again, and this flag makes that nested call do nothing.
     */
    public Boolean updating = false;


    /**
     * Empty means the page query has no client filter, while loadTotal always filters by this
     * value.
     */
    public String client_id="";

    /**
     * Backing list shared with the adapter by reference; it is cleared and refilled rather than
     * replaced, so the adapter keeps seeing the current rows.
     */
    private List<ClientCreditItem> clientList = new ArrayList<>();

    /**
     * Page size, used both for each page's LIMIT and OFFSET and to derive totalPage.
     */
    private  int client_limit=8;
    /**
     * Set on page one as count / client_limit + 1 in integer division, so 5 rows give 1 and 16
     * rows give 3.
     */
    private  int totalPage=0;

    /**
     * True while a page request is running, so the scroll listener doesn't ask again;
     * loadTransactionsPage clears it at the end.
     */
    private boolean isLoading=false;
    private boolean isLastPage=false;

    /**
     * 1-based; page 1 also clears the list and recounts rows.
     */
    private  int currentPage=1;
    /**
     * Day label (dd-MMM-yyyy) of the last row added; it is kept across pages so a day that
     * continues onto the next page gets no second header.
     */
    public String last_date="";
    /**
     * Outstanding balance, SUM(total) minus SUM(paid), set by loadTotal and used as the cap for a
     * new payment.
     */
    public Double total=0.0;

    /**
     * Loads one page of ledger rows for the company, and for one client when client_id is set,
     * newest first, and appends them; on page 1 it first clears the list and counts rows to set
     * totalPage. The search argument takes no part in the query.
     */
    private void loadTransactionsPage(String search) {

        Log.e("transactions_get","-");
        String sql_filter_clients="";
        // The placeholder order must match query_args below: company id first, then client id.
        if(!client_id.equals("")){
            sql_filter_clients+=" and id_client = ? ";
        }


        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        if(currentPage==1){
            last_date="";
            clientList.clear();
            isLastPage=false;
            try {
                String cid=String.valueOf(SessionManager.getValue(getContext(),"cid"));
                String[] query_args=sql_filter_clients.equals("") ? new String[]{cid} : new String[]{cid, client_id};
                String COUNT_MEASUREMENT="SELECT count(*) as count from cnpr_clients_credit where id_company = ? "+sql_filter_clients;
                Cursor c_clients = DB.getWritableDatabase().rawQuery(COUNT_MEASUREMENT,query_args);
                if(c_clients.moveToFirst())
                {
                    do {
                        totalPage=(c_clients.getInt(0)/client_limit)+1;
                    } while(c_clients.moveToNext());
                }
                c_clients.close();
            }catch(Exception e){
                Log.e("update error", e.getMessage());
            }
        }
        try {
            String cid=String.valueOf(SessionManager.getValue(getContext(),"cid"));
            String[] query_args=sql_filter_clients.equals("") ? new String[]{cid} : new String[]{cid, client_id};
            // OFFSET is (currentPage - 1) * client_limit, so page 3 with a limit of 8 skips 16
            // rows; the client name falls back to an empty string when no cnpr_clients row
            // matches.
            String LOAD_CLIENTS="SELECT id_sale, COALESCE((SELECT name from cnpr_clients where id = id_client LIMIT 1),'') as client, datetime(db_date,'localtime'), total, paid from cnpr_clients_credit where id_company = ? "+sql_filter_clients+" ORDER BY db_date DESC LIMIT "+client_limit+" OFFSET "+((currentPage-1)*client_limit)+";";
            Cursor c_clients = DB.getWritableDatabase().rawQuery(LOAD_CLIENTS,  query_args);
            if(c_clients.moveToFirst())
            {
                do {
                    String date_header="";
                    // datetime(...,'localtime') yields yyyy-MM-dd HH:mm:ss text; a row that fails
                    // to parse throws to the outer catch, which ends the loop and drops the rest
                    // of the page, though rows already added stay.
                    Date db_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c_clients.getString(2));
                    // Only the first row of each day carries a date header; later rows of the same
                    // day get an empty header.
                    if(!last_date.equals(new SimpleDateFormat("dd-MMM-yyyy").format(db_date))){
                        last_date=new SimpleDateFormat("dd-MMM-yyyy").format(db_date);
                        date_header=new SimpleDateFormat("dd-MMM-yyyy").format(db_date);
                    }

                    String hour_part=new SimpleDateFormat("HH:mm").format(db_date);

                    // Rows with a null or empty id_sale are payments, as written by
                    // payment_to_insert, so they show their paid amount; sale rows show their
                    // total.
                    Double total_subs=c_clients.getDouble(3);
                    if(c_clients.getString(0)==null||c_clients.getString(0).equals("")){
                        total_subs=c_clients.getDouble(4);
                    }
                    Log.e("total_paid",c_clients.getString(0)+" = "+total_subs+" = "+c_clients.getString(3)+" = "+c_clients.getString(4));

                    ClientCreditItem trans=new ClientCreditItem(c_clients.getString(0), c_clients.getString(1), date_header,hour_part, total_subs);
                    clientList.add(trans);
                }while(c_clients.moveToNext());
            }
            c_clients.close();
        }catch(Exception e){
            Log.e("update error", e.getMessage());
        }
        DB.close();

        isLoading=false;


        // Runs even when a query failed, so the adapter shows whatever rows were added.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Opens a dialog for a payment amount and records the amount only if it doesn't exceed the
     * current balance.
     */
    public void addPayment(){
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle(rootView.getContext().getString(R.string.clients_credit_payment_make)+":");

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);
        final EditText input = new EditText(rootView.getContext());
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setVisibility(View.VISIBLE);
        // Allows only digits, comma and dot; the watcher below then rewrites the whole text
        // through AppUtils.getMileFromDouble.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    updating = true;
                    s.replace(0, s.length(), AppUtils.getMileFromDouble(input.getText().toString()));
                    updating = false;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 'count' characters starting at 'start' are about to be replaced by 'after' new characters
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 'before' characters starting at 'start' were just replaced by 'count' new characters
            }
        });
        layout.addView(input);



        builder.setView(layout);
        // Left empty because the real handler is set on the button after show; a listener set that
        // way replaces the default dismiss, so the dialog stays open when an amount is rejected.
        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show has built the dialog, hence this order.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: with total 1100.0, typing 1200 shows the too-high toast and keeps the
                // dialog open; typing 400 inserts the payment and loadTotal then shows 700.0.
                Double typed_text=AppUtils.getDoubleFromMile(input.getText().toString());
                if(typed_text>total) {
                    Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.clients_credit_payment_higher), Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    payment_to_insert(String.valueOf(typed_text));
                    // Recomputes the balance and reloads the list from page one, so the new
                    // payment row appears.
                    loadTotal();
                    dialog.dismiss();
                }
            }
        });
        input.requestFocus();

    }

    /**
     * Sums total and paid for this client and company, subtracts them (sums of 1500.0 and 400.0
     * give 1100.0), shows the result on the credit button and reloads the list from page one.
     */
    public void loadTotal(){
        total=0.0;

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        last_date="";

        clientList.clear();
        isLastPage=false;

        try {
            String LOAD_CLIENT="SELECT SUM(total), SUM(paid) from cnpr_clients_credit where id_company = ? and id_client = ?";
            Cursor c_clients = DB.getWritableDatabase().rawQuery(LOAD_CLIENT,  new String[]{String.valueOf(SessionManager.getValue(getContext(),"cid")), String.valueOf(client_id)});
            if(c_clients.moveToFirst())
            {
                do {

                    // Each double goes through BigDecimal.valueOf, so the subtraction works on
                    // their decimal forms before the result turns back into a Double; the
                    // aggregate query yields a single row.
                    total=Double.valueOf(""+(BigDecimal.valueOf(c_clients.getDouble(0)).subtract(BigDecimal.valueOf(c_clients.getDouble(1)))));;



                } while(c_clients.moveToNext());
            }
            c_clients.close();
        }catch(Exception e){
            Log.e("update error", e.getMessage());
        }
        DB.close();

        Button btn_credit_total=(Button) rootView.findViewById(R.id.btn_credit_total);
        btn_credit_total.setText(getString(R.string.credit_total)+": "+ AppUtils.getMoneyFormat(String.valueOf(total),rootView.getContext()));


        // currentPage must be 1 so that loadTransactionsPage clears the list and recounts.
        currentPage = 1;
        loadTransactionsPage("");
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {



        Log.e("fclients_edit","sales");

        rootView = layoutInflater.inflate(R.layout.fclients_edit_credit, container, false);

        recycler_transactions = (RecyclerView) rootView.findViewById(R.id.credit_recycler);

        // The adapter keeps clientList itself, so later loads only need notifyDataSetChanged.
        mAdapter = new ClientCreditAdapter (clientList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_transactions.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_transactions);

        recycler_transactions.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_transactions);


        recycler_transactions.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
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
                // Advances currentPage and loads the page synchronously; loadTransactionsPage
                // resets isLoading when it is done.
                if(currentPage<=totalPage) {
                    isLoading = true;
                    currentPage+=1;
                    loadTransactionsPage("");
                }

            }
        });

        // Produces the balance text and the first page; rootView and mAdapter must already exist,
        // because both are used on this path.
        loadTotal();

        return rootView;
    }


    /**
     * Insert new credit payment in table
     */
    public void payment_to_insert(String paid){

        DB  = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try {

            ContentValues values_client = new ContentValues();

            // An empty id_sale marks the row as a payment, which is how loadTransactionsPage picks
            // paid over total for display; the amount arrives as the string form of the parsed
            // Double.
            values_client.put("id_sale", "");
            values_client.put("id_client", client_id);
            values_client.put("paid", paid);


            // The insert result is only logged; an exception here is caught and logged, and the
            // caller still reloads.
            String clients_inserted=DB.insert("cnpr_clients_credit", values_client);
            Log.e("notes_insert",String.valueOf(clients_inserted)) ;

        } catch (Exception ex) {
            Log.e("update_error",ex.getMessage());
        }

        DB.close();
    }
}
