package app.models;

/**
 * A quantity-discount tier of a product: from `quantity` units, `discount` percent, with the
 * resulting unit price already formatted as money.
 */
public class DiscountItem {
    private String id = "";
    private String quantity = "";
    private String discount = "";
    private String price = "";

    public DiscountItem() {
    }

    public DiscountItem(String id, String quantity, String discount, String price) {
        this.id = id;
        this.quantity = quantity;
        this.discount = discount;
        this.price = price;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
}
