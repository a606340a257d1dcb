/*
 * Shows a paged list of the session company's sales activity, read from the local SQLite database,
 * with a pager of totals by payment type for payments not yet tied to a cash closing. onCreateView
 * binds the list adapter to clientList and runs the first load. Scrolling and reload() then drive
 * loadTransactionsPage, which on page 1 clears the list, counts rows for totalPage and sets the
 * total button, then appends one page of rows. The public filter fields, client_id and filter_type
 * pick one of four queries, and all of them return the same nine columns. Callers set those fields
 * and then call reload(), which needs onCreateView to have run.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapters.CashClosingPagerAdapter;
import app.adapters.TransactionAdapter;
import app.models.CashClosingDetail;
import app.models.TransactionItem;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.EndlessScrollListener;
import app.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mx.garnevan.pos.R;

public class TransactionsFragment extends Fragment {

    /**
     * Day label (dd-MMM-yyyy) of the last row that opened a day group. It is kept across pages, so
     * a day that continues onto the next page gets no second header, and it is cleared only on
     * page 1.
     */
    public String last_date="";
    /**
     * Empty lists every client. Otherwise only done, non-cancelled sales of this client are listed
     * and the cash-closing pager is hidden.
     */
    public String client_id="";
    private List<TransactionItem> clientList = new ArrayList<>();
    /**
     * With no client set, "2" gives sale totals per day and client and "5" gives cash closings.
     * Any other value lists payments grouped by sale and day.
     */
    public String filter_type = "1";
    public String filter_date = "5";
    /**
     * Optional start and end day of the date filter; empty means no bound. The start is widened to
     * 00:00:00 and the end to 23:59:59 before binding.
     */
    public String filter_date1 = "";
    public String filter_date2 = "";
    /**
     * Page size used for LIMIT and OFFSET, so page n skips 20 × (n − 1) rows; page 3, for example,
     * starts after row 40.
     */
    private int client_limit = 20;
    /**
     * Computed on page 1 from the count queries and reported to the scroll listener.
     */
    private int totalPage = 0;
    /**
     * Reported to the scroll listener; it is raised before a scroll-triggered load and cleared at
     * the end of each load.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * 1-based page index. Only reload() sets it back to 1, which makes the next load start over.
     */
    private int currentPage = 1;
    public ViewPager cashclosing;
    public CashClosingPagerAdapter cashclosingadapter;
    /**
     * Replaced by a new list on each loadCashClosingDetails call, so a pager adapter keeps the
     * list it was built with.
     */
    private List<CashClosingDetail> cashclosing_details = new ArrayList<>();





    public RecyclerView recycler_transactions;
    /**
     * Holds a reference to clientList, so that list is cleared and appended in place and must not
     * be reassigned.
     */
    private TransactionAdapter mAdapter;
    private View rootView;
    private AppDatabaseHelper DB;
    private static final String TAG = "ftransactions";

    /**
     * Puts head first and the date-filter values after, matching SQL whose fixed placeholders
     * (company, client or day) come before the appended filter. For example, head (cid, client_id)
     * and tail (start, end) give {cid, client_id, start, end}.
     */
    private static String[] withArgs(List<String> tail, String... head) {
        List<String> args = new ArrayList<>(Arrays.asList(head));
        args.addAll(tail);
        return args.toArray(new String[0]);
    }

    /**
     * Appends the rows of currentPage to clientList and refreshes the adapter. On page 1 it first
     * resets the list and recomputes totalPage and the total button. All queries run on the
     * calling thread.
     */
    private void loadTransactionsPage(String search) {
        String where = "";
        List<String> whereArgs = new ArrayList<>();
        Log.e("transactions_get", "-");
        // Each bound adds one placeholder and its value in the same order, so where and whereArgs
        // stay aligned.
        if(!filter_date1.equals("")) {
            where += " and IFNULL(CASE WHEN cs.due_date = 'null' THEN null ELSE cs.due_date END, cs.db_date) >= ? ";
            whereArgs.add(filter_date1 + " 00:00:00");
        }
        if(!filter_date2.equals("")) {
            where += " and IFNULL(CASE WHEN cs.due_date = 'null' THEN null ELSE cs.due_date END, cs.db_date) <= ? ";
            whereArgs.add(filter_date2 + " 23:59:59");
        }
        Log.e("where",where);
        // The filter names the sale as "cs": the cnpr_sales queries below carry that alias, and the
        // payment and cash-closing tables, which have no due_date, filter on their own db_date.
        String where_db = where.replace("IFNULL(CASE WHEN cs.due_date = 'null' THEN null ELSE cs.due_date END, cs.db_date)", "db_date");
        // Company id from the session, bound as the first argument of every query below.
        String cid = String.valueOf(SessionManager.getValue(getContext(), "cid"));

        // A fresh helper is opened for each load and closed after the catch, so it is closed on
        // failure too.
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        // Page 1 starts over: it drops earlier rows and day headers and recounts pages for the
        // current filters.
        if(currentPage == 1) {
            last_date = "";
            clientList.clear();
            isLastPage = false;
            Button btn_total = (Button) rootView.findViewById(R.id.btn_total);

            //COUNTING PAGES AND TOTAL FOR THE FILTER
            try {
                SQLiteDatabase sql_db = DB.getWritableDatabase();
                // The total covers done sales of the company within the date filter only and
                // ignores client_id and filter_type. The payment and cash-closing lists count
                // their own rows for the page count.
                String Query = "SELECT count(*) as count, SUM(subtotal-discount+taxes) from cnpr_sales cs where done = 1 and id_company = ? " + where;
                Cursor cur = sql_db.rawQuery(Query, withArgs(whereArgs, cid));
                if (cur.moveToFirst()) {
                    do {
                        // Integer division plus one. For example, 45 rows give 45/20 + 1 = 3, and
                        // a count that is a multiple of 20, such as 40, also gives 3.
                        totalPage = (int) (cur.getInt(0) / client_limit) + 1;
                        btn_total.setText("TOTAL: " + AppUtils.getMoneyFormat(cur.getString(1), rootView.getContext()));
                    } while (cur.moveToNext());
                }
                cur.close();
                String count_qry = null;
                // The cash-closing and payment lists replace the page count with their own row
                // count. The payment count groups the same way as the list query, so its pages
                // match the list. Daily totals (type 2) and client lists keep the sales count.
                if(client_id.equals("") && filter_type.equals("5")) {
                    count_qry = "SELECT count(*) from cnpr_sales_payments_cashclosings where id_company = ? " + where_db;
                } else if(client_id.equals("") && !filter_type.equals("2")) {
                    count_qry = "SELECT count(*) FROM (SELECT 1 from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON " +
                            "cs.id = csp.id_sale AND cs.id_company = csp.id_company WHERE csp.id_company = ? " + where +
                            " GROUP BY COALESCE(cs.id,csp.id), DATE(datetime(csp.db_date,'localtime')))";
                }
                if(count_qry != null) {
                    Cursor cur_count = sql_db.rawQuery(count_qry, withArgs(whereArgs, cid));
                    if (cur_count.moveToFirst()) {
                        totalPage = (int) (cur_count.getInt(0) / client_limit) + 1;
                    }
                    cur_count.close();
                }
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }

            //CHECK IF DISPLAY TOTAL BUTTON (IF SELECTED DATES)
            if(filter_date1.equals("") && filter_date2.equals("")) {
                btn_total.setVisibility(View.GONE);
            } else {
                btn_total.setVisibility(View.VISIBLE);
            }

        }


        try {
            SQLiteDatabase sql_db = DB.getWritableDatabase();


            String qry = "";
            String[] qryArgs;
            // The payment list joins each payment to its sale and sums payments per sale and local
            // day, and payments with no matching sale are grouped by their own id. Column 7 is 2
            // when no sale matched. Column 6 labels the row as an advance with the ticket number
            // when the sale is not done or was paid on a day other than its sale date.
            if(client_id.equals("")) {
                    qry += "SELECT COALESCE(cs.id,'')," +
                            "COALESCE((SELECT name from cnpr_clients where id = cs.id_client LIMIT 1),'') as client, " +
                            "datetime(MAX(csp.db_date),'localtime'), " +
                            "SUM(csp.total) AS total, " +
                            "COALESCE(cs.payment_type,csp.type), " +
                            "cs.cancelled, " +
                            "CASE WHEN ( done <> 1 OR (DATE(datetime(csp.db_date,'localtime')) <> DATE(datetime(IFNULL(CASE WHEN cs.due_date = 'null' THEN null ELSE cs.due_date END, cs.db_date),'localtime')))) THEN ('anticipo #'||cs.num_ticket) ELSE '' END AS anticipo, " +
                            "COALESCE(done,2)," +
                            "note " +
                            "from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON " +
                            "cs.id = csp.id_sale AND " +
                            "cs.id_company = csp.id_company" +
                            " WHERE " +
                            "csp.id_company = ? " +
                            where +
                            " GROUP BY COALESCE(cs.id,csp.id), DATE(datetime(csp.db_date,'localtime')) ";
                            qry += " ORDER BY csp.db_date DESC " +
                            " LIMIT " + client_limit + " OFFSET " + client_limit * (currentPage - 1) + "; ";
                qryArgs = withArgs(whereArgs, cid);
            } else {
                qry += "SELECT id, " +
                        "(SELECT name from cnpr_clients where id = id_client LIMIT 1) as client, " +
                        "datetime((CASE WHEN due_date = 'null' OR due_date = '' THEN db_date ELSE due_date END),'localtime') as db_date, " +
                        "(subtotal-discount+taxes), " +
                        "'', " +
                        "0 as tot," +
                        "'' as anticipo," +
                        "'1' as done, " +
                        "'' as note " +
                        "from cnpr_sales cs where done = 1 and cancelled <> 1 and id_company = ? and id_client = ? " +
                        where +
                        " ORDER BY IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date) DESC " +
                        " LIMIT " + client_limit + " OFFSET " + client_limit * (currentPage - 1) + "; ";
                qryArgs = withArgs(whereArgs, cid, client_id);
            }

            // These two modes override the query built above. Every variant returns nine columns:
            // id, name, date, amount, payment type, cancelled flag or count, advance label, done
            // and note.
            if(client_id.equals("") && filter_type.equals("2")) {
                // Groups done, non-cancelled sales by the day part of their effective date and by
                // client name, so column 5 holds how many sales were summed.
                qry = "SELECT '', " +
                        "COALESCE((SELECT name from cnpr_clients where id = id_client LIMIT 1),'') as client, " +
                        "datetime((CASE WHEN due_date = 'null' OR due_date = '' THEN db_date ELSE due_date END),'localtime') as db_date, " +
                        "SUM(subtotal-discount+taxes), " +
                        "'', " +
                        "count(*) as tot," +
                        "'' as anticipo," +
                        "'1' as done, " +
                        "'' as note " +
                        "from cnpr_sales cs where done = 1 and cancelled <> 1 and id_company = ? " +
                        where +
                        " GROUP BY substr(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),0,11), client " +
                        " ORDER BY IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date) DESC " +
                        " LIMIT " + client_limit + " OFFSET " + client_limit * (currentPage - 1) + "; ";
                qryArgs = withArgs(whereArgs, cid);
            } else if(client_id.equals("") && filter_type.equals("5")) {
                // Lists cash closings with the owner's user name, and the amount adds the five
                // payment columns, payment_refund included.
                qry = "SELECT id, " +
                        "COALESCE((SELECT name from cnpr_users where id = id_user_owner LIMIT 1),'') as client, " +
                        "datetime(db_date,'localtime') as date, " +
                        "(payment_cash + payment_card + payment_credit + payment_other + payment_refund ) as total, " +
                        "'', " +
                        "0 as tot," +
                        "'' as anticipo," +
                        "'1' as done, " +
                        "'' as note " +
                        "from cnpr_sales_payments_cashclosings where id_company = ? " +
                        where_db +
                        " ORDER BY db_date DESC " +
                        " LIMIT " + client_limit + " OFFSET " + client_limit * (currentPage - 1) + "; ";
                qryArgs = withArgs(whereArgs, cid);
            }
            Log.e(TAG, "QRY:" + qry);
            Cursor cur = sql_db.rawQuery(qry, qryArgs);
            if (cur.moveToFirst()) {
                do {
                    // The parse pattern depends on the mode. For modes 2 and 5 only the leading
                    // day part is read, and the time line is replaced below anyway.
                    SimpleDateFormat date_simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if(filter_type.equals("2")) {
                        //TOTALIZE SALES
                        date_simple = new SimpleDateFormat("yyyy-MM-dd");
                    } else if(filter_type.equals("5")) {
                        //TOTALIZE CASH CLOSINGS
                        date_simple = new SimpleDateFormat("yyyy-MM-dd");
                    }

                    Date date = date_simple.parse(cur.getString(2));
                    SimpleDateFormat date_desc = new SimpleDateFormat("HH:mm");
                    String hour = date_desc.format(date);

                    // The second line shows the time by default. Mode 2 shows the sale count and
                    // mode 5 the formatted closing amount.
                    if(filter_type.equals("2")) {
                        //TOTALIZE SALES
                        hour = cur.getString(5)+" ventas";
                    } else if(filter_type.equals("5")) {
                        //TOTALIZE CASH CLOSINGS
                        hour = ""+AppUtils.getMoneyFormat(cur.getString(3), rootView.getContext());
                    }
                    String last_date_desc = "";
                    Double tot_date = Double.valueOf(0);
                    String sales_date = "0";
                    // A row whose day differs from last_date opens a new day group and carries the
                    // day label and that day's totals. Later rows of the same day leave the label
                    // empty and the total at zero.
                    if(!last_date.equals(new SimpleDateFormat("dd-MMM-yyyy").format(date))) {
                        last_date = new SimpleDateFormat("dd-MMM-yyyy").format(date);
                        last_date_desc = new SimpleDateFormat("dd-MMM-yyyy").format(date);

                        // Day total and distinct sale count from payments on that local day. The
                        // arguments are the company, the row's date text, then the filter values.
                        String sum_qry = "SELECT sum(total) as total, count(DISTINCT id_sale) || ' venta(s)' as c from cnpr_sales_payments where id_company = ? and DATE(db_date,'localtime') = DATE(?) "+where_db+" ";

                        if(filter_type.equals("5")) {
                            // Mode 5 sums that day's closings, counting null payment columns as 0,
                            // and counts the rows that have a payment_cash value.
                            sum_qry = "SELECT sum(COALESCE(payment_cash,0) + COALESCE(payment_card,0) + COALESCE(payment_credit,0) + COALESCE(payment_other,0) ) as total, count(payment_cash) || ' corte(s)' as c from cnpr_sales_payments_cashclosings where id_company = ? and DATE(datetime(db_date),'localtime') = DATE(?) "+where_db+"";
                        }
                        Cursor cur_sum = sql_db.rawQuery(sum_qry, withArgs(whereArgs, cid, cur.getString(2)));
                        if (cur_sum.moveToFirst()) {
                            do {
                                tot_date = cur_sum.getDouble(0);
                                sales_date = cur_sum.getString(1);
                                Log.e("sum_query",""+tot_date+" = "+sales_date);
                            } while (cur_sum.moveToNext());
                        }
                        cur_sum.close();

                        // Outside mode 5, the sale-count label is replaced by the number of
                        // non-cancelled sales with a payment on that day.
                        if(!filter_type.equals("5")) {
                            String sum2_qry = "SELECT count(id) || ' venta(s)' as c from cnpr_sales cs where cancelled <> 1 AND id_company = ? and id IN (select id_sale from cnpr_sales_payments where cnpr_sales_payments.id_sale = cs.id and DATE(db_date,'localtime') = DATE(?) "+where+") ";
                            Cursor cur_sum2 = sql_db.rawQuery(sum2_qry, withArgs(whereArgs, cid, cur.getString(2)));
                            if (cur_sum2.moveToFirst()) {
                                do {
                                    sales_date = cur_sum2.getString(0);
                                    Log.e("sum_query",sales_date);
                                } while (cur_sum2.moveToNext());
                            }
                            cur_sum2.close();
                        }
                    }

                    Boolean is_cancelled = false;
                    // Column 5 equal to 1 marks the row as cancelled, except for daily totals
                    // where it holds the sale count.
                    if(!filter_type.equals("2") && cur.getInt(5)==1) is_cancelled = true;
                    Log.e("TOTAL",cur.getString(4)+" = "+cur.getString(3)+" = "+cur.getDouble(3));
                    // The day label and day totals are filled only on the first row of a day;
                    // filter_type is passed along with each item.
                    TransactionItem itemSales = new TransactionItem(cur.getString(0), cur.getString(1), last_date_desc, hour, cur.getDouble(3), tot_date, sales_date, cur.getString(4), is_cancelled, filter_type, cur.getString(6), cur.getString(7), cur.getString(8));
                    clientList.add(itemSales);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "qry_err: "+e.getMessage());
        }
        DB.close();

        // Runs even after a failed query, so the scroll listener can request pages again.
        this.isLoading = false;
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Sums the current user's payments by type, counting only those not yet tied to a cash
     * closing, and shows the sums in the pager. A payment counts only if its sale exists for the
     * company or it carries a note.
     */
    public void loadCashClosingDetails() {
        cashclosing_details = new ArrayList<>();
        String qry = "";

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        try {
            SQLiteDatabase sql_db = DB.getWritableDatabase();


            Double cash = Double.valueOf(0);
            Double card = Double.valueOf(0);
            Double credit = Double.valueOf(0);
            Double other = Double.valueOf(0);
            Double refund = Double.valueOf(0);
            Double back = Double.valueOf(0);

            qry += "SELECT type,SUM(csp.total) " +
                    "from cnpr_sales_payments csp LEFT JOIN cnpr_sales cs ON " +
                    "cs.id = csp.id_sale and " +
                    "cs.id_company = ? " +
                    "WHERE " +
                    "csp.id_company = ? and " +
                    "csp.id_user = ? and " +
                    "(id_cashclosing = '' OR id_cashclosing IS NULL) AND " +
                    "(cs.id is not null OR csp.note is not null) " +
                    "GROUP BY csp.type;";
            // The company is bound twice, for the join and for the filter, followed by the user id
            // from the session.
            String cid = String.valueOf(SessionManager.getValue(getContext(), "cid"));
            String uid = String.valueOf(SessionManager.getValue(getContext(), "uid"));
            Cursor cur = sql_db.rawQuery(qry, new String[]{cid, cid, uid});
            Log.e("cashclose_query", qry);
            if (cur.moveToFirst()) {
                do {
                    String type = cur.getString(0);


                    // Each known type sets one amount. Any other type is only logged and left out
                    // of the pager.
                    if(cur.getString(0).equals("payment_card")) {
                        type = "card";
                        card = Double.valueOf(cur.getString(1));
                    } else if(cur.getString(0).equals("payment_cash")) {
                        type = "cash";
                        cash = Double.valueOf(cur.getString(1));
                    } else if(cur.getString(0).equals("payment_credit")) {
                        type = "credit";
                        credit = Double.valueOf(cur.getString(1));
                    } else if(cur.getString(0).equals("payment_other")) {
                        type = "other";
                        other = Double.valueOf(cur.getString(1));
                    } else if(cur.getString(0).equals("payment_refund")) {
                        type = "refund";
                        refund = Double.valueOf(cur.getString(1));
                    } else if(cur.getString(0).equals("payment_back")) {
                        type = "back";
                        back = Double.valueOf(cur.getString(1));
                    }
                    Log.e("CASHCLOSING2",type+" = "+AppUtils.getMoneyFormat(cur.getString(1), rootView.getContext()));

                } while (cur.moveToNext());
            }
            cur.close();


            // Back payments are folded into cash and get no entry of their own; for example, cash
            // 500 and back 20 show cash as 520. Without an error the pager gets five entries in
            // this order.
            cash = cash + back;
            CashClosingDetail myItemC = new CashClosingDetail("cash", AppUtils.getMoneyFormat(cash.toString(), rootView.getContext()));
            cashclosing_details.add(myItemC);
            myItemC = new CashClosingDetail("card", AppUtils.getMoneyFormat(card.toString(), rootView.getContext()));
            cashclosing_details.add(myItemC);
            myItemC = new CashClosingDetail("credit", AppUtils.getMoneyFormat(credit.toString(), rootView.getContext()));
            cashclosing_details.add(myItemC);
            myItemC = new CashClosingDetail("other", AppUtils.getMoneyFormat(other.toString(), rootView.getContext()));
            cashclosing_details.add(myItemC);
            myItemC = new CashClosingDetail("refund", AppUtils.getMoneyFormat(refund.toString(), rootView.getContext()));
            cashclosing_details.add(myItemC);
        } catch (Exception e) {
            Log.e("CASHCLOSING_ERR", e.getMessage());
        }
        DB.close();
        this.isLoading = false;

        // A new adapter is built over the new list. After an error it shows whatever entries were
        // added before the error.
        cashclosingadapter = new CashClosingPagerAdapter(getActivity(), cashclosing_details);
        cashclosing.setAdapter(cashclosingadapter);
    }


    /**
     * Inflates the layout, binds the list, wires paging and runs the first load. The pager view is
     * found before loadCashClosingDetails runs, because that method sets its adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.ftransactions, container, false);

        recycler_transactions = rootView.findViewById(R.id.recycler_transactions_list);
        mAdapter = new TransactionAdapter(clientList);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_transactions.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.setup(recycler_transactions);
        recycler_transactions.setAdapter(mAdapter);
        RecyclerViewUtils.setup(recycler_transactions);
        // Each request for more rows raises isLoading, moves to the next page and loads it
        // synchronously, and loadTransactionsPage clears the flag at its end.
        recycler_transactions.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public int getTotalPageCount() {
                return TransactionsFragment.this.totalPage;
            }

            @Override
            public boolean isLastPage() {
                return TransactionsFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return TransactionsFragment.this.isLoading;
            }

            @Override
            public void loadMoreItems() {
                if (TransactionsFragment.this.currentPage <= TransactionsFragment.this.totalPage) {
                    TransactionsFragment.this.isLoading = true;
                    TransactionsFragment.this.currentPage++;

                    loadTransactionsPage("");
                }
            }
        });


        // The first load runs with currentPage 1, so it also counts pages and sets the total
        // button.
        loadTransactionsPage("");

        cashclosing = (ViewPager) rootView.findViewById(R.id.cashclosing);
        if(client_id.equals("")) {
            cashclosing.setVisibility(View.VISIBLE);
            // An adapter over the still-empty list is set first, then loadCashClosingDetails
            // replaces it with the computed totals.
            cashclosingadapter = new CashClosingPagerAdapter(getActivity(), cashclosing_details);
            cashclosing.setAdapter(cashclosingadapter);

            loadCashClosingDetails();
        } else {
            cashclosing.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Restarts at page 1 with the current filters, which clears and recounts the list, then
     * refreshes or hides the pager. Needs onCreateView to have set rootView, mAdapter and
     * cashclosing.
     */
    public void reload() {
        currentPage = 1;
        last_date = "";
        loadTransactionsPage("");
        if(client_id.equals("")) {
            Log.e("loadCashClosingDetails", "YES");
            cashclosing.setVisibility(View.VISIBLE);
            loadCashClosingDetails();
        } else {
            Log.e("loadCashClosingDetails", "NO");
            cashclosing.setVisibility(View.GONE);
        }
    }
}
