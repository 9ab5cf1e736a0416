/*
 * Plain data holder for one contact action's lookup and MIME fields.
 */
package ninja.sesame.app.edge.models;

public class ContactAction {
    public String actionCategory;
    public String defaultData;
    public String[] lookupAliases;
    public String lookupUri;
    public String mimeType;
}
