/*
 * Dialog cancel listener that passes the request header, a shared BooleanRef and the header's
 * cancel index to AppContext.replyOnce.
 */
package app.webview;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class CancelListener implements DialogInterface.OnCancelListener {
    /**
     * The same BooleanRef object goes to replyOnce on each cancel.
     */
    public final Ref.BooleanRef callback;
    public final MessageHeader owner;

    public CancelListener(final MessageHeader owner, final Ref.BooleanRef callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Cancelling the dialog replies with the request's cancel index.
        AppContext.replyOnce(this.callback, this.owner, this.owner.cancelIndex);
    }
}
