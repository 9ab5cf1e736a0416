/*
 * Exposes the bridge interface as a bound Android service: onBind hands out one Stub whose methods
 * each pass the call through checkAccess and then forward it to ConnectImpl or ConnectProvider
 * with the application context. A caller that fails the check gets a RemoteException and nothing
 * is forwarded. The service keeps no state of its own beyond this single binder object, so every
 * binding shares it, and calls may arrive on any binder thread.
 */
package ninja.sesame.lib.bridge.v1_1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import app.bridge.ConnectImpl;
import app.connect.ConnectProvider;
import app.launcher.BridgeUtils;
import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;

public class SesameConnect extends Service {
    /**
     * Created once per service instance; the anonymous class reaches the service through
     * SesameConnect.this, since a plain this here would be the Stub.
     */
    private final ISesameConnect.Stub binder = new ISesameConnect.Stub() {
        @Override
        public void applySettings(Bundle settings) throws RemoteException {
            // The access check runs first in every method, so a refused caller reaches none of the
            // forwarded code.
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            // The application context is passed so the callee does not retain this service as its
            // context.
            ConnectProvider.applySettings(getApplicationContext(), settings);
        }

        @Override
        public Bundle addShortcut(SesameShortcut sc) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            // Returns whatever Bundle ConnectProvider.getShortcut produces; the Stub sends a null
            // back as a lone zero flag.
            return ConnectProvider.getShortcut(getApplicationContext(), sc);
        }

        @Override
        public List<SesameShortcut> queryShortcuts(String pkg, int maxi, String[] uris) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.getAppShortcuts(getApplicationContext(), pkg, maxi, uris);
        }

        @Override
        public Bundle getStatus() throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectProvider.getSettingsBundle(getApplicationContext());
        }

        @Override
        public List<String> getPackageNames() throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.getInstalledPackages(getApplicationContext());
        }

        @Override
        public Intent createLaunchIntent(ShortcutAction action) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.getActionIntent(getApplicationContext(), action);
        }

        @Override
        public void updateShortcut(String pkg, Bundle updateData) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            ConnectImpl.updateAppShortcuts(getApplicationContext(), pkg, updateData);
        }

        @Override
        public void clearShortcuts() throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            ConnectImpl.refreshIfNeeded(getApplicationContext());
        }

        @Override
        public List<SesameShortcut> findShortcuts(String query, int maxi, String[] uris) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.searchShortcuts(getApplicationContext(), query, maxi, uris);
        }

        @Override
        public void removeShortcut(ShortcutAction action) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            ConnectImpl.recordLinkUse(getApplicationContext(), action);
        }

        @Override
        public List<SesameShortcut> getShortcutsForPackage(String pkg) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.getQuickSearchShortcuts(getApplicationContext(), pkg);
        }

        @Override
        public List<SesameShortcut> listShortcuts(String query, int maxi) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            return ConnectImpl.getSuggestionShortcuts(getApplicationContext(), query, maxi);
        }

        @Override
        public void removePackage(String pkg) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            ConnectImpl.runLibraryCommand(getApplicationContext(), pkg);
        }

        @Override
        public List<SesameShortcut> queryShortcutsForComponent(ComponentName component, int maxi,
                                                               String[] uris) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            // With no component, the query falls back to the package-level lookup with a null
            // package, keeping maxi and uris.
            if (component == null) {
                return ConnectImpl.getAppShortcuts(getApplicationContext(), null, maxi, uris);
            }

            return ConnectProvider.getShortcuts(getApplicationContext(), component, maxi, uris);
        }

        @Override
        public Bundle queryUsage(long startTime, long endTime, int interval,
                                 String[] uris) throws RemoteException {
            if (!checkAccess(SesameConnect.this)) {
                throw new RemoteException("data access for calling package is not allowed");
            }

            // interval names the client's bucket size, not a result limit: the range alone bounds
            // the counts, so every matching link is returned (-1 means no limit)
            return ConnectProvider.getUsageStats(getApplicationContext(), startTime, endTime,
                -1, uris);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every intent receives the same binder, whatever its action or extras.
        return binder.asBinder();
    }

    private static boolean checkPermission(Service service) {
        // This result decides every gated call: false makes each binder method throw before
        // forwarding.
        return BridgeUtils.isCallerLauncher(null, service, null, null);
    }

    /**
     * Package-private wrapper over checkPermission, called with the outer service by each binder
     * method.
     */
    static boolean checkAccess(Service svc) {
        return checkPermission(svc);
    }

    @Override
    public void onCreate() {
        // Adds nothing beyond the base Service setup; the field initializer has already built the
        // binder.
        super.onCreate();
    }
}
