package app.webview;

import android.content.DialogInterface;

import function.Callback2;
import result.NoResult;
import util.CancelCallback;
import util.Checks;

public final class DialogClickAction implements Callback2 {
    public final int which;
    public final CancelCallback callback;
    public final MessageHeader owner;
    public DialogClickAction(int which, CancelCallback cancelCallback, MessageHeader messageHeader) {
        this.which = which;
        this.callback = cancelCallback;
        this.owner = messageHeader;
    }

    /**
     * The button index is unboxed, so null throws, but is otherwise unused. The reply always
     * carries the which fixed at construction.
     */
    @Override
    public final Object invoke(Object dialog, Object button) {
        DialogInterface dialogInterface = (DialogInterface) dialog;
        ((Integer) button).intValue();
        Checks.checkParameter(dialogInterface, "<unused var>");
        long which = this.which;
        NativeBridge.replyOnce(this.callback, this.owner, which);
        return NoResult.INSTANCE;
    }
}
