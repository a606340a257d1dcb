/*
 * Holds one cart line. The two constructors share their assignments by delegation, and the longer
 * one adds only the product id. getPriceWithDiscount is the one derived value, worked out from
 * price and the integer discount percent on every call.
 */
package app.models;

/**
 * A line of the cart: a product with its unit price, quantity, unit flag (1 = whole units),
 * stock flag, cost, line discount (percent) and whether taxes apply (1) or not (0).
 */
public class Product2 {
    private String id = "";
    private String id_sell_detail = "";
    private String name = "";
    /**
     * A boxed Double with no default, so it is null after the no-argument constructor. Until
     * setprice is called, getPriceWithDiscount throws NullPointerException.
     */
    private Double price;
    private Double quantity = 0.0;
    private int unit;
    private int stock;
    private double cost;
    /**
     * An integer percent. Its default of 0 leaves the price unchanged.
     */
    private int discount;
    /**
     * Starts at 1, so a new line counts as taxed unless set to 0.
     */
    private int taxes_apply = 1;

    public Product2() {
    }

    public Product2(String name, double price, double quantity, int unit, int stock, double cost) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.unit = unit;
        this.stock = stock;
        this.cost = cost;
    }

    public Product2(String id, String name, double price, double quantity, int unit, int stock, double cost) {
        this(name, price, quantity, unit, stock, cost);
        this.id = id;
    }

    /**
     * The unit price less the line discount percent.
     */
    public double getPriceWithDiscount() {
        // Example: price 200.0 with discount 15 gives 200 - 200*15/100.0 = 170.0. Dividing by
        // 100.0 keeps the fractional part. Quantity plays no part, so the result is a per-unit
        // price.
        return price - (price * discount / 100.0);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getId_sell_detail() { return id_sell_detail; }
    public void setId_sell_detail(String id_sell_detail) { this.id_sell_detail = id_sell_detail; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getPrice() { return price; }
    public void setprice(Double price) { this.price = price; }
    public Double getQuantity() { return quantity; }
    public void setQuantity(Double quantity) { this.quantity = quantity; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }
    public double getCost() { return cost; }
    public void setCost(double cost) { this.cost = cost; }
    public int getDiscount() { return discount; }
    public void setDiscount(int discount) { this.discount = discount; }
    public int getTaxes_apply() { return taxes_apply; }
    public void setTaxes_apply(int taxes_apply) { this.taxes_apply = taxes_apply; }
}
