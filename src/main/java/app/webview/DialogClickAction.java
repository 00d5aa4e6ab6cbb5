/*
 * Kotlin two-argument function that passes its stored button index, boolean ref and message header
 * to AppContext.replyOnce and returns Unit. The index comes from construction, not from the button
 * argument.
 */
package app.webview;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickAction implements Function2<Object, Object, Object> {
    public final int which;
    public final Ref.BooleanRef callback;
    public final MessageHeader owner;
    public DialogClickAction(int which, Ref.BooleanRef cancelCallback, MessageHeader messageHeader) {
        this.which = which;
        this.callback = cancelCallback;
        this.owner = messageHeader;
    }

    @Override
    public final Object invoke(Object dialog, Object button) {
        DialogInterface dialogInterface = (DialogInterface) dialog;
        ((Integer) button).intValue();
        // A null dialog passes the cast but throws here, so no reply is sent.
        Intrinsics.checkNotNullParameter(dialogInterface, "<unused var>");
        // The stored int index is widened to long for the call.
        long which = this.which;
        AppContext.replyOnce(this.callback, this.owner, which);
        return Unit.INSTANCE;
    }
}
