package app.models;

/**
 * A row of the transactions list: a sale, a payment or a cash closing (filter_type "5").
 * `date`, `totalDate` and `salesDate` are the day header (shown when `date` is not empty);
 * `detail` is an extra label such as "anticipo #n"; `done` is the sale state ("1" / "2" / other).
 */
public class TransactionItem {
    private String id = "";
    private String client = "";
    private String date = "";
    private String hour = "";
    private double total;
    private Double totalDate = 0.0;
    private String salesDate = "";
    private String payment_type = "";
    private Boolean cancelled = false;
    private String filter_type = "";
    private String detail = "";
    private String done = "";
    private String note = "";

    public TransactionItem() {
    }

    public TransactionItem(String id, String client, String date, String hour, double total, Double totalDate, String salesDate,
                           String payment_type, Boolean cancelled, String filter_type, String detail, String done, String note) {
        this.id = id;
        this.client = client;
        this.date = date;
        this.hour = hour;
        this.total = total;
        this.totalDate = totalDate;
        this.salesDate = salesDate;
        this.payment_type = payment_type;
        this.cancelled = cancelled;
        this.filter_type = filter_type;
        this.detail = detail;
        this.done = done;
        this.note = note;
    }

    public String getId() { return id; }
    public String getClient() { return client; }
    public String getDate() { return date; }
    public String getHour() { return hour; }
    public double getTotal() { return total; }
    public Double getTotalDate() { return totalDate; }
    public String getSalesDate() { return salesDate; }
    public String getPayment_type() { return payment_type; }
    public Boolean getCancelled() { return cancelled; }
    public String getFilter_type() { return filter_type; }
    public String getDetail() { return detail; }
    public String getDone() { return done; }
    public String getNote() { return note; }
}
