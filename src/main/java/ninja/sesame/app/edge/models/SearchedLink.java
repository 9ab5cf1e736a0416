/*
 * Builds one searchable term from a link's label, keeping aligned per-code-point arrays for
 * display, comparison and match marks.
 */
package ninja.sesame.app.edge.models;

import java.text.Normalizer;

import app.util.StringUtils;

/**
 * One search term of a link: the label it can be found by ({@link #alias}), split into code points
 * as shown ({@link #displayCodes}) and as compared ({@link #plainCodes}: lower case, without
 * diacritics), with one {@link #isMatched} flag per code point that the search fills in. The three
 * arrays have the same length.
 */
public class SearchedLink extends ScoredLink {
    public String alias;
    public int[] displayCodes;
    public int[] plainCodes;
    public byte[] isMatched;

    public SearchedLink(Link link, String label) {
        super(link, 0f);
        // A null label becomes "", giving three empty arrays. NFC first folds combining sequences
        // into single code points where possible.
        alias = label == null ? "" : Normalizer.normalize(label, Normalizer.Form.NFC);
        displayCodes = StringUtils.codePoints(alias);
        plainCodes = new int[displayCodes.length];
        for (int i = 0; i < displayCodes.length; i++) {
            // Each code point is folded on its own. For example, "É" becomes "e". Only the first
            // code point of the result is kept, so the arrays stay index-aligned.
            String plain = StringUtils.removeDiacritics(new String(Character.toChars(displayCodes[i]))).toLowerCase();
            plain = Normalizer.normalize(plain, Normalizer.Form.NFC);
            // If folding leaves nothing, the original code point is compared as it is.
            plainCodes[i] = plain.isEmpty() ? displayCodes[i] : plain.codePointAt(0);
        }
        // All match flags start at 0.
        isMatched = new byte[displayCodes.length];
    }
}
