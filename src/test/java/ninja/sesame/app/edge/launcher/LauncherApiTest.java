/*
 * Drives the launcher API service the way a bound launcher would. setUp installs one app, syncs
 * its link and turns the bridge on for LauncherStandIn.PKG. It then makes binder calls appear to
 * come from that package's uid and binds SesameConnect. Tests write raw transactions through call:
 * the interface token first, then the arguments in the order the service reads them. Each reply
 * carries the AIDL marker before each parcelable. One test walks shortcuts, search, action
 * resolution, recording an open and usage; the other checks empty answers and refused callers.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

import app.background.AppLinkController;
import app.core.App;
import app.launcher.BridgeUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.bridge.LinkRelayActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;
import ninja.sesame.lib.bridge.v1_1.SesameConnect;

/** A launcher binds to the launcher API service and calls it over the binder. */
@RunWith(RobolectricTestRunner.class)
public class LauncherApiTest {
    private static final String DESCRIPTOR = "ninja.sesame.lib.bridge.v1_1.ISesameConnect";
    /**
     * The uid that setUp maps to LauncherStandIn.PKG in the package manager, used as the binder
     * caller.
     */
    private static final int LAUNCHER_UID = 10077;
    private static final String[] APPS = {"appComponent"};

    private Application app;
    private IBinder binder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartSyncs.await();
        LauncherStandIn.installApp(app, "com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        AppLinkController.syncAppLinks(app, false, "test");
        // opens are the app's own records here, not the system's usage stats
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Turns the bridge on for that package; the second test turns it off to see the service
        // refuse.
        PrefsUtils.putBooleanDefault(BridgeUtils.getProvideToName(LauncherStandIn.PKG), true);
        shadowOf(app.getPackageManager()).setPackagesForUid(LAUNCHER_UID, LauncherStandIn.PKG);
        // Every transact in a test now runs as LAUNCHER_UID until tearDown resets it.
        ShadowBinder.setCallingUid(LAUNCHER_UID);
        // The service is created and bound in-process, and transactions go straight to the
        // returned binder.
        binder = Robolectric.buildService(SesameConnect.class).create().get().onBind(new Intent(DESCRIPTOR));
    }

    @After
    public void tearDown() {
        // Clears the calling uid so a later test does not run as the launcher.
        ShadowBinder.reset();
    }

    @Test
    public void launcherGetsShortcutsSearchesOpensAndUsage() throws Exception {
        // Code 1 takes a package name, a maximum count and the types to return, and answers a
        // typed list of shortcuts.
        List<SesameShortcut> shortcuts = shortcuts(1, p -> {
            p.writeString("com.example.notes");
            p.writeInt(10);
            p.writeStringArray(APPS);
        });
        assertEquals(1, shortcuts.size());
        SesameShortcut notes = shortcuts.get(0);
        assertEquals("appComponent", notes.type);
        assertEquals("Notes", notes.plainLabel);
        assertEquals("com.example.notes", notes.packageName);
        ShortcutAction open = notes.actions[0];
        assertEquals("open", open.category);
        assertEquals(LinkRelayActivity.class.getName(), open.intent.getComponent().getClassName());
        // The relay intent names the shortcut by id in its linkId extra.
        assertEquals(notes.id, open.intent.getStringExtra("linkId"));

        // Code 3 takes a query, a count and types; for the text note the top result is the app
        // labelled Notes.
        List<SesameShortcut> found = shortcuts(3, p -> {
            p.writeString("note");
            p.writeInt(5);
            p.writeStringArray(APPS);
        });
        assertEquals(notes.id, found.get(0).id);

        // Code 7 resolves an action: a reply of 1 means an Intent follows, and for open that
        // Intent targets the app's own main activity rather than the relay.
        Parcel reply = call(7, p -> writeAction(p, open));
        assertEquals(1, reply.readInt());
        Intent launch = Intent.CREATOR.createFromParcel(reply);
        assertEquals("com.example.notes.Main", launch.getComponent().getClassName());
        // another action goes through the relay with its own category
        ShortcutAction sms = new ShortcutAction(notes.id, 1, "sms", 0, null, null, null, false);
        reply = call(7, p -> writeAction(p, sms));
        assertEquals(1, reply.readInt());
        assertEquals("sms", Intent.CREATOR.createFromParcel(reply).getStringExtra("action"));

        // Code 8 records the open against the link, so the usage query below has one open to
        // count.
        call(8, p -> writeAction(p, open)); // the launcher opened it: recorded as a use
        Link link = App.syncManager.get(notes.id);
        assertEquals(1, link.openTimes.size);

        // usage of the range, whatever bucket interval the launcher names
        reply = call(10, p -> {
            p.writeLong(0);
            // The end is a second in the future, so the open just recorded falls inside the range.
            p.writeLong(System.currentTimeMillis() + 1000);
            p.writeInt(0);
            p.writeStringArray(APPS);
        });
        assertEquals(1, reply.readInt());
        Bundle usage = Bundle.CREATOR.createFromParcel(reply);
        // Without this class loader the bundle could not rebuild the SesameShortcut parcelables it
        // holds.
        usage.setClassLoader(SesameShortcut.class.getClassLoader());
        assertEquals(notes.id, ((SesameShortcut) usage.getParcelableArray("shortcuts")[0]).id);
        // openCounts runs parallel to shortcuts: index 0 is the open count for the Notes link.
        assertEquals(1, usage.getIntArray("openCounts")[0]);
    }

    @Test
    public void emptyQueriesUnknownShortcutsAndCallersThatAreNoLauncher() throws Exception {
        // An empty query gives an empty list, not an error.
        assertTrue(shortcuts(3, p -> {
            p.writeString("");
            p.writeInt(5);
            p.writeStringArray(APPS);
        }).isEmpty());
        // A count of zero also returns nothing.
        assertTrue(shortcuts(1, p -> {
            p.writeString("com.example.notes");
            p.writeInt(0);
            p.writeStringArray(APPS);
        }).isEmpty());
        ShortcutAction unknown = new ShortcutAction("com.example.gone/.Main", 0, "open", 0, null, null, null, false);
        // An action whose id names no synced link resolves to the null marker 0.
        assertEquals(0, call(7, p -> writeAction(p, unknown)).readInt());

        // a launcher the user turned off, and an app that is no launcher, are refused
        PrefsUtils.putBooleanDefault(BridgeUtils.getProvideToName(LauncherStandIn.PKG), false);
        // The refusal reaches the test as a RemoteException out of call.
        assertThrows(RemoteException.class, () -> call(6, p -> { }));
        PrefsUtils.putBooleanDefault(BridgeUtils.getProvideToName(LauncherStandIn.PKG), true);
        shadowOf(app.getPackageManager()).setPackagesForUid(10078, "com.example.notes");
        // uid 10078 now maps to the notes app, which was installed with only the launcher
        // category, and the same shortcut call that passed for LAUNCHER_UID is refused.
        ShadowBinder.setCallingUid(10078);
        assertThrows(RemoteException.class, () -> call(1, p -> {
            p.writeString("com.example.notes");
            p.writeInt(10);
            p.writeStringArray(APPS);
        }));
    }

    /**
     * Writes one transaction's arguments after the interface token.
     */
    private interface Writer {
        void write(Parcel p);
    }

    /** The client side of a transaction, as the launcher's proxy writes and reads it. */
    private Parcel call(int code, Writer args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Written first, as an AIDL stub reads the interface token before any argument.
        data.writeInterfaceToken(DESCRIPTOR);
        args.write(data);
        binder.transact(code, data, reply, 0);
        // Rethrows an exception the service wrote into the reply, which is how refusals reach the
        // tests; otherwise the reply is left positioned at the result.
        reply.readException();
        return reply;
    }

    private List<SesameShortcut> shortcuts(int code, Writer args) throws RemoteException {
        // Reads the reply as a typed list of SesameShortcut, the form codes 1 and 3 answer with.
        return call(code, args).createTypedArrayList(SesameShortcut.CREATOR);
    }

    private static void writeAction(Parcel p, ShortcutAction action) {
        // The value 1 is the non-null marker an AIDL proxy writes before a parcelable argument.
        p.writeInt(1);
        action.writeToParcel(p, 0);
    }
}
