/*
 * Keeps one provider's OAuth 2 state in maps under the object's lock. issueCode stores a code for
 * a user, and exchangeCode consumes it into a Grant whose refresh token stays the same across
 * refresh calls. userOf checks an access token against expiry, the expired set and revocation.
 */
package standin.web;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Part of the web stand-in (see {@link WebStandIn}): the OAuth 2 work of one provider's sign-in
 * server: the authorize page that hands a code to the redirect URI, the code-for-token exchange,
 * refresh, and the check of access tokens on API calls. Codes are single use; access tokens
 * expire after {@link #lifetimeSeconds}.
 */
public final class OAuth {

    /** Tokens issued to one user. */
    public static final class Grant {
        public final String user;
        public final String accessToken;
        public final String refreshToken;
        public final long expiresAtMillis;
        public final int expiresInSeconds;

        Grant(String user, String accessToken, String refreshToken, int expiresInSeconds) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSeconds = expiresInSeconds;
            this.expiresAtMillis = System.currentTimeMillis() + expiresInSeconds * 1000L;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String tokenPrefix;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Grant> byAccess = new HashMap<>();
    private final Map<String, String> refreshToUser = new HashMap<>();
    private final Map<String, Long> expiredAccess = new HashMap<>();

    /** Lifetime of the access tokens issued from now on. */
    public volatile int lifetimeSeconds = 3600;
    /** The user who signs in on the authorize page, set by a test or the start example; null shows the page. */
    public volatile String signedInUser;
    /** When set, the next sign-in is declined (the page redirects with error=access_denied). */
    public volatile boolean declineNext;

    public OAuth(String tokenPrefix) {
        this.tokenPrefix = tokenPrefix;
    }

    public synchronized String issueCode(String user) {
        String code = random("c-");
        // Codes here never expire and are removed only when exchanged.
        codes.put(code, user);
        return code;
    }

    /** Exchanges a code once; null for an unknown or used code. */
    public synchronized Grant exchangeCode(String code) {
        String user = code == null ? null : codes.remove(code);
        if (user == null) return null;
        return grant(user, random(tokenPrefix + "r-"));
    }

    /** A new access token for a refresh token; null for an unknown or revoked one. */
    public synchronized Grant refresh(String refreshToken) {
        String user = refreshToken == null ? null : refreshToUser.get(refreshToken);
        if (user == null) return null;
        // the old access tokens of this refresh token stop working
        byAccess.values().removeIf(g -> g.refreshToken.equals(refreshToken));
        return grant(user, refreshToken);
    }

    /** The user an access token belongs to, or null when it is unknown, expired or revoked. */
    public synchronized String userOf(String accessToken) {
        Grant g = accessToken == null ? null : byAccess.get(accessToken);
        if (g == null || System.currentTimeMillis() >= g.expiresAtMillis || expiredAccess.containsKey(accessToken)) {
            return null;
        }
        return g.user;
    }

    /** Makes every access token issued so far expired (refresh tokens still work). */
    public synchronized void expireAccessTokens() {
        for (String t : byAccess.keySet()) expiredAccess.put(t, System.currentTimeMillis());
    }

    /** Revokes every token of a user, as when the user removes the app's access. */
    public synchronized void revoke(String user) {
        byAccess.values().removeIf(g -> g.user.equals(user));
        refreshToUser.values().removeIf(u -> u.equals(user));
    }

    /**
     * The authorize page: with a signed-in user (the "user" parameter of the page's own link, or
     * {@link #signedInUser}) it redirects to redirect_uri with a new code and the state it was
     * given; declined, with error=access_denied; else it shows a page with a link per user.
     */
    public void authorizePage(Exchange ex, Supplier<Map<String, String>> usersById) throws IOException {
        String redirectUri = ex.query("redirect_uri");
        String state = ex.query("state");
        // Only the presence of client_id is checked. Its value, response_type and scope are never
        // read, and redirect_uri is not matched against a registered one, which real OAuth servers
        // require.
        if (redirectUri == null || redirectUri.isEmpty() || ex.query("client_id") == null) {
            ex.sendHtml(400, "<html><body>redirect_uri and client_id are required</body></html>");
            return;
        }
        String sep = redirectUri.contains("?") ? "&" : "?";
        String stateParam = state == null ? "" : "&state=" + enc(state);
        if (declineNext || "1".equals(ex.query("deny"))) {
            declineNext = false;
            ex.redirect(redirectUri + sep + "error=access_denied" + stateParam);
            return;
        }
        Map<String, String> users = usersById.get();
        String user = ex.query("user");
        if (user == null) user = signedInUser;
        if (user != null && users.containsKey(user)) {
            ex.redirect(redirectUri + sep + "code=" + enc(issueCode(user)) + stateParam);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1>");
        String self = "https://" + ex.host() + ex.path() + "?" + rawQuery(ex);
        for (Map.Entry<String, String> e : users.entrySet()) {
            page.append("<p><a href=\"").append(self).append("&amp;user=").append(enc(e.getKey())).append("\">")
                    .append(e.getValue()).append("</a></p>");
        }
        page.append("<p><a href=\"").append(self).append("&amp;deny=1\">Cancel</a></p></body></html>");
        ex.sendHtml(200, page.toString());
    }

    private synchronized Grant grant(String user, String refreshToken) {
        Grant g = new Grant(user, random(tokenPrefix), refreshToken, lifetimeSeconds);
        byAccess.put(g.accessToken, g);
        refreshToUser.put(refreshToken, user);
        return g;
    }

    private static String rawQuery(Exchange ex) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] {"client_id", "redirect_uri", "response_type", "scope", "state"}) {
            String v = ex.query(k);
            if (v == null) continue;
            if (sb.length() > 0) sb.append("&amp;");
            sb.append(k).append('=').append(enc(v));
        }
        return sb.toString();
    }

    static String random(String prefix) {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
