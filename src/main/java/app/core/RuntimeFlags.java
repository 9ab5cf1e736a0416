package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the current set of runtime flags for the client.
 */
public class RuntimeFlags {

    public static String buildTag = null;

    public static boolean debugMode = false;

    public static boolean sandboxed = false;

    public static boolean notificationsEnabled = true;

    public static boolean trackingEnabled = true;

    /**
     * The initial capacity comes from App.syncManager's status, so syncManager must be set before
     * this class loads. A negative status makes the constructor throw.
     */
    public static Map<String, Boolean> booleanCache = new ConcurrentHashMap<>(App.syncManager.getStatus());

}
