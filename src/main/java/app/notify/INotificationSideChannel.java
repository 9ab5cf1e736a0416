/*
 * Binder interface with three calls, notify, cancel and cancelAll, each keyed by a package name.
 * Stub.asInterface returns either the in-process implementation or a Proxy. Each Proxy method
 * writes its arguments into a Parcel after the interface descriptor and sends a one-way
 * transaction. If transact reports the call as unhandled, the call is replayed on the shared
 * default implementation when one is set.
 */
package app.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotificationSideChannel extends IInterface {
   void cancel(String packageName, int id, String tag) throws RemoteException;

   void cancelAll(String packageName) throws RemoteException;

   void notify(String packageName, int id, String tag, Notification notification) throws RemoteException;

   public abstract static class Stub extends Binder implements INotificationSideChannel {

      public static INotificationSideChannel asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            // queryLocalInterface returns an object only when the implementation lives in this
            // process, and then calls go straight to it without parceling. Otherwise a Proxy wraps
            // the binder.
            IInterface localInterface = binder.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            return localInterface != null && localInterface instanceof INotificationSideChannel?(INotificationSideChannel)localInterface:new Proxy(binder);
         }
      }

      public static INotificationSideChannel getDefaultImpl() {
         return Proxy.defaultImpl;
      }

      // Sends one-way transactions; falls back to the default implementation when a transaction is not handled.
      private static class Proxy implements INotificationSideChannel {

         /**
          * This field is static, so one fallback is shared by every proxy. It is consulted only
          * when transact returns false.
          */
         public static INotificationSideChannel defaultImpl;
         private IBinder binder;


         Proxy(IBinder binder) {
            this.binder = binder;
         }

         public IBinder asBinder() {
            return this.binder;
         }

         public void cancel(String packageName, int id, String tag) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
               data.writeString(packageName);
               data.writeInt(id);
               data.writeString(tag);
               // Code 2 is cancel. Flag 1 is IBinder.FLAG_ONEWAY, so the call does not wait and no
               // reply parcel is passed. The token and arguments must be written in the order the
               // receiving side reads them.
               if(!this.binder.transact(2, data, (Parcel)null, 1) && INotificationSideChannel.Stub.getDefaultImpl() != null) {
                  INotificationSideChannel.Stub.getDefaultImpl().cancel(packageName, id, tag);
                  return;
               }
            } finally {
               // finally recycles the parcel even after the early return on the fallback path.
               data.recycle();
            }

         }

         public void cancelAll(String packageName) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
               data.writeString(packageName);
               // Code 3 is cancelAll, sent one-way like the other calls.
               if(!this.binder.transact(3, data, (Parcel)null, 1) && INotificationSideChannel.Stub.getDefaultImpl() != null) {
                  INotificationSideChannel.Stub.getDefaultImpl().cancelAll(packageName);
                  return;
               }
            } finally {
               data.recycle();
            }

         }

         public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
               data.writeString(packageName);
               data.writeInt(id);
               data.writeString(tag);
               // An int marker of 1 or 0 comes before the notification, so a null Notification can
               // cross the binder. The reader must check the marker before unparceling.
               if(notification != null) {
                  data.writeInt(1);
                  notification.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // Code 1 is notify.
               if(!this.binder.transact(1, data, (Parcel)null, 1) && INotificationSideChannel.Stub.getDefaultImpl() != null) {
                  INotificationSideChannel.Stub.getDefaultImpl().notify(packageName, id, tag, notification);
                  return;
               }
            } finally {
               data.recycle();
            }

         }
      }
   }
}
