package app.models;

import android.content.Context;

import mx.garnevan.pos.R;

/**
 * A payment of a sale. `type` is the localised label shown to the user (the spinner text of
 * Sell_PaymentMultiple); `getID()` is the payment code stored in cnpr_sales_payments.type
 * ("payment_cash", "payment_card", "payment_credit", "payment_other"), found by matching the label
 * against the localised names. A label that matches none gives "payment_other".
 */
public class Payment {
    private String id_sell_payment = "";
    private String id_cashclosing = "";
    private String db_date = "";
    private String type = "";
    private String ID = "";
    private Double total = 0.0;

    public Payment() {
    }

    public Payment(String type, Double total, Context context) {
        setType(type, context);
        this.total = total;
    }

    public void setType(String type, Context context) {
        this.type = type;
        if (type.equals(context.getString(R.string.payment_cash))) {
            this.ID = "payment_cash";
        } else if (type.equals(context.getString(R.string.payment_card))) {
            this.ID = "payment_card";
        } else if (type.equals(context.getString(R.string.payment_credit))) {
            this.ID = "payment_credit";
        } else {
            this.ID = "payment_other";
        }
    }

    public String getType() { return type; }
    public String getID() { return ID; }
    public Double getTotal() { return total; }
    public void setTotal(Double total) { this.total = total; }
    public String getId_sell_payment() { return id_sell_payment; }
    public void setId_sell_payment(String id_sell_payment) { this.id_sell_payment = id_sell_payment; }
    public String getId_cashclosing() { return id_cashclosing; }
    public void setId_cashclosing(String id_cashclosing) { this.id_cashclosing = id_cashclosing; }
    public String getDb_date() { return db_date; }
    public void setDb_date(String db_date) { this.db_date = db_date; }
}
