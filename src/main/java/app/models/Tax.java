/*
 * Mutable holder for a tax definition plus its state within one sale. The constructor sets the
 * definition fields, while id_sell_tax, active and total keep their defaults until their setters
 * are called.
 */
package app.models;

/**
 * A tax: `type` 1 = percent, otherwise a fixed amount; `include` 1 = applied automatically;
 * `active` 1 = applied to the current sale; `total` = the amount it adds to a sale.
 */
public class Tax {
    private String id = "";
    private String id_sell_tax = "";
    private String name = "";
    private int type;
    /**
     * getValue never returns null, because the field starts at 0.0 and setValue takes a primitive
     * double.
     */
    private Double value = 0.0;
    private int include;
    private int active;
    /**
     * Stored, not computed: nothing here derives it from type and value, so it must be set once
     * the amount is worked out.
     */
    private double total;

    public Tax() {
    }

    public Tax(String id, String name, int type, double value, int include) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.include = include;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getId_sell_tax() { return id_sell_tax; }
    public void setId_sell_tax(String id_sell_tax) { this.id_sell_tax = id_sell_tax; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public Double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public int getInclude() { return include; }
    public void setInclude(int include) { this.include = include; }
    public int getActive() { return active; }
    public void setActive(int active) { this.active = active; }
    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }
}
