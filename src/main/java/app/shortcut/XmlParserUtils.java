/*
 * Moves an XmlPullParser from a start tag to its matching end tag, consuming all nested content,
 * or stops early at end of document.
 */
package app.shortcut;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserUtils {

    public static void skipSubTree(XmlPullParser xpp)
        throws IOException, XmlPullParserException {

        int type;
        int innerDepth = xpp.getDepth();
        do{
            type = xpp.next();
        } while(
            (type != XmlPullParser.END_DOCUMENT) &&
                ((type != XmlPullParser.END_TAG) || (xpp.getDepth() > innerDepth)));
    }
}
