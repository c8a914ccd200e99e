package mellelix.ir.smartwebview;

/**
 * Plain holder filled through setters. key has a setter but no getter here, so it can be set but
 * not read back.
 */
public class AppCredentials {
    private String name;
    private String label;
    private String code;
    private String token;
    private String key;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
