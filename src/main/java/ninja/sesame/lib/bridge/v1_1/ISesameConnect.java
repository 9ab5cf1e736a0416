/*
 * Defines the cross-process contract for the shortcut bridge and its receiving side: Stub is a
 * Binder that turns each incoming transaction code into a call on one of the abstract methods. For
 * every method code, onTransact checks the interface token, reads the arguments from the data
 * parcel in declaration order, calls the method, then writes a no-exception header followed by any
 * result into the reply. A caller must write the token and arguments in exactly the same order,
 * with the same null flags, or later reads pick up the wrong values. Subclasses supply the method
 * bodies and Stub supplies only the wire handling.
 */
package ninja.sesame.lib.bridge.v1_1;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;

public interface ISesameConnect extends IInterface {
    void applySettings(Bundle settings) throws RemoteException;

    Bundle addShortcut(SesameShortcut sc) throws RemoteException;

    List<SesameShortcut> queryShortcuts(String pkg, int maxi, String[] uris) throws RemoteException;

    Bundle getStatus() throws RemoteException;

    List<String> getPackageNames() throws RemoteException;

    Intent createLaunchIntent(ShortcutAction action) throws RemoteException;

    void updateShortcut(String pkg, Bundle updateData) throws RemoteException;

    void clearShortcuts() throws RemoteException;

    List<SesameShortcut> findShortcuts(String query, int maxi, String[] uris) throws RemoteException;

    void removeShortcut(ShortcutAction action) throws RemoteException;

    List<SesameShortcut> getShortcutsForPackage(String pkg) throws RemoteException;

    List<SesameShortcut> listShortcuts(String query, int maxi) throws RemoteException;

    void removePackage(String pkg) throws RemoteException;

    /**
     * Component may arrive null when the caller writes a zero flag in place of it (case 2).
     */
    List<SesameShortcut> queryShortcutsForComponent(ComponentName component, int maxi, String[] uris)
        throws RemoteException;

    Bundle queryUsage(long startTime, long endTime, int interval, String[] uris)
        throws RemoteException;

    abstract class Stub extends Binder implements ISesameConnect {
        /**
         * Interface token: callers write it first, enforceInterface compares against it, and the
         * INTERFACE_TRANSACTION reply returns it so a client can confirm what it bound to.
         */
        private static final String DESCRIPTOR = "ninja.sesame.lib.bridge.v1_1.ISesameConnect";

        public Stub() {
            // Registers this object under DESCRIPTOR so a same-process queryLocalInterface lookup
            // gets the object itself and calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Each argument list below is read by calls inside one expression; Java evaluates
            // arguments left to right, so the reads happen in the declared parameter order.
            switch (code) {
                // INTERFACE_TRANSACTION
                case 1598968902:
                    // No enforceInterface here: this query carries no token and only reports the
                    // descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case 1: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    List<SesameShortcut> list = queryShortcuts(data.readString(), data.readInt(),
                        data.createStringArray());
                    reply.writeNoException();
                    // writeTypedList writes a null list as length -1, so the reader can tell a
                    // null result from an empty one.
                    reply.writeTypedList(list);
                    return true;
                }

                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // A nullable parcelable is preceded by an int flag: nonzero means the object
                    // follows, zero means null and nothing more is consumed. The flag must be read
                    // before maxi so the remaining reads line up.
                    ComponentName component = data.readInt() != 0
                        ? ComponentName.CREATOR.createFromParcel(data) : null;
                    List<SesameShortcut> list = queryShortcutsForComponent(component, data.readInt(),
                        data.createStringArray());
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }

                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    List<SesameShortcut> list = findShortcuts(data.readString(), data.readInt(),
                        data.createStringArray());
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }

                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    List<SesameShortcut> list = getShortcutsForPackage(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }

                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    List<SesameShortcut> list = listShortcuts(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }

                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> list = getPackageNames();
                    reply.writeNoException();
                    reply.writeStringList(list);
                    return true;
                }

                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = createLaunchIntent(data.readInt() != 0
                        ? ShortcutAction.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // The result uses the same flag scheme as the arguments: 1 followed by the
                    // Intent, or a lone 0 for null.
                    if (intent != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                        // value.
                        intent.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    // Void methods write only the no-exception header, which the caller still
                    // reads before returning.
                    removeShortcut(data.readInt() != 0 ? ShortcutAction.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = addShortcut(data.readInt() != 0
                        ? SesameShortcut.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two longs, then interval, then uris: startTime must be written before
                    // endTime.
                    Bundle result = queryUsage(data.readLong(), data.readLong(), data.readInt(),
                        data.createStringArray());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    clearShortcuts();
                    reply.writeNoException();
                    return true;

                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    removePackage(data.readString());
                    reply.writeNoException();
                    return true;

                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    // pkg is read before the Bundle's flag, matching the parameter order.
                    updateShortcut(data.readString(), data.readInt() != 0
                        ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                case 14: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getStatus();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    applySettings(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                default:
                    // Codes not listed go to Binder, which handles its own built-in transactions
                    // and otherwise reports the code as unhandled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            // Stub is itself the Binder, so the interface and its transport are one object.
            return this;
        }
    }
}
