/*
 * Column names of tblContactActionComponents, matching its CREATE statement; ContactDatabase
 * compares them against the live table's columns and adds any that are missing as nullable TEXT.
 */
package app.database;

public final class ContactActionComponentColumns
{
    public static final ContactActionComponentColumns inst = new ContactActionComponentColumns();

    public static final String[] COLUMNS = {
            "_id",
            "package",
            "component",
            "mimeType",
            "actionCategory",
            "iconUri",
            "label",
            "rank",
            "isEnabled",
            "isValid"
    };

    private ContactActionComponentColumns()
    {
    }
}
