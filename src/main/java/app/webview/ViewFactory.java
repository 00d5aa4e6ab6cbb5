/*
 * Creates a View for a type name. mygo.native goes to Native with args parsed as a long. Every
 * other type goes to a Function2 registered in handlers, called with the context and a JSONObject
 * parsed from args.
 */
package app.webview;

import android.content.MutableContextWrapper;
import android.view.View;

import dev.mygo.Native;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.Result.Failure;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public abstract class ViewFactory {
    public static final HashMap factories = new HashMap();
    public static int defaultFlags = 28672;
    public static final HashMap bridges = new HashMap();
    public static final HashMap listeners = new HashMap();
    public static final HashMap handlers = new HashMap();

    public static View createView(
            String type, MutableContextWrapper context, String args) {
        if (type.equals("mygo.native")) {
            Native nativeInstance = Native.INSTANCE;
            // Args that are not a number give handle 0.
            Long lo = StringsKt.toLongOrNull(args);
            return nativeInstance.view$mygo_release(lo != null ? ((long) lo.longValue()) : 0L);
        }
        JSONObject options = null;
        // Empty args, JSON that is not an object, and parse errors all yield an empty JSONObject,
        // so a handler never receives null. For example, [1,2] parses as an array and becomes {}.
        if (args.length() == 0) {
            options = null;
        } else {
            Object parsed;
            try {
                Object next = new JSONTokener(args).nextValue();
                if (next instanceof JSONObject) {
                    parsed = (JSONObject) next;
                } else {
                    parsed = null;
                }
            } catch (Throwable th) {
                // Parse errors are wrapped as a Failure and turned into null just after, so no
                // exception leaves createView.
                parsed = new Failure(th);
            }
            if (parsed instanceof Failure) {
                parsed = null;
            }
            options = (JSONObject) parsed;
        }
        if (options == null) {
            options = new JSONObject();
        }
        Object handler = handlers.get(type);
        if (handler != null) {
            return (View) ((Function2) handler).invoke(context, options);
        }
        // A type with no registered handler produces null.
        return null;
    }

}
