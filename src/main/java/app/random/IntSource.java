/*
 * Holds one IntSource, chosen once at class load from the platform implementation and returned by
 * getInstance. DEFAULT is a serializable source whose getValue forwards each call to that
 * instance.
 */
package app.random;

import java.io.Serializable;

import platform.PlatformSupport;

public abstract class IntSource {

    public static final IntSource getInstance() {
        return instance;
    }

    public static final DefaultIntSource DEFAULT;

    private static final IntSource instance;

    static {
        DEFAULT = new DefaultIntSource();
        instance = PlatformSupport.implementation.defaultIntSource();
    }

    public abstract int getValue();

    public static final class DefaultIntSource extends IntSource implements Serializable {

        private DefaultIntSource() {
        }

        @Override
        public int getValue() {
            return getInstance().getValue();
        }
    }
}
