package app.models;

/**
 * One total of a cash closing: the payment type key (cash, card, credit, other, refund) and the
 * amount, already formatted as money.
 */
public class CashClosingDetail {
    private String type = "";
    private String ammount = "";

    public CashClosingDetail() {
    }

    public CashClosingDetail(String type, String ammount) {
        this.type = type;
        this.ammount = ammount;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAmmount() { return ammount; }
    public void setAmmount(String ammount) { this.ammount = ammount; }
}
