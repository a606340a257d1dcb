package app.models;

/**
 * A user of the company in the users list: the label ("#num - name"), picture, email, role name
 * (already localised) and the active flag.
 */
public class UserItem {
    private String id = "";
    private String name = "";
    private byte[] img;
    private String email = "";
    private String role = "";
    private int active;

    public UserItem() {
    }

    public UserItem(String id, String name, byte[] img, String email, String role, int active) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.email = email;
        this.role = role;
        this.active = active;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public byte[] getImg() { return img; }
    public String getEmail() { return email; }
    public String getRole() { return role; }
    public int getActive() { return active; }
}
