/*
 * Mutable holder of a client's display and credit data, filled through the full constructor or the
 * setters. String fields start empty, while img stays null until set.
 */
package app.models;

/**
 * A client row of the client lists and the client chosen for a sale.
 */
public class Client {
    private String id = "";
    private String name = "";
    /**
     * Raw picture bytes, kept as the same array passed in and returned as is. Null means no
     * picture.
     */
    private byte[] img;
    private int cantVentas;
    /**
     * Average of sales kept as text, unlike credit, which is a numeric double.
     */
    private String promVentas = "";
    private double credit;
    /**
     * hasCredit is an int flag, not a boolean, and nothing here limits its range.
     */
    private int hasCredit;

    public Client() {
    }

    public Client(String id, String name, byte[] img, int cantVentas, String promVentas, double credit, int hasCredit) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.cantVentas = cantVentas;
        this.promVentas = promVentas;
        this.credit = credit;
        this.hasCredit = hasCredit;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public byte[] getImg() { return img; }
    public void setImg(byte[] img) { this.img = img; }
    public int getCantVentas() { return cantVentas; }
    public void setCantVentas(int cantVentas) { this.cantVentas = cantVentas; }
    public String getPromVentas() { return promVentas; }
    public void setPromVentas(String promVentas) { this.promVentas = promVentas; }
    public double getCredit() { return credit; }
    public void setCredit(double credit) { this.credit = credit; }
    public int getHasCredit() { return hasCredit; }
    public void setHasCredit(int hasCredit) { this.hasCredit = hasCredit; }
}
