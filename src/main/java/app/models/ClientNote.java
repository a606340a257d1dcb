/*
 * Holds one client note as five text fields, all empty by default and set through the constructor
 * or the setters.
 */
package app.models;

/**
 * A note on a client: id, author name, date header, hour and text.
 */
public class ClientNote {
    private String id = "";
    private String idUser = "";
    /**
     * dbDate and dbHour are stored exactly as given. No parsing or format check happens here, so
     * the caller decides their layout.
     */
    private String dbDate = "";
    private String dbHour = "";
    private String note = "";

    public ClientNote() {
    }

    public ClientNote(String id, String idUser, String dbDate, String dbHour, String note) {
        this.id = id;
        this.idUser = idUser;
        this.dbDate = dbDate;
        this.dbHour = dbHour;
        this.note = note;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIdUser() { return idUser; }
    public void setIdUser(String idUser) { this.idUser = idUser; }
    public String getDbDate() { return dbDate; }
    public void setDbDate(String dbDate) { this.dbDate = dbDate; }
    public String getDbHour() { return dbHour; }
    public void setDbHour(String dbHour) { this.dbHour = dbHour; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
}
