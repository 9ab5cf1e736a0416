/*
 * Pairs a link with a float ranking score.
 */
package ninja.sesame.app.edge.models;

/**
 * A link with the score that ranks it in a result list. Both fields are mutable, so a view holder
 * can reuse one instance for many links.
 */
public class ScoredLink {
    public Link link;
    public float score;

    public ScoredLink(Link link, float score) {
        this.link = link;
        this.score = score;
    }

    @Override
    public String toString() {
        // The US locale keeps the decimal point fixed, for example "0.5000 " followed by the
        // link's own string.
        return String.format(java.util.Locale.US, "%.4f %s", score, link);
    }
}
