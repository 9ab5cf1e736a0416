/*
 * Column names of tblContactActions, in the order of its CREATE statement, used by ContactDatabase
 * to find missing columns and copy rows.
 */
package app.database;

public final class ContactActionColumns
{
    public static final ContactActionColumns inst = new ContactActionColumns();

    public static final String[] COLUMNS = {
            "_id",
            "lookupUri",
            "lookupAliases",
            "mimeType",
            "actionCategory",
            "defaultData",
            "isValid"
    };

    private ContactActionColumns()
    {
    }
}
