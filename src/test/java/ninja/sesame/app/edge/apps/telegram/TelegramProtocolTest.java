/*
 * Exercises the MTProto client against a local server object with two data centres. startStandIn
 * points the client's stored data centre at centre 1 and gives it the server's public key. Each
 * test loads a session with TgJson, requests a login code, signs in through TelegramTask phases,
 * and then checks the session fields and the server's log. The cases are migration to the
 * account's home data centre and a wrong code, resending a container's requests after a bad server
 * salt, and reading gzipped, sliced and not-modified replies.
 */
package ninja.sesame.app.edge.apps.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.PrefsUtils;
import ninja.sesame.app.edge.apps.telegram.api.PromisedResult;
import ninja.sesame.app.edge.apps.telegram.api.TelegramConnection;
import ninja.sesame.app.edge.apps.telegram.api.TelegramPump;
import ninja.sesame.app.edge.apps.telegram.api.TelegramTask;
import ninja.sesame.app.edge.apps.telegram.api.TgJson;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import session.ClientSession;
import session.SessionResult;
import standin.telegram.MtprotoStandIn;

/** The MTProto client's rules against the data-centre stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelegramProtocolTest {
    private static final String AUTH_FILE = "telegram_authKey.json";
    private Context context;
    private MtprotoStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Two data centres let an account live somewhere other than where the client starts.
        standIn = new MtprotoStandIn(2);
        PrefsUtils.putString2(context, TelegramUtils.PREF_DATA_CENTER, standIn.address(1));
        PrefsUtils.putString2(context, TelegramUtils.PREF_SERVER_KEY, standIn.publicKey());
    }

    @After
    public void stopStandIn() {
        standIn.close();
    }

    private String sendCode(ClientSession session, String phone) {
        // sendCodePhases yields an AuthSentAppCode, whose phoneCodeHash has to be passed back
        // together with the code when signing in.
        SessionResult sent = TelegramTask.execute(session, TelegramTask.sendCodePhases, phone, true);
        assertNull(sent.error);
        return ((TL.AuthSentAppCode) sent.value).phoneCodeHash;
    }

    @Test
    public void signInFollowsDataCentreMigrationAndRefusesAWrongCode() {
        // The account's home is centre 2 while the client starts at centre 1, so sendCode is
        // answered with 303 PHONE_MIGRATE_2. The session must then move its dcId, host and port to
        // centre 2.
        standIn.addAccount("447700900123", 2, "Ann", "Lee");
        ClientSession session = TgJson.load(context, AUTH_FILE);
        String hash = sendCode(session, "447700900123");
        assertTrue(standIn.log().contains("dc1 auth.sendCode -> 303 PHONE_MIGRATE_2"));
        assertEquals(2, session.dcId);
        assertEquals(standIn.address(2), session.host + ":" + session.port);

        // A wrong code comes back as a PHONE_CODE_INVALID error and leaves userId at -1, the value
        // before sign-in.
        SessionResult wrong = TelegramTask.execute(session, TelegramTask.signInPhases, "447700900123", hash, "x");
        assertTrue(wrong.error.getMessage().contains("PHONE_CODE_INVALID"));
        assertEquals(-1, session.userId);

        String code = standIn.issuedCode("447700900123");
        SessionResult signedIn = TelegramTask.execute(session, TelegramTask.signInPhases, "447700900123", hash, code);
        assertNull(signedIn.error);
        // Saving and reloading shows that dcId and userId survive in the auth file, after which
        // isSignedIn reports true.
        TgJson.save(context, AUTH_FILE, session);
        ClientSession saved = TgJson.load(context, AUTH_FILE);
        assertEquals(2, saved.dcId);
        assertNotEquals(-1, saved.userId);
        assertTrue(TelegramUtils.isSignedIn(context));
    }

    @Test
    public void badServerSaltResendsAContainersRequests() throws Exception {
        standIn.addAccount("15550100199", 1, "Ann", "Lee");
        ClientSession session = TgJson.load(context, AUTH_FILE);
        String hash = sendCode(session, "15550100199");
        TelegramTask.execute(session, TelegramTask.signInPhases, "15550100199", hash, standIn.issuedCode("15550100199"));
        long oldSalt = session.serverSalt;
        // Rotating salts makes the session's serverSalt stale, so the next request draws a
        // bad-server-salt reply.
        standIn.rotateSalts();

        // A new connection and a new pump start with no message history, as the following
        // assertion checks.
        session.connection = TelegramConnection.connect(session.host, session.port);
        session.pump = new TelegramPump();
        assertTrue(session.pump.messagesById.isEmpty()); // the earlier exchanges are not kept
        TL.Ping ping = new TL.Ping(42);
        TL.MessagesGetDialogs dialogs = new TL.MessagesGetDialogs(0, 0, 10);
        // The ping is queued before exchange so that it travels in one container with the dialogs
        // request. After the bad-salt reply both must be resent with the new salt, and each result
        // is matched back to its request.
        session.pump.enqueueRequest(ping);
        List<PromisedResult> results = session.pump.exchange(session, dialogs);
        TelegramConnection.closeQuietly(session.connection);

        assertTrue(standIn.log().contains("dc1 bad server salt"));
        assertNotEquals(oldSalt, session.serverSalt);
        assertTrue(TelegramPump.findByRequest(results, dialogs).response.body instanceof TL.MessagesDialogs);
        assertTrue(TelegramPump.findByRequest(results, ping).response.body instanceof TL.Pong);
    }

    @Test
    public void gzippedSlicedAndNotModifiedRepliesAreRead() {
        standIn.addAccount("15550100199", 1, "Ann", "Lee");
        // One user dialog and one chat give the account two dialogs, so asking for a limit of 1
        // returns a slice with count 2 and one dialog.
        standIn.addDialog("15550100199", standIn.addUser("Bob", "Ray", "bob", null), 1700000000, "hi");
        standIn.addChat("15550100199", "Team", 1700000100);
        // With gzip on, replies arrive packed, so every read below also checks the unpacking.
        standIn.setGzipReplies(true);
        ClientSession session = TgJson.load(context, AUTH_FILE);
        String hash = sendCode(session, "15550100199");
        TelegramTask.execute(session, TelegramTask.signInPhases, "15550100199", hash, standIn.issuedCode("15550100199"));

        SessionResult page = TelegramTask.execute(session, TelegramTask.getDialogsPhases, 0, 0, 1);
        assertNull(page.error);
        TL.MessagesDialogsSlice slice = (TL.MessagesDialogsSlice) page.value;
        assertEquals(2, slice.count);
        assertEquals(1, slice.dialogs.length);

        SessionResult contacts = TelegramTask.execute(session, TelegramTask.getContactsPhases, StringUtils.repeat('0', 32));
        assertNull(contacts.error);
        // A not-modified contacts reply must come back as the value, not as an error.
        assertTrue(contacts.value instanceof TL.ContactsContactsNotModified);
    }
}
