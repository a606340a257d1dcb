/*
 * Mutable holder for one ticket line in the cancel screen. price and quantity are text, so callers
 * parse them before doing arithmetic.
 */
package app.models;

/**
 * A line of a ticket in the cancel screen: type 1 = product, 2 = discount, 3 = tax. `price` is
 * the line amount as decimal text; `cancel` says whether it is marked to cancel.
 */
public class TicketItem {
    private String id = "";
    private String id_product = "";
    private String name = "";
    /**
     * price and quantity start as "0" rather than empty, so a default-built item still parses as a
     * number.
     */
    private String price = "0";
    private String quantity = "0";
    /**
     * A boxed Boolean defaulting to false. The constructor or setCancel can still store null.
     */
    private Boolean cancel = false;
    /**
     * Defaults to 0, which is none of the kinds 1, 2 or 3.
     */
    private int type;

    public TicketItem() {
    }

    public TicketItem(String id, String id_product, String name, String price, String quantity, Boolean cancel, int type) {
        this.id = id;
        this.id_product = id_product;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.cancel = cancel;
        this.type = type;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getId_product() { return id_product; }
    public void setId_product(String id_product) { this.id_product = id_product; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public Boolean getCancel() { return cancel; }
    public void setCancel(Boolean cancel) { this.cancel = cancel; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
