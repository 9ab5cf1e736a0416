/*
 * Builds Android Handlers whose messages can be marked asynchronous, choosing between the public
 * factory and a hidden constructor by API level. The object uses this once to create a dispatcher
 * for the main looper.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    // Dispatcher on the main looper, or null if it could not be created
    @JvmField
    val mainHandler: HandlerDispatcher? = try {
        // Any reflection failure during class initialisation leaves this null instead of breaking
        // the object's initialisation.
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    } catch (t: Throwable) {
        null
    }

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and later the static createAsync factory is called reflectively with a
                // null receiver; errors here propagate to the caller.
                val c = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                c.invoke(null, looper) as Handler
            } else {
                val c: Constructor<Handler> = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                } catch (e: NoSuchMethodException) {
                    // async constructor not available: fall back to a plain handler
                    return Handler(looper)
                }
                // Passes a null callback and true for the constructor's last, async, parameter.
                return c.newInstance(looper, null, true)
            }
        } else {
            return Handler(looper)
        }
    }

}
