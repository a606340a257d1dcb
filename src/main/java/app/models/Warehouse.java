/*
 * Holds a warehouse's id, name, phone and address. The only constructor sets them, and they are
 * read through getters, with no setters.
 */
package app.models;

/**
 * A warehouse of the company.
 */
public class Warehouse {
    private String id = "";
    private String name = "";
    private String phone = "";
    private String address = "";

    public Warehouse(String id, String name, String phone, String address) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getAddress() { return address; }
}
