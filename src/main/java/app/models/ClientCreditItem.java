/*
 * Data holder for one credit-history line, with date and hour kept as separate text fields. The
 * string fields start empty.
 */
package app.models;

/**
 * A line of a client's credit history: a sale charged to credit (with its id) or a payment.
 */
public class ClientCreditItem {
    private String id = "";
    private String client = "";
    private String date = "";
    private String hour = "";
    /**
     * A boxed Double with no default, so it is null after the no-argument constructor. Unboxing it
     * before setTotal throws NullPointerException.
     */
    private Double total;

    public ClientCreditItem() {
    }

    public ClientCreditItem(String id, String client, String date, String hour, Double total) {
        this.id = id;
        this.client = client;
        this.date = date;
        this.hour = hour;
        this.total = total;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getHour() { return hour; }
    public void setHour(String hour) { this.hour = hour; }
    public Double getTotal() { return total; }
    public void setTotal(Double total) { this.total = total; }
}
