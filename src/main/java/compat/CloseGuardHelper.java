/*
 * Reaches the platform's dalvik.system.CloseGuard through reflection, so callers can mark a
 * resource as opened and later ask for a leak warning. Factory.create looks up the static get
 * method plus open(String) and warnIfOpen. open obtains a guard and opens it with the closer name,
 * and warnIfOpen takes the guard that open returned. Reflective failures give null or false
 * instead of throwing.
 */
package compat;

import java.lang.reflect.Method;

public final class CloseGuardHelper {
   public static final Factory factory = new Factory();
   private final Method getMethod;
   private final Method openMethod;
   private final Method warnIfOpenMethod;

   public CloseGuardHelper(Method getMethod, Method openMethod, Method warnIfOpenMethod) {
      this.getMethod = getMethod;
      this.openMethod = openMethod;
      this.warnIfOpenMethod = warnIfOpenMethod;
   }

   /**
    * Returns null when get was not found or either call throws, so callers must accept a null
    * guard.
    */
   public final Object open(String closer) {
      Method getMethod = this.getMethod;

      if(getMethod != null) {
         try {

            Object closeGuard = getMethod.invoke(null);
            Method m = this.openMethod;

            m.invoke(closeGuard, closer);
            return closeGuard;
         }
         catch(Exception ignored) {

         }
      }

      return null;
   }

   public final boolean warnIfOpen(Object closeGuard) {
      boolean didWarn = false;

      // A null guard means open failed; true only means the reflective call returned without
      // throwing.
      if(closeGuard != null) {

         try {
            Method m = this.warnIfOpenMethod;
            m.invoke(closeGuard);
            didWarn = true;
         }
         catch(Exception ignored) {

         }
      }

      return didWarn;
   }

   public static final class Factory {
      private Factory() {
      }

      public final CloseGuardHelper create() {
         Method getMethod = null;
         Method openMethod = null;
         Method warnIfOpenMethod = null;

         try {
            String closeGuardClassStr = "dalvik.system.CloseGuard";
            Class<?> closeGuardClass = Class.forName(closeGuardClassStr);

            getMethod = closeGuardClass.getMethod("get");
            openMethod = closeGuardClass.getMethod("open", String.class);
            warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen");
         }
         catch(Exception ignored) {
            // Clearing all three means a lookup failure after get was found still leaves get null,
            // which open treats as unsupported.
            getMethod = null;
            openMethod = null;
            warnIfOpenMethod = null;
         }

         return new CloseGuardHelper(getMethod, openMethod, warnIfOpenMethod);
      }
   }
}
