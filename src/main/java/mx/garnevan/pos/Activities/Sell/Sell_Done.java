/*
 * Confirms a finished sale, showing the amount paid and the change, with buttons to start a new
 * sale or open the ticket. It reads the ticket id, total and change from the intent extras and
 * passes the id through `getCorrectId` for the cnpr_sales table. It shows the screen only when the
 * resulting id is non-empty and a total extra was present; otherwise it goes straight back to
 * `MainActivity`. Back, toolbar navigation and "new sale" all start `MainActivity` and finish this
 * screen.
 */
package mx.garnevan.pos.Activities.Sell;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;

import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.MainActivity;
import mx.garnevan.pos.R;

public class Sell_Done extends AppCompatActivity {
    private AppDatabaseHelper DB;
    public Menu top_menu = null;

    /**
     * Set only when a ticket_total extra is present; without it the screen does not stay open.
     */
    public Boolean find = false;
    public String ticket_id = "";
    public String ticket_residue = "0.0";
    public String ticket_total = "0.0";

    public void goToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_done);

        final  Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });

        setTitle(getString(R.string.sell_done));
        // Called before any `getMoneyFormat` call below.
        AppUtils.reloadMoneyFormat(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle i = getIntent().getExtras();
        if (i != null) {
            for (String k : i.keySet()) {

                if( k.equals("ticket_id")){
                    ticket_id = i.get(k).toString();
                }else if(k.equals("ticket_total")){
                    find = true;
                    ticket_total = i.get(k).toString();
                }else if(k.equals("ticket_residue")){
                    ticket_residue = i.get(k).toString();
                }
            }
        }

        AppDatabaseHelper db = new AppDatabaseHelper(this);
        db.open();

        try {
            Log.e("Inserted_done_1",":"+this.ticket_id);
            // The incoming id is replaced by the value `getCorrectId` returns for the sales table.
            // If it throws, the id from the extras is kept.
            ticket_id = db.getCorrectId("cnpr_sales",ticket_id);
            Log.e("Inserted_done_2",":"+ticket_id);
        } catch (Exception e) {
            Log.e("ERROR",e.getMessage());
        }

        db.close();

        // A null or empty id, or a missing total, sends the user back to the main screen right
        // away.
        if (  ticket_id != null && !ticket_id.equals("") && find){
            TextView view_payment_total = (TextView) findViewById(R.id.payment_total);
            view_payment_total.setText(AppUtils.getMoneyFormat(ticket_total,getApplicationContext()));

            TextView view_ticket_residue = (TextView) findViewById(R.id.payment_residue);
            view_ticket_residue.setText(getText(R.string.sell_quantity_change)+": "+AppUtils.getMoneyFormat(ticket_residue,getApplicationContext()));

            Button btn_sell_new = (Button) findViewById(R.id.btn_sell_new);
            btn_sell_new.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMain();
                }
            });


            Button btn_sell_ticket = (Button) findViewById(R.id.btn_sell_ticket);
            btn_sell_ticket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the resolved ticket id. This screen stays open under the ticket view.
                    Intent intent = new Intent(Sell_Done.this, Transactions_ticket.class);
                    intent.putExtra("ticket_id",ticket_id);
                    startActivity(intent);
                }
            });


        }else{
            goToMain();
        }
    }

}
