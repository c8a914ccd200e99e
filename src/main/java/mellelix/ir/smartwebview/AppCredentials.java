package mellelix.ir.smartwebview;

/**
 * Plain holder filled through setters. id has a setter but no getter here, so it can be set but
 * not read back.
 */
public class AppCredentials {
    private String title;
    private String icon;
    private String action;
    private String value;
    private String id;

    public String getAction() {
        return action;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
