/*
 * Shows a dashboard of sales summaries for a date range and, optionally, one user: sales count and
 * total, top product, top client, and credit paid/total. The shared state is filter_date (a preset
 * code), filter_date1 and filter_date2 (yyyy-MM-dd bounds) and id_user_owner (empty means every
 * user). onCreateView resets these to today, wires the filter button, the report cards and the
 * user spinner, and calls reload. The date-selection activity sends new values back through
 * onActivityResult, and the spinner sets id_user_owner. Both then call reload, which updates the
 * button label and reruns the four reload queries. Each query opens its own AppDatabaseHelper,
 * binds the session company id first, and writes TextViews and card visibility.
 */
package app.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import mx.garnevan.pos.Activities.Statistics.Statistics_date_select;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_clients;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_credit;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_products;
import mx.garnevan.pos.Activities.Statistics.Statistics_report_sales;
import mx.garnevan.pos.R;

public class StatisticsFragment extends Fragment {

    private static final String TAG = "fstatistics";

    private View rootView;
    public Button btn_filter;
    public Spinner dropdown_user;
    private AppDatabaseHelper DB;

    /**
     * Values "1" to "4" select the today, yesterday, week and month labels in reload. Only the
     * button label reads this field; the queries use filter_date1 and filter_date2.
     */
    public String filter_date = "1";
    /**
     * Inclusive day bounds in yyyy-MM-dd form. The reload queries append " 00:00:00" and "
     * 23:59:59", and an empty value drops that bound from the SQL.
     */
    public String filter_date1 = "";;
    public String filter_date2 = "";

    /**
     * An empty value applies no user filter. It is set from the spinner via getUserId, and
     * reloadCredit hides the credit card whenever it is non-empty.
     */
    public String id_user_owner = "";   // string para guardar el id del dueño de la factura (solo mostrar el del usuario)

    public StatisticsFragment() {
        // Required empty public constructor
    }

    public String getUserId(String label) {

        String user_id = "";

        AppDatabaseHelper db = new AppDatabaseHelper(getContext());
        db.open();
        try {

            String sql = "SELECT id from cnpr_users where name||'<'||email||'>' = ?;";
            Cursor result = db.getWritableDatabase().rawQuery(sql, new String[]{label});
            if (result.moveToFirst()) {
                do {
                    user_id = result.getString(0);
                } while (result.moveToNext());
            }
            result.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        db.close();

        return user_id;

    }

    public String[] getUsers() {

        String[] users = {};

        AppDatabaseHelper db = new AppDatabaseHelper(getContext());
        db.open();
        try {

            // Starts writing at index 2 because the first two slots are fixed.
            int f = 2;

            // The current user is excluded here because they already sit at index 1. For example,
            // three other users give an array of length 5.
            String sql = "SELECT id, name||'<'||email||'>' as name from cnpr_users where id_company = ? and id <> ? ORDER BY name ASC, email ASC;";
            Log.e("USER_query", sql);

            Cursor result = db.getWritableDatabase().rawQuery(sql, new String[]{
                    String.valueOf(SessionManager.getValue(getContext(), "cid")),
                    String.valueOf(SessionManager.getValue(getContext(), "uid"))});
            // dos posiciones fijas antes de los usuarios de la consulta
            users = new String[result.getCount()+2];

            users[0] = "TODOS"; // opcion para mostrar todos los valores de usuario
            users[1] = SessionManager.getValue(getContext(), "name") + "<" + SessionManager.getValue(getContext(), "email") + ">"; // opcion para colocar primero el usuario actual.

            if (result.moveToFirst()) {
                do {
                    users[f] = result.getString(1);
                    f++;
                } while (result.moveToNext());
            }
            result.close();
        } catch (Exception e) {
            Log.e("USER_error", e.getMessage());
        }
        db.close();

        return users;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Only the filter request code with a non-null result is handled. Each extra is copied
        // only if present, so a missing one keeps its previous value before reload applies
        // everything.
        if (requestCode == AppUtils.request_statistics_filter && null != intent) {

            if (intent.hasExtra("filter_date")) {
                Log.e("data", "filter_date: " + intent.getStringExtra("filter_date"));
                filter_date = intent.getStringExtra("filter_date");
            }

            if (intent.hasExtra("filter_date1")) {
                Log.e("data", "filter_date1: " + intent.getStringExtra("filter_date1"));
                filter_date1 = intent.getStringExtra("filter_date1");
            }
            if (intent.hasExtra("filter_date2")) {
                Log.e("data", "filter_date2: " + intent.getStringExtra("filter_date2"));
                filter_date2 = intent.getStringExtra("filter_date2");
            }

            reload();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fstatistics, container, false);
        // The defaults are reset on every view creation, so the first reload shows today with both
        // bounds set to the current date.
        filter_date = "1"; // parametro por defecto
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String curDate = sdf.format(new Date());
        filter_date1 = curDate; // parametro por defecto para el dia actual
        filter_date2 = curDate; // parametro por defecto para el dia actual

        // filtros de fecha
        btn_filter = rootView.findViewById(R.id.btn_filter);
        // Sends the current preset and bounds so the selection screen can start from them. The
        // chosen values come back through onActivityResult under the filter_date keys.
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Statistics_date_select.class);
                intent.putExtra("id_user_owner", id_user_owner);
                intent.putExtra("filter_date_selected", filter_date);
                intent.putExtra("filter_date_selected1", filter_date1);
                intent.putExtra("filter_date_selected2", filter_date2);
                startActivityForResult(intent, AppUtils.request_statistics_filter);
            }
        });

        // Must run after btn_filter is assigned, because reload writes the button label.
        reload();

        // ventas
        CardView cardview_sales = rootView.findViewById(R.id.cardview_sales);
        // Each report card passes a filter_type code plus the two bounds, not the preset code.
        // Sales uses 1, products 2 and clients 3.
        cardview_sales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Statistics_report_sales.class);
                intent.putExtra("id_user_owner", id_user_owner);
                intent.putExtra("filter_type", 1);
                intent.putExtra("filter_date_selected1", filter_date1);
                intent.putExtra("filter_date_selected2", filter_date2);
                startActivity(intent);
            }
        });

        // productos mas vendidos
        CardView cardview_products = rootView.findViewById(R.id.cardview_products);
        cardview_products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Statistics_report_products.class);
                intent.putExtra("id_user_owner", id_user_owner);
                intent.putExtra("filter_type", 2);
                intent.putExtra("filter_date_selected1", filter_date1);
                intent.putExtra("filter_date_selected2", filter_date2);
                startActivity(intent);
            }
        });

        // clientes con mas ventas
        CardView cardview_clients = rootView.findViewById(R.id.cardview_clients);
        cardview_clients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Statistics_report_clients.class);
                intent.putExtra("id_user_owner", id_user_owner);
                intent.putExtra("filter_type", 3);
                intent.putExtra("filter_date_selected1", filter_date1);
                intent.putExtra("filter_date_selected2", filter_date2);
                startActivity(intent);
            }
        });

        // clientes abonos con mas deudas
        CardView cardview_credit = rootView.findViewById(R.id.cardview_credit);
        cardview_credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other cards, the credit card sends no id_user_owner. It reuses
                // filter_type 3.
                Intent intent = new Intent(getContext(), Statistics_report_credit.class);
                intent.putExtra("filter_type", 3);
                intent.putExtra("filter_date_selected1", filter_date1);
                intent.putExtra("filter_date_selected2", filter_date2);
                startActivity(intent);
            }
        });

        // selector de usuario para consultar reportes de otros usuarios
        dropdown_user = rootView.findViewById(R.id.dropdown_user);

        ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), R.layout.spinner_item_country, this.getUsers());
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropdown_user.setAdapter(dataAdapter);

        dropdown_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Reads the label text of the selected view rather than its position, then
                // resolves it to an id with getUserId. The null check covers the case where no
                // view is selected.
                TextView selected = (TextView) dropdown_user.getSelectedView();
                if (selected != null) {

                    id_user_owner = getUserId(selected.getText().toString());
                    Log.e("DROPDOWN_USER", id_user_owner);

                    // recargar
                    reload();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        return rootView;
    }

    /**
     * Sets the button label and then reruns all four queries. Presets 1 to 4 show fixed labels.
     * Otherwise, equal bounds show a single date and different bounds show "date1 <to> date2". If
     * neither applies because a bound is empty, the preset resets to "1" and the label reads
     * today, while filter_date1 and filter_date2 are left unchanged.
     */
    public void reload() {

        // mostrar la fecha que se colo en consulta.
        if (filter_date.equals("1")) {
            btn_filter.setText(getString(R.string.transaction_date_today));
        } else if (filter_date.equals("2")) {
            btn_filter.setText(getString(R.string.transaction_date_yesterday));
        } else if (filter_date.equals("3")) {
            btn_filter.setText(getString(R.string.transaction_date_week));
        } else if (filter_date.equals("4")) {
            btn_filter.setText(getString(R.string.transaction_date_month));
        } else if (!filter_date1.equals("") && !filter_date2.equals("")) {
            if (filter_date2.equals(filter_date1)) {
                btn_filter.setText(filter_date2);
            } else {
                btn_filter.setText(filter_date1 + " " + getString(R.string.label_filter_to) + " " + filter_date2);
            }
        } else {
            filter_date = "1"; // parametro por defecto
            btn_filter.setText(getString(R.string.transaction_date_today));
        }

        reloadSales();
        reloadProducts();
        reloadClients();
        reloadCredit();

    }

    /**
     * Finds the client with the highest total across completed sales (done = 1) that have a client
     * set. Each sale counts as subtotal - discount + taxes, grouped by client, and the top one is
     * kept. The date tested is due_date when it is neither NULL nor the text 'null', else
     * s.db_date, converted to local time.
     */
    public void reloadClients() {

        String filter_q="";
        List<String> filter_args = new ArrayList<>();

        if (!filter_date1.equals("")) { // "2018-03-04 00:00:00"
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= ? ";
            filter_args.add(filter_date1 + " 00:00:00");
        }
        if (!filter_date2.equals("")) {
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= ? ";
            filter_args.add(filter_date2 + " 23:59:59");
        }

        if (!id_user_owner.equals("")) {
            // Filters on the user who made the sale, taken from the sales row.
            filter_q = filter_q + " and s.id_user = ? ";
            filter_args.add(id_user_owner);
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        String name = null;
        String total = null;
        try {

            String sql = "SELECT c.name, COALESCE(SUM(s.subtotal-s.discount+s.taxes),0) from cnpr_sales s, cnpr_clients c where done = 1 and s.id_client is not null and s.id_client <> '' and s.id_company = ? " + " and c.id_company = s.id_company and c.id = s.id_client " + filter_q + " GROUP BY id_client ORDER BY COALESCE(SUM(s.subtotal-s.discount+s.taxes),0) DESC LIMIT 1";
            // The company id is inserted at index 0 because its placeholder precedes every
            // filter_q placeholder. With both dates and a user, the args are [cid, date1 00:00:00,
            // date2 23:59:59, uid].
            filter_args.add(0, String.valueOf(SessionManager.getValue(getContext(), "cid")));


            Cursor result = DB.getWritableDatabase().rawQuery(sql, filter_args.toArray(new String[0]));
            if (result.moveToFirst()) {
                do {
                    name    = result.getString(0);
                    // A blank client name is shown as "-".
                    name = name.equals("") ? "-" : name;

                    total    = AppUtils.getMoneyFormat(result.getString(1), getContext());
                } while (result.moveToNext());
            }
            result.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();

        TextView txt_1 = rootView.findViewById(R.id.clients_1);
        TextView txt_2 = rootView.findViewById(R.id.clients_2);

        txt_1.setText(name);
        txt_2.setText(total);

        CardView cardview_clients = rootView.findViewById(R.id.cardview_clients);
        // No matching row leaves name null, which hides the card.
        if (name == null) {
            cardview_clients.setVisibility(View.GONE);
        } else {
            cardview_clients.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sums paid and total over every credit row of the company whose local db_date lies in the
     * range. This query takes no user filter.
     */
    public void reloadCredit() {

        Log.e(TAG, "credit_1_val");

        String filter_q="";
        List<String> filter_args = new ArrayList<>();

        if (!filter_date1.equals("")) { // "2018-03-04 00:00:00"
            filter_q = filter_q + " and datetime(db_date,'localtime') >= ? ";
            filter_args.add(filter_date1 + " 00:00:00");
        }
        if (!filter_date2.equals("")) {
            filter_q = filter_q + " and datetime(db_date,'localtime') <= ? ";
            filter_args.add(filter_date2 + " 23:59:59");
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        Double paid = 0.0;
        Double total = 0.0;
        try {

            String  sql = "SELECT SUM(paid), SUM(total) from cnpr_clients_credit where id_company = ? " + filter_q + " LIMIT 1";
            filter_args.add(0, String.valueOf(SessionManager.getValue(getContext(), "cid")));

            Cursor result = DB.getWritableDatabase().rawQuery(sql, filter_args.toArray(new String[0]));
            if (result.moveToFirst()) {
                do {
                    paid    = result.getDouble(0);
                    total   = result.getDouble(1);
                } while (result.moveToNext());
            }
            result.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();

        TextView txt_1 = rootView.findViewById(R.id.credit_1);
        TextView txt_2 = rootView.findViewById(R.id.credit_2);

        Log.e(TAG, paid + " = " + total);

        txt_1.setText(AppUtils.getMoneyFormat(String.valueOf(paid), getContext()));
        txt_2.setText(AppUtils.getMoneyFormat(String.valueOf(total), getContext()));

        CardView cardview_credit = rootView.findViewById(R.id.cardview_credit);
        // SUM over no rows gives NULL, which getDouble reads as 0, so an empty range hides the
        // card. The card is also hidden whenever a user is selected, since these amounts are not
        // per user.
        if (paid == 0 && total == 0) {
            cardview_credit.setVisibility(View.GONE);
        } else {
            if (!id_user_owner.equals("")) {
                cardview_credit.setVisibility(View.GONE);
            } else {
                cardview_credit.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Finds the product with the highest summed detail total across completed sales, grouped by
     * product id and name, keeping the top one. The date comes from the parent sale's due_date or
     * db_date, as in reloadClients.
     */
    public void reloadProducts() {

        String filter_q="";
        List<String> filter_args = new ArrayList<>();

        if (!filter_date1.equals("")) { // "2018-03-04 00:00:00"
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') >= ? ";
            filter_args.add(filter_date1 + " 00:00:00");
        }
        if (!filter_date2.equals("")) {
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, s.db_date),'localtime') <= ? ";
            filter_args.add(filter_date2 + " 23:59:59");
        }

        if (!id_user_owner.equals("")) {
            // Details carry no user, so the subquery looks up the user of each detail's sale.
            filter_q = filter_q + " and (SELECT id_user FROM cnpr_sales where id = id_sale and id_company = s.id_company limit 1) = ? ";
            filter_args.add(id_user_owner);
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        String name = null;
        String total = null;
        try {

            String sql_products = "SELECT sd.name, COALESCE(SUM(sd.total),0), sd.id_product from cnpr_sales_details sd, cnpr_sales s where done = 1 and s.id_company = ? and sd.id_company = s.id_company and s.id = sd.id_sale " + filter_q + "  group by id_product, name order by COALESCE(SUM(sd.total),0) desc LIMIT 1";
            filter_args.add(0, String.valueOf(SessionManager.getValue(getContext(), "cid")));
            Cursor products_data = DB.getWritableDatabase().rawQuery(sql_products, filter_args.toArray(new String[0]));
            if (products_data.moveToFirst()) {
                do {
                    name     = products_data.getString(0);
                    total    = AppUtils.getMoneyFormat(products_data.getString(1), getContext());
                } while (products_data.moveToNext());
            }
            products_data.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();

        TextView txt_1 = rootView.findViewById(R.id.products_1);
        TextView txt_2 = rootView.findViewById(R.id.products_2);

        txt_1.setText(name);
        txt_2.setText(total);


        CardView cardview_products = rootView.findViewById(R.id.cardview_products);
        // No matching row leaves name null, which hides the card.
        if (name == null) {
            cardview_products.setVisibility(View.GONE);
        } else {
            cardview_products.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Counts completed sales of the company and sums subtotal - discount + taxes within the
     * filters. The aggregate always returns one row, with COALESCE turning an empty sum into 0.
     * Unlike the other cards, the sales card is never hidden here.
     */
    public void reloadSales() {

        String filter_q="";
        List<String> filter_args = new ArrayList<>();

        if (!filter_date1.equals("")) { // "2018-03-04 00:00:00"
            // This query reads a single table, so db_date needs no alias here, unlike the joined
            // queries.
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') >= ? ";
            filter_args.add(filter_date1 + " 00:00:00");
        }
        if (!filter_date2.equals("")) {
            filter_q = filter_q + " and datetime(IFNULL(CASE WHEN due_date = 'null' THEN null ELSE due_date END, db_date),'localtime') <= ? ";
            filter_args.add(filter_date2 + " 23:59:59");
        }

        if (!id_user_owner.equals("")) {
            filter_q = filter_q + " and id_user = ? ";
            filter_args.add(id_user_owner);
        }

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        String count = "";
        String total = "";
        try {

            String sql = "SELECT count(*) as count, COALESCE(SUM(subtotal-discount+taxes),0) from cnpr_sales where done = 1 and id_company = ? " + filter_q;
            filter_args.add(0, String.valueOf(SessionManager.getValue(getContext(), "cid")));
            Cursor sales_data = DB.getWritableDatabase().rawQuery(sql, filter_args.toArray(new String[0]));
            if (sales_data.moveToFirst()) {
                do {
                    total = AppUtils.getMoneyFormat(sales_data.getString(1), getContext());
                    count = sales_data.getString(0);
                } while (sales_data.moveToNext());
            }
            sales_data.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        }
        DB.close();

        TextView txt_1 = rootView.findViewById(R.id.sales_1);
        TextView txt_2 = rootView.findViewById(R.id.sales_2);

        txt_1.setText(total);
        txt_2.setText(count);

    }

}
