package app.models;

/**
 * A configured ticket printer (cnpr_printers with its brand and paper type). `brandId` holds the
 * brand's print script and `sizeId` the paper size ("58" / "80"), which is what the printer code
 * needs; `brand` and `size` are the labels shown in the lists.
 */
public class Printer {
    private String id = "";
    private String name = "";
    private String brand = "";
    private String size = "";
    private String address = "";
    private String uuid = "";
    private String brandId = "";
    private String sizeId = "";

    public Printer() {
    }

    public Printer(String id, String name, String brand, String size, String address, String uuid, String brandId, String sizeId) {
        this.id = id;
        this.name = name;
        this.brand = brand;
        this.size = size;
        this.address = address;
        this.uuid = uuid;
        this.brandId = brandId;
        this.sizeId = sizeId;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }
    public String getSizeId() { return sizeId; }
    public void setSizeId(String sizeId) { this.sizeId = sizeId; }
}
