/*
 * Plain data holder with ContactAction's fields plus label, iconUri, pkg, cmp, an enabled flag and
 * a rank.
 */
package ninja.sesame.app.edge.models;

public class ContactActionJoined {
    public String actionCategory;
    public String cmp;
    public String defaultData;
    public String iconUri;
    public boolean isEnabled;
    public String label;
    public String[] lookupAliases;
    public String lookupUri;
    public String mimeType;
    public String pkg;
    public int rank;
}
