/*
 * A plain data holder for a search launch template and its delay flag.
 */
package ninja.sesame.app.edge.models;

/**
 * How an app or a web engine is searched: {@link #launchIntentUri} is an intent URI with one
 * {@code %s} for the encoded query. A template that needs a delay is launched as a delayed link.
 */
public class QuickSearchTemplate {
    public String launchIntentUri;
    public boolean needsDelay;

    /**
     * This constructor leaves the URI null and needsDelay false.
     */
    public QuickSearchTemplate() {
    }

    public QuickSearchTemplate(String launchIntentUri, boolean needsDelay) {
        this.launchIntentUri = launchIntentUri;
        this.needsDelay = needsDelay;
    }
}
