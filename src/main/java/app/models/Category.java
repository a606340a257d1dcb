/*
 * Mutable data holder for a category row. String fields start empty and productCount at 0, so the
 * string getters return null only if a caller stores null.
 */
package app.models;

/**
 * A product category: id, name, colour ("#RRGGBB") and how many products it holds.
 */
public class Category {
    private String id = "";
    private String category = "";
    private String color = "";
    /**
     * Stored as given by the constructor or setter. Nothing here keeps it in step with the
     * products actually in the category.
     */
    private int productCount;

    public Category() {
    }

    public Category(String id, String category, String color, int productCount) {
        this.id = id;
        this.category = category;
        this.color = color;
        this.productCount = productCount;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getProductCount() { return productCount; }
    public void setProductCount(int productCount) { this.productCount = productCount; }
}
