/*
 * Dialog button listener that passes the clicked button index to AppContext.replyOnce, together
 * with the boolean ref and message header given at construction.
 */
package app.webview;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Ref.BooleanRef callback;
    public final MessageHeader owner;
    public ConfirmClickListener(MessageHeader messageHeader, Ref.BooleanRef cancelCallback) {
        this.callback = cancelCallback;
        this.owner = messageHeader;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppContext.replyOnce(this.callback, this.owner, which);
    }
}
