package app.models;

/**
 * An opening-hours entry: day 1 (Monday) to 7 (Sunday), start and end as "HH:mm". The empty one
 * (no id) stands for a new entry.
 */
public class WorkingHour {
    private String id = "";
    private int day_number = 1;
    private String hour_start = "";
    private String hour_end = "";

    public WorkingHour() {
    }

    public WorkingHour(String id, int day_number, String hour_start, String hour_end) {
        this.id = id;
        this.day_number = day_number;
        this.hour_start = hour_start;
        this.hour_end = hour_end;
    }

    public String getId() { return id; }
    public int getDay_number() { return day_number; }
    public String getHour_start() { return hour_start; }
    public String getHour_end() { return hour_end; }
}
