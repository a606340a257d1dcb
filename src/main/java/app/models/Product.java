/*
 * Mutable holder for a catalog product, built by one of two constructors. The longer constructor
 * delegates to the shorter one and then sets hasDiscount. unit and quantity are set only through
 * setters, so after either constructor they keep their defaults of 1 and null.
 */
package app.models;

/**
 * A catalog product as the product lists show it. `category` holds the category name in the
 * products list and the category colour ("#RRGGBB") in the sell grid. `price` is text: an empty
 * price means a variable price. `stock` is the "track stock" flag (1 = tracked).
 */
public class Product {
    private String id = "";
    private String name = "";
    private String id_category = "";
    private String category = "";
    /**
     * Picture bytes kept as the passed array, null when the product has none.
     */
    private byte[] img;
    private String price = "";
    private int stock;
    private double stock_min;
    private int hasDiscount;
    /**
     * Starts at 1 and no constructor changes it, so it holds 1 unless setUnit is called.
     */
    private int unit = 1;
    /**
     * A boxed Double with no default, so it stays null until setQuantity. Callers must check it
     * before unboxing.
     */
    private Double quantity;

    public Product() {
    }

    public Product(String id, String name, String id_category, String category, byte[] img, String price, int stock, double stock_min) {
        this.id = id;
        this.name = name;
        this.id_category = id_category;
        this.category = category;
        this.img = img;
        this.price = price;
        this.stock = stock;
        this.stock_min = stock_min;
    }

    /**
     * Delegating through this(...) keeps the shared assignments in one place. hasDiscount is the
     * only extra field, and it stays 0 when the shorter constructor is used.
     */
    public Product(String id, String name, String id_category, String category, byte[] img, String price, int stock, double stock_min, int hasDiscount) {
        this(id, name, id_category, category, img, price, stock, stock_min);
        this.hasDiscount = hasDiscount;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getId_category() { return id_category; }
    public void setId_category(String id_category) { this.id_category = id_category; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public byte[] getImg() { return img; }
    public void setImg(byte[] img) { this.img = img; }
    public String getPrice() { return price; }
    public void setprice(String price) { this.price = price; }
    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }
    public double getStock_min() { return stock_min; }
    public void setStock_min(double stock_min) { this.stock_min = stock_min; }
    public int getHasDiscount() { return hasDiscount; }
    public void setHasDiscount(int hasDiscount) { this.hasDiscount = hasDiscount; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    public Double getQuantity() { return quantity; }
    public void setQuantity(Double quantity) { this.quantity = quantity; }
}
