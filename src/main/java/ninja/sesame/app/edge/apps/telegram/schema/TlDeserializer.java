/*
 * Reading a boxed object runs in two steps. The constructor-ID table is built once, lazily and
 * under the class lock, by instantiating every concrete nested TL class except vectors. read then
 * peeks the first int without moving the buffer and hands the whole buffer to the chosen object's
 * deserialize. Any failure, including an unknown ID, turns into a logged null, so callers must
 * check the result.
 */
package ninja.sesame.app.edge.apps.telegram.schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.util.CompressionUtil;

/**
 * Reads a boxed TL object: the constructor ID at the buffer's position picks the TL class, which
 * then reads itself. Types that are only ever sent, and the generic vector, are not readable
 * here.
 */
public class TlDeserializer {
    private static final String TAG = "TL_Deser";
    /**
     * Written only once, inside the synchronized getTypes; afterwards it is only read.
     */
    private static Map<Integer, Constructor<? extends TL.TLObject>> types;

    private static synchronized Map<Integer, Constructor<? extends TL.TLObject>> getTypes() {
        if (types == null) {
            Map<Integer, Constructor<? extends TL.TLObject>> map = new HashMap<>();
            for (Class<?> c : TL.class.getDeclaredClasses()) {
                // Interfaces, abstract bases and vector types are skipped because they have no
                // single constructor ID to register.
                if (!TL.TLObject.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())
                        || TL.TLVector.class.isAssignableFrom(c)) {
                    continue;
                }
                try {
                    @SuppressWarnings("unchecked")
                    Constructor<? extends TL.TLObject> ctor = (Constructor<? extends TL.TLObject>) c.getConstructor();
                    // Each class is instantiated once just to ask for its ID. If two classes
                    // report the same ID, whichever is met later in getDeclaredClasses wins.
                    TL.TLObject probe = ctor.newInstance();
                    // A class reporting ID 0 is left out, so ID 0 can never be read.
                    if (probe.constructorId() != 0) {
                        map.put(probe.constructorId(), ctor);
                    }
                } catch (NoSuchMethodException sendOnly) {
                    // no public no-arg constructor: a type the client only builds and sends
                } catch (Throwable e) {
                    DebugLog.logStackTrace(TAG, e);
                }
            }
            // The map is published only after it is complete, so a concurrent caller blocked on
            // the lock never sees a half-filled table.
            types = map;
        }
        return types;
    }

    /**
     * Returns the object read, or null (logged) when the constructor ID is unknown or the bytes
     * do not parse.
     */
    public static TL.TLObject read(ByteBuffer buf) {
        int constructorId = 0;
        try {
            // Reading from a duplicate leaves buf's position on the constructor ID, so deserialize
            // starts reading from the ID itself.
            constructorId = CompressionUtil.readInt(buf.duplicate());
            Constructor<? extends TL.TLObject> ctor = getTypes().get(constructorId);
            if (ctor == null) {
                DebugLog.logError(TAG, "unknown constructor ID %s", CompressionUtil.toHex(constructorId));
                return null;
            }
            TL.TLObject obj = ctor.newInstance();
            obj.deserialize(buf);
            return obj;
        } catch (Throwable e) {
            // If readInt itself failed, constructorId is still 0 and that is what gets logged.
            DebugLog.logError(TAG, "failed to read %s: %s", CompressionUtil.toHex(constructorId), e);
            return null;
        }
    }
}
