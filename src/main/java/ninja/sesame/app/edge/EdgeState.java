/*
 * Static flags read and written from several components and threads; each field is volatile, so a
 * write on one thread is seen on the others without locking.
 */
package ninja.sesame.app.edge;

/**
 * State of the search screen started from the screen edge or a quick search: whether it is in
 * use (active), in front (resumed), and what opened it (source, e.g. "edgelaunch").
 */
public class EdgeState {
    public static volatile boolean active = false;
    public static volatile boolean resumed = false;
    public static volatile String source = null;
}
