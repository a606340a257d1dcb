package mx.garnevan.pos.Activities.Sell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.models.Payment;
import app.models.Product2;
import app.util.AppUtils;
import app.util.SellCart;

import java.util.ArrayList;
import java.util.List;

import mx.garnevan.pos.R;

/**
 * Single cash payment of a sale: the cash received, the change, and finishing the sale through
 * SellCart the way Sell_PaymentMultiple does.
 * Started by SellFragment with the extra "total" (the new-sale cart) and by Tickets_ticket with
 * "ticket_id" (that ticket's cart), both with request_sell_save. Finishing opens Sell_Done in a new,
 * cleared task; saving the order for later returns RESULT_OK with "ticket" and "finish" = "1".
 * Split payments hand the same cart over to Sell_PaymentMultiple, which answers the caller.
 */
public class Sell_Payment extends AppCompatActivity {
    public String TAG = "Sell_Payment";
    /**
     * total is the amount owed; residue is the cash received minus total (the change).
     */
    public Double total = null;
    public Double residue = 0.0;
    public Boolean updating = false;
    public SellCart shopping_cart;
    public String ticket_id = "";
    public EditText payment_ammount;
    public TextView payment_residue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_payment);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.equals("ticket_id")) {
                    ticket_id = extras.get(key).toString();
                } else if (key.equals("total")) {
                    total = Double.valueOf(extras.get(key).toString());
                }
            }
        }
        // With no ticket id the new-sale cart is used; otherwise the cart of that ticket.
        if (ticket_id.equals("")) {
            shopping_cart = new SellCart(Sell_Payment.this);
        } else {
            shopping_cart = new SellCart(Sell_Payment.this, ticket_id, false);
        }
        // The total shown by the caller when it passes one; the cart's total otherwise.
        if (total == null) {
            total = shopping_cart.getTotal();
        }

        // The window's action bar (the manifest gives this screen the app theme, as Tickets_ticket).
        setTitle(getString(R.string.sell_payment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView payment_total = (TextView) findViewById(R.id.payment_total);
        payment_total.setText(AppUtils.getMoneyFormat(String.valueOf(total), getApplicationContext()));
        payment_residue = (TextView) findViewById(R.id.payment_residue);

        payment_ammount = (EditText) findViewById(R.id.payment_ammount);
        payment_ammount.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        payment_ammount.setText(AppUtils.getMileFormat(total.toString()));
        payment_ammount.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (!updating) {
                    updating = true;
                    // As in Sell_PaymentMultiple, the amount is kept in its formatted form and
                    // the flag stops the nested call that replace() fires.
                    editable.replace(0, editable.length(), AppUtils.getMileFromDouble(payment_ammount.getText().toString()));
                    updating = false;
                    recalcTotal();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        Button btn_payment_save = (Button) findViewById(R.id.btn_payment_save);
        // As in Sell_PaymentMultiple, saving the order for later is not offered on the default
        // subscription.
        if (AppUtils.getSuscription(Sell_Payment.this).equals(AppUtils.default_suscription)) {
            btn_payment_save.setVisibility(View.GONE);
        } else {
            btn_payment_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveShopAction();
                }
            });
        }

        Button btn_payment_multiple = (Button) findViewById(R.id.btn_payment_multiple);
        btn_payment_multiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Split payments: Sell_PaymentMultiple takes over the same cart (its new-sale cart
                // without a ticket id), and its result (ticket, finish) goes straight to the caller.
                Intent intent = new Intent(Sell_Payment.this, Sell_PaymentMultiple.class);
                if (!ticket_id.equals("")) {
                    intent.putExtra("ticket_id", ticket_id);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });

        Button btn_payment_total = (Button) findViewById(R.id.btn_payment_total);
        btn_payment_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recalcTotal();
                if (residue >= 0) {
                    endShop();
                } else {
                    new AlertDialog.Builder(Sell_Payment.this)
                            .setMessage(getString(R.string.sell_amount_less))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });

        recalcTotal();
        checkStock();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, as the toolbar arrow of the other payment screens does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same warning as the sell screen: a stock-tracked line whose quantity is above the
     * current stock shows error_unsifficient_stock_due. It only warns.
     */
    public void checkStock() {
        List<Product2> products = shopping_cart.getSelectedProducts();
        for (int i = 0; i < products.size(); i++) {
            if (!products.get(i).getId().equals("") && products.get(i).getStock() == 1) {
                Double stock = Double.valueOf(AppUtils.getCurrentStock(this, AppUtils.getWarehouseId(this), products.get(i).getId()));
                if (products.get(i).getQuantity() > stock) {
                    Toast.makeText(this, getString(R.string.error_unsifficient_stock_due), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    public Double getPayed() {
        return AppUtils.getDoubleFromMile(payment_ammount.getText().toString());
    }

    /**
     * Change = cash received - total; shown as 0 while the cash does not cover the total.
     */
    public void recalcTotal() {
        residue = getPayed() - total;
        Log.e(TAG, "residue:" + residue);
        String change = residue >= 0 ? String.valueOf(residue) : "0.0";
        payment_residue.setText(getString(R.string.sell_quantity_change) + ": " + AppUtils.getMoneyFormat(change, this.getApplicationContext()));
    }

    /**
     * One cash payment of the amount received; SellCart.save(true) closes the sale and records the
     * change (payment_back). Then, as in Sell_PaymentMultiple.endShop, Sell_Done opens in a new,
     * cleared task.
     */
    public void endShop() {
        shopping_cart.selected_payments = new ArrayList<>();
        shopping_cart.selected_payments.add(new Payment(getString(R.string.payment_cash), getPayed(), this));
        shopping_cart.setPaymentType("payment_cash");
        String ticket_id = shopping_cart.save(true);
        // An empty id means nothing was stored, so the user stays on this screen.
        if (!ticket_id.equals("")) {
            Intent intent = new Intent(Sell_Payment.this, Sell_Done.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ticket_id", ticket_id);
            intent.putExtra("ticket_total", total);
            intent.putExtra("ticket_residue", residue);
            startActivity(intent);
        }
    }

    /**
     * Saves the sale as an open order with no payment (SellCart.save(false)) and tells the caller,
     * as Sell_PaymentMultiple.saveShopAction does.
     */
    public void saveShopAction() {
        shopping_cart.selected_payments = new ArrayList<>();
        String ticket_id = shopping_cart.save(false);
        if (!ticket_id.equals("")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("ticket", "1");
            returnIntent.putExtra("finish", "1");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
}
