/*
 * Bundles a menu row's title, int colour and action key as mutable fields. The strings default to
 * empty and the colour to 0.
 */
package app.models;

/**
 * A row of the account menu (AccountFragment / AccountMenuAdapter).
 */
public class MenuAction {
    private String title = "";
    private int color;
    /**
     * Kept as free text; nothing here restricts it to a set of known keys.
     */
    private String action = "";

    public MenuAction() {
    }

    public MenuAction(String title, int color, String action) {
        this.title = title;
        this.color = color;
        this.action = action;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
