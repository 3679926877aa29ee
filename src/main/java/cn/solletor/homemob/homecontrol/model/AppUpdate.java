/*
 * Holds the update reply that Gson fills by field name; with no setters, the values only come from
 * parsing.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * The app-update reply (Gson): the newest version, whether updating is required, its notes and
 * download URL.
 */
public class AppUpdate {
    private String version;
    /**
     * false when the reply lacks the key.
     */
    private boolean necessary;
    private String description;
    private String url;

    public String getVersion() {
        return version;
    }

    public boolean isNecessary() {
        return necessary;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
