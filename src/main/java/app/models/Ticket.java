/*
 * Read-only holder for an open order. Every field is set in the 13-argument constructor and
 * exposed only through getters, with no setters.
 */
package app.models;

/**
 * An open order of the tickets list. `title` is the ticket number ("#n").
 */
public class Ticket {
    private String id = "";
    private String client = "";
    private String date = "";
    private String hour = "";
    /**
     * Defaults to 0.0, and schedule to false, so the no-argument constructor yields non-null boxed
     * values. The full constructor can still store null in either.
     */
    private Double total = 0.0;
    private String title = "";
    private String note = "";
    /**
     * A boxed Boolean. Nothing here clears scheduleDate or scheduleHour when it is false.
     */
    private Boolean schedule = false;
    private String scheduleDate = "";
    private String scheduleHour = "";
    private String source = "";
    private String delivery_type = "";
    private String delivery_type_address = "";

    public Ticket() {
    }

    /**
     * Arguments are positional and most are Strings, so passing two of them in swapped order still
     * compiles and silently stores them in the wrong fields.
     */
    public Ticket(String id, String client, String date, String hour, Double total, String title, String note, Boolean schedule,
                  String scheduleDate, String scheduleHour, String source, String delivery_type, String delivery_type_address) {
        this.id = id;
        this.client = client;
        this.date = date;
        this.hour = hour;
        this.total = total;
        this.title = title;
        this.note = note;
        this.schedule = schedule;
        this.scheduleDate = scheduleDate;
        this.scheduleHour = scheduleHour;
        this.source = source;
        this.delivery_type = delivery_type;
        this.delivery_type_address = delivery_type_address;
    }

    public String getId() { return id; }
    public String getClient() { return client; }
    public String getDate() { return date; }
    public String getHour() { return hour; }
    public Double getTotal() { return total; }
    public String getTitle() { return title; }
    public String getNote() { return note; }
    public Boolean getSchedule() { return schedule; }
    public String getScheduleDate() { return scheduleDate; }
    public String getScheduleHour() { return scheduleHour; }
    public String getSource() { return source; }
    public String getDelivery_type() { return delivery_type; }
    public String getDelivery_type_address() { return delivery_type_address; }
}
